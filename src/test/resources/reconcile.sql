-- host: orgs A(101) B(102), currencies, periods 2024-03/04, accounts, cash-flow items; a scheme
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (101, 'ORGA', 'A'), (102, 'ORGB', 'B');
INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'CNY'), (2, 'USD', 'USD');
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
 (120240003, '2024-03', 1, 2024, 3, DATE '2024-03-01', DATE '2024-03-31'),
 (120240004, '2024-04', 1, 2024, 4, DATE '2024-04-01', DATE '2024-04-30');
INSERT INTO t_bd_account (fid, fmasterid, fnumber, faccounttableid) VALUES (501, 501, '1122', 1), (502, 502, '2202', 1), (601, 601, '2241', 1);
INSERT INTO t_gl_cashflowitem (fid, fmasterid, fnumber) VALUES (801, 801, 'CF01'), (802, 802, 'CF02'), (803, 803, 'CF03');
INSERT INTO t_ict_verifyscheme (fid, fnumber, fname) VALUES (1, 'S1', 'S1');
-- account records, period 3: 1-2 pair across orgs; 3-4 same org other account; 6-7 same org same account;
-- 8 has the amount of 2 but 1 is used once; 5 other currency
INSERT INTO t_ict_relacctrecord (fid, fvoucherid, fvoucherentry, fnumber, forgid, foporgid, fbooktypeid, fperiodid,
 foriperiodid, fschemeid, faccountid, faccounttableid, fcurrencyid, fcurrencylocid, famt, famtloc, famtbal, famtballoc,
 fdc, fbookeddate, fbizdate) VALUES
 (1, 11, 111, 'V11', 101, 102, 1, 120240003, 120240003, 1, 501, 1, 1, 1, 100, 100, 100, 100, '1', DATE '2024-03-05', DATE '2024-03-05'),
 (2, 21, 211, 'V21', 102, 101, 1, 120240003, 120240003, 1, 601, 1, 1, 1, 100, 100, 100, 100, '-1', DATE '2024-03-06', DATE '2024-03-06'),
 (3, 12, 121, 'V12', 101, 102, 1, 120240003, 120240003, 1, 501, 1, 1, 1, 50, 50, 50, 50, '1', DATE '2024-03-07', DATE '2024-03-07'),
 (4, 12, 122, 'V12', 101, 102, 1, 120240003, 120240003, 1, 502, 1, 1, 1, 50, 50, 50, 50, '-1', DATE '2024-03-07', DATE '2024-03-07'),
 (5, 22, 221, 'V22', 102, 101, 1, 120240003, 120240003, 1, 601, 1, 2, 1, 70, 490, 70, 490, '-1', DATE '2024-03-08', DATE '2024-03-08'),
 (6, 13, 131, 'V13', 101, 102, 1, 120240003, 120240003, 1, 501, 1, 1, 1, 30, 30, 30, 30, '1', DATE '2024-03-09', DATE '2024-03-09'),
 (7, 13, 132, 'V13', 101, 102, 1, 120240003, 120240003, 1, 501, 1, 1, 1, 30, 30, 30, 30, '-1', DATE '2024-03-09', DATE '2024-03-09'),
 (8, 23, 231, 'V23', 102, 101, 1, 120240003, 120240003, 1, 601, 1, 1, 1, 100, 100, 100, 100, '-1', DATE '2024-03-10', DATE '2024-03-10'),
-- period 4 (no-difference audit): A +100 -30, B -100 +30
 (41, 51, 511, 'V51', 101, 102, 1, 120240004, 120240004, 1, 501, 1, 1, 1, 100, 100, 100, 100, '1', DATE '2024-04-05', DATE '2024-04-05'),
 (42, 52, 521, 'V52', 101, 102, 1, 120240004, 120240004, 1, 501, 1, 1, 1, 30, 30, 30, 30, '-1', DATE '2024-04-05', DATE '2024-04-05'),
 (43, 61, 611, 'V61', 102, 101, 1, 120240004, 120240004, 1, 601, 1, 1, 1, 100, 100, 100, 100, '-1', DATE '2024-04-06', DATE '2024-04-06'),
 (44, 62, 621, 'V62', 102, 101, 1, 120240004, 120240004, 1, 601, 1, 1, 1, 30, 30, 30, 30, '1', DATE '2024-04-06', DATE '2024-04-06');
