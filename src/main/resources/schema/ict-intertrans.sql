-- Pull logs, verify schemes and pull detail logs of the intertrans part.
CREATE TABLE IF NOT EXISTS t_ict_pulldatalog (
  fid BIGINT NOT NULL PRIMARY KEY,
  ftype VARCHAR(10) DEFAULT ' ',
  forgid BIGINT NOT NULL DEFAULT 0,
  fbooktypeid BIGINT NOT NULL DEFAULT 0,
  fperiodid BIGINT NOT NULL DEFAULT 0,
  ftimestamp BIGINT NOT NULL DEFAULT 0,
  fbillstatus VARCHAR(10) DEFAULT 'C'
);

CREATE TABLE IF NOT EXISTS t_ict_verifyscheme (
  fid BIGINT NOT NULL PRIMARY KEY,
  fmasterid BIGINT NOT NULL DEFAULT 0,
  fnumber VARCHAR(80) DEFAULT ' ',
  fname VARCHAR(200) DEFAULT ' ',
  ftransactiontype VARCHAR(10) DEFAULT ' ',
  faccounttableid BIGINT NOT NULL DEFAULT 0,
  fenable VARCHAR(10) DEFAULT '1'
);

CREATE TABLE IF NOT EXISTS t_ict_verifydimentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL DEFAULT 0,
  faccountid BIGINT NOT NULL DEFAULT 0,
  fcashflowitemid BIGINT NOT NULL DEFAULT 0,
  finteriorassgrpid BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_ict_commonassgrp (
  fentryid BIGINT NOT NULL DEFAULT 0,
  fbasedataid BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_ict_pullacctdetaillog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fstatus VARCHAR(10) DEFAULT ' ',
  fcreatorid BIGINT NOT NULL DEFAULT 0,
  fcreatetime TIMESTAMP,
  forgid BIGINT NOT NULL DEFAULT 0,
  fbookeddate DATE,
  fvchnumber VARCHAR(80) DEFAULT ' ',
  fexecdetail VARCHAR(2000) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_ict_pullcfdetaillog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fstatus VARCHAR(10) DEFAULT ' ',
  fcreatorid BIGINT NOT NULL DEFAULT 0,
  fcreatetime TIMESTAMP,
  forgid BIGINT NOT NULL DEFAULT 0,
  fbookeddate DATE,
  fvchnumber VARCHAR(80) DEFAULT ' ',
  fexecdetail VARCHAR(2000) DEFAULT ' '
);
