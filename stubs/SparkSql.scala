// Stand-in for the spark-sql CLI, whose package (spark-hive-thriftserver) is not served: started by stubs/spark-sql.
//   -f FILE   runs each statement of FILE
//   -e "SQL"  runs one statement and prints its rows
import org.apache.spark.sql.SparkSession
import scala.io.Source

object SparkSql {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder.appName("spark-sql").getOrCreate()
    args match {
      case Array("-f", archivo) =>
        Source.fromFile(archivo, "UTF-8").mkString.split(";").map(_.trim).filter(_.nonEmpty).foreach(spark.sql)
      case Array("-e", sql) => spark.sql(sql).collect.foreach(fila => println(fila.mkString("\t")))
    }
  }
}
