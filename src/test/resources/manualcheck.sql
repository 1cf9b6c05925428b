-- P4 test data (manual reconciliation, tolerance, cancel check): two orgs, records of period 2024-01
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (101, 'O1', 'Org one'), (102, 'O2', 'Org two');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision) VALUES (1, 'CNY', 'Yuan', 2);
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'M', 'Month');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate)
  VALUES (120240001, '2024-01', '2024-01', 1, 2024, 1, DATE '2024-01-01', DATE '2024-01-31');
INSERT INTO t_bd_accounttable (fid, fnumber, fname) VALUES (1, 'T1', 'Accounts');
INSERT INTO t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, faccounttableid) VALUES
  (601, 601, '1122', 'Receivable', '1122', 1), (602, 602, '2202', 'Payable', '2202', 1);
INSERT INTO t_bd_account_u (fdataid, fuseorgid) VALUES (601, 101), (601, 102), (602, 101), (602, 102);
INSERT INTO t_gl_cashflowitem (fid, fmasterid, fnumber, fname, flongnumber, fdirection) VALUES
  (501, 501, 'CF01', 'Sales receipts', 'CF01', 'i'), (502, 502, 'CF02', 'Purchase payments', 'CF02', 'o');
INSERT INTO t_ict_relcfrecord (fid, forgid, foporgid, fbooktypeid, fperiodid, foriperiodid, fschemeid, fcashflowitemid, fcurrencyid,
  fconcurrencyid, famt, famtbal, fconvertamt, fconvertamtbal, fdc, fbillstatus, fvoucherid, fvoucherentry, fnumber, fbookeddate) VALUES
  (1001, 101, 102, 1, 120240001, 120240001, 9, 501, 1, 1, 100, 100, 100, 100, 'i', 'A', 71, 711, 'V1', DATE '2024-01-05'),
  (1002, 102, 101, 1, 120240001, 120240001, 9, 502, 1, 1, 100, 100, 100, 100, 'o', 'A', 72, 721, 'V2', DATE '2024-01-06'),
  (1003, 101, 102, 1, 120240001, 120240001, 9, 501, 1, 1, 50, 50, 50, 50, 'i', 'A', 73, 731, 'V3', DATE '2024-01-07'),
  (1004, 102, 101, 1, 120240001, 120240001, 9, 502, 1, 1, 48, 48, 48, 48, 'o', 'A', 74, 741, 'V4', DATE '2024-01-08'),
  (1005, 101, 102, 1, 120240001, 120240001, 9, 501, 1, 1, 20, 20, 20, 20, 'i', 'B', 75, 751, 'V5', DATE '2024-01-09'),
  (1006, 101, 102, 1, 120240001, 120240001, 9, 501, 1, 1, 30, 30, 30, 30, 'i', 'A', 76, 761, 'V6', DATE '2024-01-10'),
  (1007, 101, 102, 1, 120240001, 120240001, 9, 501, 1, 1, -30, -30, -30, -30, 'i', 'A', 77, 771, 'V7', DATE '2024-01-11'),
  (1008, 101, 102, 1, 120240001, 120240001, 9, 502, 1, 1, 10, 10, 10, 10, 'o', 'A', 78, 781, 'V8', DATE '2024-01-12');
INSERT INTO t_ict_relacctrecord (fid, forgid, foporgid, fbooktypeid, fperiodid, foriperiodid, fschemeid, faccounttableid, faccountid,
  fcurrencyid, fcurrencylocid, famt, famtloc, famtbal, famtballoc, fdc, fbillstatus, fvoucherid, fvoucherentry, fnumber) VALUES
  (2001, 101, 102, 1, 120240001, 120240001, 9, 1, 601, 1, 1, 200, 200, 200, 200, '1', 'A', 81, 811, 'V11'),
  (2002, 102, 101, 1, 120240001, 120240001, 9, 1, 602, 1, 1, 195, 195, 195, 195, '-1', 'A', 82, 821, 'V12');
-- a no-difference account check bill (as the audit writes it) over four checked records
INSERT INTO t_ict_relacctrecord (fid, forgid, foporgid, fbooktypeid, fperiodid, foriperiodid, fschemeid, faccounttableid, faccountid,
  fcurrencyid, fcurrencylocid, famt, famtloc, famtbal, famtballoc, fdc, fstatus, fvoucherid) VALUES
  (2011, 101, 102, 1, 120240001, 120240001, 9, 1, 601, 1, 1, 100, 100, 0, 0, '1', '2', 91),
  (2012, 102, 101, 1, 120240001, 120240001, 9, 1, 602, 1, 1, 60, 60, 0, 0, '-1', '2', 92),
  (2013, 102, 101, 1, 120240001, 120240001, 9, 1, 602, 1, 1, 70, 70, 0, 0, '-1', '2', 93),
  (2014, 101, 102, 1, 120240001, 120240001, 9, 1, 601, 1, 1, 30, 30, 0, 0, '1', '2', 94);
INSERT INTO t_ict_cross_record (fid, fbillno, fperiodid, fchecktype, fverifyschemeid, fcurorgid, foporgid, fcheckstatus)
  VALUES (3001, 'ND1', 120240001, '3', 9, 101, 102, '2');
INSERT INTO t_ict_cross_entry (fentryid, fid, fseq, forgid, fopporgid, frelrecordid, fvoucherid, fcurrencyid, floccurid, fdc, faccountid,
  famt, famtloc, famtverify, famtverifyloc) VALUES
  (3011, 3001, 1, 101, 102, 2011, 91, 1, 1, '1', 601, 100, 100, 100, 100),
  (3012, 3001, 2, 102, 101, 2012, 92, 1, 1, '-1', 602, 60, 60, 60, 60),
  (3013, 3001, 3, 102, 101, 2013, 93, 1, 1, '-1', 602, 70, 70, 70, 70),
  (3014, 3001, 4, 101, 102, 2014, 94, 1, 1, '1', 601, 30, 30, 30, 30);
