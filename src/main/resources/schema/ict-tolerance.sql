CREATE TABLE IF NOT EXISTS t_ict_recontolerance (
  fid BIGINT NOT NULL DEFAULT 0 PRIMARY KEY,
  fnumber VARCHAR(50) DEFAULT ' ',
  fname VARCHAR(100) DEFAULT ' ',
  faccounttableid BIGINT NOT NULL DEFAULT 0,
  fcurrencyid BIGINT NOT NULL DEFAULT 0,
  ftolerancetype VARCHAR(10) DEFAULT '1',
  ftolerancevalue DECIMAL(23,10) NOT NULL DEFAULT 0,
  fenable VARCHAR(10) DEFAULT '1'
);

CREATE TABLE IF NOT EXISTS t_ict_recontolerance_acct (fid BIGINT NOT NULL DEFAULT 0, fbasedataid BIGINT NOT NULL DEFAULT 0);

CREATE TABLE IF NOT EXISTS t_ict_recontolerance_u (fdataid BIGINT NOT NULL DEFAULT 0, fuseorgid BIGINT NOT NULL DEFAULT 0);

CREATE TABLE IF NOT EXISTS t_ict_cashflowtolerance (
  fid BIGINT NOT NULL DEFAULT 0 PRIMARY KEY,
  fnumber VARCHAR(50) DEFAULT ' ',
  fname VARCHAR(100) DEFAULT ' ',
  fcurrencyid BIGINT NOT NULL DEFAULT 0,
  ftolerancetype VARCHAR(10) DEFAULT '1',
  ftolerancevalue DECIMAL(23,10) NOT NULL DEFAULT 0,
  fenable VARCHAR(10) DEFAULT '1'
);

CREATE TABLE IF NOT EXISTS t_ict_cashflowtolerance_cf (fid BIGINT NOT NULL DEFAULT 0, fbasedataid BIGINT NOT NULL DEFAULT 0);

CREATE TABLE IF NOT EXISTS t_ict_cashflowtolerance_u (fdataid BIGINT NOT NULL DEFAULT 0, fuseorgid BIGINT NOT NULL DEFAULT 0);
