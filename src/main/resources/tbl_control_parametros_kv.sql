-- Tabla de parámetros que lee el job: una fila por tabla registrada, con campos y llave encriptados con la llave del vault
CREATE DATABASE IF NOT EXISTS resultados_gestion_de_lo_humano;
CREATE TABLE IF NOT EXISTS resultados_gestion_de_lo_humano.tbl_control_parametros_kv (
  llave STRING, zona STRING, tabla STRING, tabla_temporal STRING, campos STRING
);
