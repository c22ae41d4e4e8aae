-- Stand-in for a cluster's own data: a sample zone with two small tables, both registered in the parameters
-- table (laid first from src/main/resources/tbl_control_parametros_kv.sql), campos and llave encrypted with the
-- vault key as the job reads them: empleados with a column list, clientes with *.
CREATE DATABASE IF NOT EXISTS zona_muestra;
CREATE TABLE zona_muestra.tmp_empleados (nombre STRING, cargo VARCHAR(20), salario INT, ingreso TIMESTAMP);
INSERT INTO zona_muestra.tmp_empleados VALUES
  ('Ana', 'Analista', 3500, TIMESTAMP '2020-01-15 08:30:00'),
  (NULL, NULL, NULL, NULL);
CREATE TABLE zona_muestra.tmp_clientes (cliente STRING, ciudad VARCHAR(30), saldo BIGINT, alta TIMESTAMP, nacimiento DATE);
INSERT INTO zona_muestra.tmp_clientes VALUES
  ('Luis', 'Medellin', 1200, TIMESTAMP '2021-06-01 10:00:00', DATE '1985-02-20'),
  ('Marta', NULL, NULL, NULL, NULL);
INSERT INTO resultados_gestion_de_lo_humano.tbl_control_parametros_kv
SELECT base64(aes_encrypt(llave, vault, 'ECB', 'PKCS')), zona, tabla, tabla_temporal,
       base64(aes_encrypt(campos, vault, 'ECB', 'PKCS'))
FROM (SELECT unhex(substr(sha1('VAULT_KEY_PLACEHOLDER'), 1, 32)) AS vault)
CROSS JOIN VALUES
  ('clave_empleados', 'zona_muestra', 'empleados', 'tmp_empleados', '[nombre,salario,ingreso]'),
  ('clave_clientes', 'zona_muestra', 'clientes', 'tmp_clientes', '*') AS r(llave, zona, tabla, tabla_temporal, campos);
