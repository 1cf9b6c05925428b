-- pullcheck/puchamt test data: two orgs, three periods, an account tree and a cash-flow item tree,
-- account and cash-flow intercompany records (6 of a second scheme), and one check bill on each side.
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (1001, 'A', 'Org A'), (1002, 'B', 'Org B');
INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'Yuan');
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'M', 'Month');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
 (120240001, '2024-01', '2024-01', 1, 2024, 1, DATE '2024-01-01', DATE '2024-01-31'),
 (120240002, '2024-02', '2024-02', 1, 2024, 2, DATE '2024-02-01', DATE '2024-02-29'),
 (120240003, '2024-03', '2024-03', 1, 2024, 3, DATE '2024-03-01', DATE '2024-03-31');
INSERT INTO t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fparentid, faccounttableid, fisleaf) VALUES
 (11, 11, '1122', 'Receivable', '1122', 0, 1, FALSE),
 (12, 12, '112201', 'Receivable intra', '1122_112201', 11, 1, TRUE),
 (13, 13, '112202', 'Receivable other', '1122_112202', 11, 1, TRUE),
 (21, 21, '2202', 'Payable', '2202', 0, 1, TRUE);
INSERT INTO t_bd_account_u (fdataid, fuseorgid) VALUES (11, 1001), (12, 1001), (13, 1001), (21, 1001),
 (11, 1002), (12, 1002), (13, 1002), (21, 1002);
INSERT INTO t_gl_cashflowitem (fid, fmasterid, fnumber, fname, flongnumber, fparentid, fisleaf, fdirection) VALUES
 (300, 300, '01', 'Operating', '01', 0, FALSE, 'b'),
 (301, 301, '0101', 'Goods sold', '01_0101', 300, TRUE, 'i'),
 (302, 302, '0102', 'Goods bought', '01_0102', 300, TRUE, 'o');
INSERT INTO t_gl_cashflowitem_u (fdataid, fuseorgid) VALUES (300, 1001), (301, 1001), (302, 1001),
 (300, 1002), (301, 1002), (302, 1002);
INSERT INTO t_ict_relacctrecord (fid, forgid, foporgid, fbooktypeid, fperiodid, foriperiodid, fschemeid, faccountid,
  faccounttableid, fcurrencyid, fcurrencylocid, famt, famtloc, famtbal, famtballoc, fdc, fbaldc) VALUES
 (1, 1001, 1002, 1, 120240001, 120240001, 501, 12, 1, 1, 1, 100, 100, 100, 100, '1', '1'),
 (2, 1001, 1002, 1, 120240002, 120240002, 501, 12, 1, 1, 1, 50, 50, 50, 50, '1', '1'),
 (3, 1001, 1002, 1, 120240001, 120240001, 501, 13, 1, 1, 1, 30, 30, 30, 30, '-1', '-1'),
 (4, 1002, 1001, 1, 120240001, 120240001, 501, 21, 1, 1, 1, 100, 100, 100, 100, '-1', '-1'),
 (5, 1002, 1001, 1, 120240002, 120240002, 501, 21, 1, 1, 1, 50, 50, 50, 50, '-1', '-1'),
 (6, 1001, 1002, 1, 120240001, 120240001, 502, 13, 1, 1, 1, 7, 7, 7, 7, '1', '1');
INSERT INTO t_ict_relcfrecord (fid, forgid, foporgid, fbooktypeid, fperiodid, foriperiodid, fschemeid, fcashflowitemid,
  fcurrencyid, famt, famtbal, fdc) VALUES
 (11, 1001, 1002, 1, 120240001, 120240001, 601, 301, 1, 200, 200, '1'),
 (12, 1001, 1002, 1, 120240002, 120240002, 601, 302, 1, 80, 80, '-1'),
 (13, 1002, 1001, 1, 120240001, 120240001, 601, 301, 1, 200, 200, '-1'),
 (14, 1001, 1002, 1, 120240002, 120240002, 601, 301, 1, 40, 40, '1');
INSERT INTO t_ict_cross_record (fid, fbillno, fperiodid, fverifyschemeid, fcurorgid, foporgid) VALUES
 (901, 'CK-1', 120240001, 501, 1001, 1002);
INSERT INTO t_ict_cross_entry (fentryid, fid, fseq, forgid, fopporgid, frelrecordid, fcurrencyid, floccurid, fdc, faccountid,
  famt, famtloc, famtverify, famtverifyloc) VALUES
 (9011, 901, 1, 1001, 1002, 1, 1, 1, '1', 12, 100, 100, 100, 100),
 (9012, 901, 2, 1002, 1001, 4, 1, 1, '-1', 21, 100, 100, 100, 100);
INSERT INTO t_ict_cf_cross_record (fid, fbillno, fperiodid, fverifyschemeid, fcurorgid, foporgid) VALUES
 (902, 'CK-2', 120240001, 601, 1001, 1002);
INSERT INTO t_ict_cf_cross_entry (fentryid, fid, fseq, forgid, fopporgid, frelrecordid, fcurrencyid, fdc, fcashflowitemid,
  famt, famtverify) VALUES
 (9021, 902, 1, 1001, 1002, 11, 1, '1', 301, 200, 200),
 (9022, 902, 2, 1002, 1001, 13, 1, '-1', 301, 200, 200);
