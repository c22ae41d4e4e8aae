/*
 * Tests the Enigma_encriptar_usr job and its helpers against tables seeded once, before any test,
 * by running the parameter SQL and then the seed SQL through SparkSql. Encrypted output is
 * decrypted with desencriptadas and compared as sets of rows, so row order never matters.
 */
import org.apache.spark.sql.DataFrame
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import javax.crypto.BadPaddingException
import Enigma_encriptar_usr._

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class Enigma_encriptar_usrTest {
  /**
   * A def, not a val, so each use calls establecer_sesion again; job reads its output through a
   * fresh call after main has stopped the first context.
   */
  def sesion = establecer_sesion("pruebas")

  // Filas de df con las columnas indicadas desencriptadas con la llave
  def desencriptadas(df: DataFrame, llave: String, campos: Seq[String]): Set[Seq[Any]] =
    // Builds each row as a Seq in df.columns order, decrypting only the listed columns; the Set
    // drops duplicate rows.
    df.collect.map(fila => df.columns.toSeq.map(c =>
      if (campos.contains(c)) desencriptar(llave, fila.getAs[String](c)) else fila.getAs[Any](c))).toSet

  @BeforeAll def tablas(): Unit =
    Seq("src/main/resources/tbl_control_parametros_kv.sql", "stubs/seed.sql").foreach(f => SparkSql.main(Array("-f", f)))

  @Test def job(): Unit = {
    val antes = sesion
    main(Array("zona_muestra", "empleados"))
    assertTrue(antes.sparkContext.isStopped)
    val salida = sesion.table("zona_muestra.tmp_empleados_enc_usr")
    assertEquals(sesion.table("zona_muestra.tmp_empleados").columns.toSeq, salida.columns.toSeq)
    // In the second row the encrypted columns come back as defaults, while the unencrypted cargo
    // stays null.
    assertEquals(Set(Seq("Ana", "Analista", "3500", "2020-01-15 08:30:00"), Seq("NULO", null, "0", "1900-01-01 00:00:00")),
      desencriptadas(salida, "clave_empleados", Seq("nombre", "salario", "ingreso")))
  }

  @Test def valor(): Unit = {
    val cifrado = encriptar("clave123", "Ana")
    assertEquals("cYDFlJ7sauf/sk5IviYfLg==", cifrado)
    assertEquals("Ana", desencriptar("clave123", cifrado))
    // A wrong key is expected to fail the padding check rather than return other text.
    assertThrows(classOf[BadPaddingException], () => desencriptar("otra", cifrado))
  }

  @Test def registro(): Unit =
    assertEquals(Seq("tmp_empleados", "[nombre,salario,ingreso]", "clave_empleados"),
      validar_clave_encrip(sesion, "zona_muestra", "empleados"))

  @Test def nulos(): Unit =
    assertEquals(Map("CARGO" -> "NULO", "INGRESO" -> "1900-01-01", "SALARIO" -> 0),
      imputacion(sesion, "zona_muestra", "tmp_empleados", Seq("cargo", "salario", "ingreso")))

  @Test def tabla_completa(): Unit = {
    // Seq("*") encrypts every column, so all five are decrypted below.
    val df = encriptar_ens(sesion, "clave_clientes", "zona_muestra", "tmp_clientes", Seq("*"))
    assertEquals(Seq("cliente", "ciudad", "saldo", "alta", "nacimiento"), df.columns.toSeq)
    assertEquals(Set(Seq("Luis", "Medellin", "1200", "2021-06-01 10:00:00", "1985-02-20"),
      Seq("Marta", "NULO", "0", "1900-01-01 00:00:00", "1900-01-01")),
      desencriptadas(df, "clave_clientes", df.columns))
  }
}