-- cash-flow records, period 3: 1-2 i/o pair; 3-4 only one 'b'; 5-6 both 'b'; 7-8 same org other item;
-- 9 part-checked (convertamt 100, balance 25) against 10 (balance 25)
INSERT INTO t_ict_relcfrecord (fid, fvoucherid, fvoucherentry, fnumber, forgid, foporgid, fbooktypeid, fperiodid,
 foriperiodid, fschemeid, fcashflowitemid, faccounttableid, fcurrencyid, fconcurrencyid, famt, famtbal, fconvertamt,
 fconvertamtbal, fdc, fstatus, fbookeddate, fbizdate) VALUES
 (1, 11, 111, 'V11', 101, 102, 1, 120240003, 120240003, 1, 801, 1, 1, 1, 100, 100, 100, 100, 'i', '0', DATE '2024-03-05', DATE '2024-03-05'),
 (2, 21, 211, 'V21', 102, 101, 1, 120240003, 120240003, 1, 802, 1, 1, 1, 100, 100, 100, 100, 'o', '0', DATE '2024-03-06', DATE '2024-03-06'),
 (3, 12, 121, 'V12', 101, 102, 1, 120240003, 120240003, 1, 801, 1, 1, 1, 40, 40, 40, 40, 'b', '0', DATE '2024-03-07', DATE '2024-03-07'),
 (4, 22, 221, 'V22', 102, 101, 1, 120240003, 120240003, 1, 802, 1, 1, 1, 40, 40, 40, 40, 'i', '0', DATE '2024-03-07', DATE '2024-03-07'),
 (5, 13, 131, 'V13', 101, 102, 1, 120240003, 120240003, 1, 801, 1, 1, 1, 60, 60, 60, 60, 'b', '0', DATE '2024-03-08', DATE '2024-03-08'),
 (6, 23, 231, 'V23', 102, 101, 1, 120240003, 120240003, 1, 802, 1, 1, 1, 60, 60, 60, 60, 'b', '0', DATE '2024-03-08', DATE '2024-03-08'),
 (7, 14, 141, 'V14', 101, 102, 1, 120240003, 120240003, 1, 801, 1, 1, 1, 20, 20, 20, 20, 'i', '0', DATE '2024-03-09', DATE '2024-03-09'),
 (8, 14, 142, 'V14', 101, 102, 1, 120240003, 120240003, 1, 803, 1, 1, 1, 20, 20, 20, 20, 'o', '0', DATE '2024-03-09', DATE '2024-03-09'),
 (9, 15, 151, 'V15', 101, 102, 1, 120240003, 120240003, 1, 801, 1, 1, 1, 100, 25, 100, 25, 'i', '1', DATE '2024-03-10', DATE '2024-03-10'),
 (10, 25, 251, 'V25', 102, 101, 1, 120240003, 120240003, 1, 802, 1, 1, 1, 25, 25, 25, 25, 'o', '0', DATE '2024-03-10', DATE '2024-03-10'),
-- period 4 (no-difference audit): A i100 o40, B o100 i40, and a 'b' that counts 0
 (41, 51, 511, 'V51', 101, 102, 1, 120240004, 120240004, 1, 801, 1, 1, 1, 100, 100, 100, 100, 'i', '0', DATE '2024-04-05', DATE '2024-04-05'),
 (42, 52, 521, 'V52', 101, 102, 1, 120240004, 120240004, 1, 801, 1, 1, 1, 40, 40, 40, 40, 'o', '0', DATE '2024-04-05', DATE '2024-04-05'),
 (43, 61, 611, 'V61', 102, 101, 1, 120240004, 120240004, 1, 802, 1, 1, 1, 100, 100, 100, 100, 'o', '0', DATE '2024-04-06', DATE '2024-04-06'),
 (44, 62, 621, 'V62', 102, 101, 1, 120240004, 120240004, 1, 802, 1, 1, 1, 40, 40, 40, 40, 'i', '0', DATE '2024-04-06', DATE '2024-04-06'),
 (45, 63, 631, 'V63', 102, 101, 1, 120240004, 120240004, 1, 802, 1, 1, 1, 15, 15, 15, 15, 'b', '0', DATE '2024-04-06', DATE '2024-04-06');
