import org.apache.spark.sql.functions._
import org.apache.spark.sql.SparkSession
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import java.util.Arrays
import java.security.MessageDigest
import javax.crypto.Cipher.{DECRYPT_MODE, ENCRYPT_MODE}
import java.text.SimpleDateFormat
import org.apache.commons.codec.binary.{Base64 => ApacheBase64}

object Enigma_encriptar_usr {

// ----------------------------------------------------------------------------------------------------------------------
  def establecer_sesion(Nombre:String): org.apache.spark.sql.SparkSession = {
      // Esta función tiene como propósito generar la sesión de spark.
      // Variables
      // - Nombre: Cadena de caracteres con el nombre que llevará la sesión.

      val spark = (SparkSession
                  .builder
                  .appName(Nombre)
                  .config("spark.driver.memory", "10g")
                  .config("spark.executor.memory", "20g")
                  .config("spark.num.executors","10")
                  .getOrCreate())
      return spark
  }


// -----------------------------------------------------------------------------------------------------------------
  def desencriptar(llave_publica: String, mensaje_encriptado: String): String = {
      // Esta función tiene como objetivo tomar el mensaje encriptado con la llave pública y desencriptarlo para poder
      // hacer uso de este en el código
    // Variables
    // - llave_publica: Cadena de caracteres alfanuméricos que servirán como llave de encriptación.
    // - mensaje_encriptado: Cadena de caracteres alfanuméricos con la información a desencriptar.

        val desencriptador: Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        var byte_llave: Array[Byte] = llave_publica.getBytes("UTF-8")

        val mensaje_sha: MessageDigest = MessageDigest.getInstance("SHA-1")
        byte_llave = mensaje_sha.digest(byte_llave)
        byte_llave = Arrays.copyOf(byte_llave, 16)
        desencriptador.init(DECRYPT_MODE, new SecretKeySpec(byte_llave, "AES"))
         return new String(desencriptador.doFinal(ApacheBase64
                                                    .decodeBase64(mensaje_encriptado)), "UTF-8")
  }

// -----------------------------------------------------------------------------------------------------------------
  def imputacion(sesion: SparkSession, zona: String, tabla: String,
                  campos: Seq[String]): scala.collection.immutable.Map[String,Any] ={
      // Construye el mapa de valores de imputación de nulos por columna según su tipo de dato:
      // textos -> "NULO", TIMESTAMP y DATE -> 1900-01-01, resto -> 0

      val df_schema = sesion.sql(f"DESCRIBE $zona.$tabla")
      val tipo = df_schema.where(col("col_name").isin(campos:_*) ).select("data_type").collect.map(_.getString(0)).toSeq
      val tipo_redux = tipo.map(_.toUpperCase.split('(')(0))
      val nombre = df_schema.where(col("col_name").isin(campos:_*) ).select("col_name").collect.map(_.getString(0)).toSeq
      val nombre_redux = nombre.map(_.toUpperCase.split('(')(0))
      val map_tipo = (nombre_redux zip tipo_redux).toMap
      val formato = new SimpleDateFormat("yyyy-MM-dd")
      val adj_fecha = formato.format(formato.parse("1900-01-01"))
      return (map_tipo.map{  case (x, y) =>
          val valor_imp = if (List("STRING","VARCHAR","CHAR").contains(y)) "NULO" else if (List("TIMESTAMP","DATE").contains(y)) adj_fecha else 0
          (x,valor_imp)
      })
  }

// ------------------------------------------------------------------------------------------------------------------
  def encriptar(llave_publica: String, mensaje: String): String = {
      // Esta función tiene como objetivo tomar el mensaje sin encriptar y encriptarlo con la llave pública
    //Variables
    // - llave_publica: Cadena de caracteres alfanuméricos que servirán como llave de encriptación.
    // - mensaje: Cadena de caracteres alfanuméricos con la información a encriptar.

      val encriptador: Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
      var byte_llave: Array[Byte] = llave_publica.getBytes("UTF-8")
      val mensaje_sha: MessageDigest = MessageDigest.getInstance("SHA-1")
      byte_llave = mensaje_sha.digest(byte_llave)
      byte_llave = Arrays.copyOf(byte_llave, 16)
      encriptador.init(ENCRYPT_MODE, new SecretKeySpec(byte_llave, "AES"))

      return ApacheBase64.encodeBase64String(encriptador.doFinal(mensaje
                                                    .getBytes("UTF-8")))
  }

// -----------------------------------------------------------------------------------------------------------------
  def validar_clave_encrip(sesion:SparkSession, zona_encry: String, tbl_encry: String): Seq[String]={
      // Consulta la tabla de parámetros y devuelve la tabla temporal, los campos y la llave desencriptados
      val vault_key = "VAULT_KEY_PLACEHOLDER"
      val tbl_param = "resultados_gestion_de_lo_humano.tbl_control_parametros_kv"
      val df_info = sesion.table(tbl_param).where(col("zona") === zona_encry && col("tabla") === tbl_encry)
      val campos_enc = df_info.select("campos").first.toString
      val passwo_enc = df_info.select("llave").first.toString
      val tabla_temp = df_info.select("tabla_temporal").first.getString(0)
      val campos_dec = desencriptar(vault_key,campos_enc)
      val passwo_dec = desencriptar(vault_key,passwo_enc)

      return Seq(tabla_temp,campos_dec,passwo_dec)
  }

// -----------------------------------------------------------------------------------------------------------------
  def encriptar_ens(sesion: SparkSession, llave_publica: String, zona: String, tabla_temp: String, campos: Seq[String]): org.apache.spark.sql.DataFrame = {
     // Esta función tiene como objetivo la ejecución de las funciones de imputación y encriptación sobre el conjunto de datos "df_base"
    //Variables
    // - llave_publica: Cadena de caracteres alfanuméricos que servirán como llave de encriptación.
    // - sesion: Sesión de spark establecida previamente, sobre la cual se cargará el conjunto de datos.
    // - zona: cadena de carecteres que indica la zona en donde se encuentra la tabla a encriptar GESTIONINTEGRAL_DESA
    // - tabla_temp: Nombre de la tabla en la cual se van a encriptar los datos suministrada por la tabla de parametros.
    // - campos: Conjunto de cadenas de caracteres que especifican el nombre de las columnas del conjunto de datos a encriptar.
    //           Cada una de estas cadenas debe estar separada por coma.

      val encriptar_udf = udf(encriptar _)
      var df_base = sesion.sql(f"SELECT * FROM $zona.$tabla_temp") // Carga del dataset a encriptar
      var campos_ref: Seq[String] =  df_base.columns
      var campos_encriptar: Seq[String] = campos
      if (campos_encriptar.head =="*"){campos_encriptar = campos_ref
      }
      val map_imputar = imputacion(sesion,zona,tabla_temp,campos_encriptar )
      df_base = df_base.na.fill(map_imputar)
      def fn_enc_col(df: org.apache.spark.sql.DataFrame, llave_publica: String,encriptar_udf: org.apache.spark.sql.expressions.UserDefinedFunction,campos:Seq[String]): org.apache.spark.sql.DataFrame ={
          //Función recursiva que encripta una a una las columnas indicadas
          var df_mod = df.withColumn(campos.head+"_encry",  encriptar_udf(lit(llave_publica), df(campos.head)))
          df_mod = df_mod.drop(campos.head) // Eliminación de los campos ya encriptados.
          df_mod=df_mod.withColumnRenamed(campos.head+"_encry", campos.head) // Cambio de nombre de los campos encriptados
          if (campos.length > 1 ){return(fn_enc_col(df_mod,llave_publica,encriptar_udf,campos.tail))} // Condición de terminación de la función recursiva
          else{return(df_mod)}
      }

      val df_enc: org.apache.spark.sql.DataFrame = fn_enc_col(df_base, llave_publica, encriptar_udf, campos_encriptar)
      return(df_enc.select(campos_ref.head, campos_ref.tail:_*))
  }

// ----------------------------------------------------------------------------------------------------------------
  def main(arg: Array[String]) {
    //   Descripción del job
    // Este job tiene como propósitos tomar valores suministrados y secretos guardados para encriptar
    // información sensible en el conjunto de datos y guardar el resultado en una tabla del catálogo
    //
    // Variables de entrada
    // var_names = [
    //  "zona_encry"      ---> Cadena de caracteres que indica la zona en donde se encuentra la tabla a encriptar
    //  "tbl_encry"       ---> Nombre de la tabla a encriptar.
    //                         Esta tabla debe estar registrada en la tabla resultados_gestion_de_lo_humano.tbl_control_parametros_kv
    //                         En esta tabla se especifica el nombre de las columnas a encriptar y una llave de encriptación.
    //  ]
    //  Esquema Entrada
    //   root
    // |-- llave: string (nullable = true)
    // |-- zona: string (nullable = true)
    // |-- tabla: string (nullable = true)
    // |-- tabla_temporal: string (nullable = true)
    // |-- campos: string (nullable = true)

    // Carga de parametros del job----
      val zona_encry  = arg(0) //Zona en donde se encuentra la tabla a encriptar.
      val tbl_encry = arg(1) // Nombre de la tabla donde s econsultan campos a encriptar

    // Establecimiento de la conexión de Spark-----
    val spark = establecer_sesion("Enigma_encriptar_usr")

      // Validación clave para encriptar y tabla-----
    val fn_out = validar_clave_encrip(spark,zona_encry, tbl_encry)
    val tabla_temp : String = fn_out(0)
    val campos: Array[String] =fn_out(1).replace("[","").replace("]","").split(",")
    val llave: String = fn_out(2)

    // Encriptación de los datos -----
    val df_sal = encriptar_ens(spark ,llave, zona_encry, tabla_temp, campos)

    // Carga de datos encriptados-----
    val tbl_output_name : String =  f"$tabla_temp"+  "_enc_usr"
    val writer = df_sal.write.format("parquet")
    writer.saveAsTable(f"$zona_encry.$tbl_output_name")

      // Terminación de la sesión de Spark
      spark.stop()

  }

}
