-- intertrans: orgs 101 (A) and 102 (B) trade with each other; book type 1, account table 1, periods Jan-Mar 2024.
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (101, 'A', 'A公司'), (102, 'B', 'B公司');
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', 'admin');
INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', '人民币');
INSERT INTO t_bd_accountbookstype (fid, fnumber, fname) VALUES (1, '01', '主账簿');
INSERT INTO t_bd_accounttable (fid, fnumber, fname) VALUES (1, '01', '科目表');
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, '01', '自然月');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
 (120240001, '202401', '2024年1期', 1, 2024, 1, DATE '2024-01-01', DATE '2024-01-31'),
 (120240002, '202402', '2024年2期', 1, 2024, 2, DATE '2024-02-01', DATE '2024-02-29'),
 (120240003, '202403', '2024年3期', 1, 2024, 3, DATE '2024-03-01', DATE '2024-03-31');
INSERT INTO t_gl_accountbook (fid, forgid, fbooktypeid, faccounttableid, fperiodtypeid, fstartperiodid, fbasecurrencyid) VALUES
 (1, 101, 1, 1, 1, 120240001, 1), (2, 102, 1, 1, 1, 120240001, 1);
INSERT INTO t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fparentid, faccounttableid, fisleaf) VALUES
 (11, 11, '1122', '应收账款', '1122', 0, 1, FALSE), (12, 12, '1122_01', '应收账款-内部', '1122_01', 11, 1, TRUE),
 (21, 21, '2202', '应付账款', '2202', 0, 1, TRUE), (31, 31, '1002', '银行存款', '1002', 0, 1, TRUE), (41, 41, '1221', '其他应收款', '1221', 0, 1, TRUE);
INSERT INTO t_bd_account_u (fdataid, fuseorgid) VALUES (11, 101), (12, 101), (21, 101), (31, 101), (41, 101), (11, 102), (12, 102), (21, 102), (31, 102), (41, 102);
INSERT INTO t_gl_cashflowitem (fid, fmasterid, fnumber, fname, flongnumber, fisleaf, fdirection) VALUES
 (50, 50, 'CF', '经营活动', 'CF', FALSE, 'i'), (51, 51, 'CF_01', '销售收到的现金', 'CF_01', TRUE, 'i'), (52, 52, 'CF_02', '采购支付的现金', 'CF_02', TRUE, 'o');
INSERT INTO t_gl_cashflowitem_u (fdataid, fuseorgid) VALUES (50, 101), (51, 101), (52, 101), (50, 102), (51, 102), (52, 102);
INSERT INTO t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluesource) VALUES
 (1, 'ORG', '内部组织', 'f0001', 'bos_org'), (2, 'CUS', '客户', 'f0002', 'bd_customer'), (3, 'PRJ', '项目', 'f0003', 'bd_project'), (4, 'DEP', '部门', 'f0004', 'bos_adminorg');
INSERT INTO t_bd_customer (fid, fnumber, fname, finternalcompanyid) VALUES (701, 'C701', 'B公司(客户)', 102);
-- assist groups: 1001 opp B, 1002 opp A, 1003 customer of B, 1004 A itself, 1005 no interior dimension, 1006 opp B + project 9
INSERT INTO t_gl_assgrp (fid, fvalue) VALUES (1001, '{"f0001":102}'), (1002, '{"f0001":101}'), (1003, '{"f0002":701}'),
 (1004, '{"f0001":101}'), (1005, '{"f0003":9}'), (1006, '{"f0001":102,"f0003":9,"f0004":5}');
INSERT INTO t_gl_assist_bd (fid, fhg, fasstype, fassval) VALUES (1, 1001, 'f0001', 102), (2, 1002, 'f0001', 101), (3, 1003, 'f0002', 701),
 (4, 1004, 'f0001', 101), (5, 1005, 'f0003', 9), (6, 1006, 'f0001', 102), (7, 1006, 'f0003', 9), (8, 1006, 'f0004', 5);
INSERT INTO t_gl_vouchertype (fid, fnumber, fname) VALUES (1, '记', '记账凭证');
-- verify schemes: 901 intercompany current accounts 1122 (with children), 2202 (opp org) and 1221 (opp customer), 902 cash flow items under CF
INSERT INTO t_ict_verifyscheme (fid, fmasterid, fnumber, fname, ftransactiontype, faccounttableid, fenable) VALUES
 (901, 901, 'S01', '内部往来', '2', 1, '1'), (902, 902, 'S02', '内部现金流量', '4', 1, '1');
INSERT INTO t_ict_verifydimentry (fentryid, fid, faccountid, fcashflowitemid, finteriorassgrpid) VALUES
 (9011, 901, 11, 0, 1), (9012, 901, 21, 0, 1), (9013, 901, 41, 0, 2), (9021, 902, 0, 50, 1);
INSERT INTO t_ict_commonassgrp (fentryid, fbasedataid) VALUES (9011, 3), (9011, 4);
-- vouchers of A (101) and B (102); 1005 not posted, 1006 booked in March
INSERT INTO t_gl_voucher (fid, fbillno, forgid, fbooktypeid, fperiodid, foriperiodid, fvouchertypeid, fcreatorid, flocalcurid, fbookeddate, fbizdate, fbillstatus, fmodifytime) VALUES
 (1001, 'A-001', 101, 1, 120240002, 120240002, 1, 1, 1, DATE '2024-02-10', DATE '2024-02-10', 'C', TIMESTAMP '2024-02-10 10:00:00'),
 (1002, 'A-002', 101, 1, 120240002, 120240002, 1, 1, 1, DATE '2024-02-20', DATE '2024-02-20', 'C', TIMESTAMP '2024-02-20 10:00:00'),
 (1003, 'A-003', 101, 1, 120240002, 120240002, 1, 1, 1, DATE '2024-02-21', DATE '2024-02-21', 'C', TIMESTAMP '2024-02-21 10:00:00'),
 (1005, 'A-005', 101, 1, 120240002, 120240002, 1, 1, 1, DATE '2024-02-22', DATE '2024-02-22', 'A', TIMESTAMP '2024-02-22 10:00:00'),
 (1006, 'A-006', 101, 1, 120240003, 120240003, 1, 1, 1, DATE '2024-03-05', DATE '2024-03-05', 'C', TIMESTAMP '2024-03-05 10:00:00'),
 (1007, 'B-001', 102, 1, 120240002, 120240002, 1, 1, 1, DATE '2024-02-10', DATE '2024-02-10', 'C', TIMESTAMP '2024-02-10 10:00:00'),
 (1008, 'B-002', 102, 1, 120240002, 120240002, 1, 1, 1, DATE '2024-02-20', DATE '2024-02-20', 'C', TIMESTAMP '2024-02-20 10:00:00');
INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, fedescription, fentrydc, faccountid, fassgrpid, fcurrencyid, fdebitori, fcreditori, fdebitlocal, fcreditlocal, fmaincfitemid, fmaincfassgrpid, fmaincfamount) VALUES
 (10011, 1001, 1, '销售给B', '1', 12, 1006, 1, 1000, 0, 1000, 0, 0, 0, 0),
 (10021, 1002, 1, '收B货款', '1', 31, 0, 1, 1000, 0, 1000, 0, 51, 1001, 1000),
 (10022, 1002, 2, '收B货款', '-1', 12, 1001, 1, 0, 1000, 0, 1000, 0, 0, 0),
 (10031, 1003, 1, '借给客户B', '1', 41, 1003, 1, 500, 0, 500, 0, 0, 0, 0),
 (10032, 1003, 2, '零金额', '1', 12, 1001, 1, 0, 0, 0, 0, 0, 0, 0),
 (10033, 1003, 3, '无对方组织', '1', 12, 1005, 1, 300, 0, 300, 0, 0, 0, 0),
 (10034, 1003, 4, '本组织', '1', 12, 1004, 1, 300, 0, 300, 0, 0, 0, 0),
 (10051, 1005, 1, '未过账', '1', 12, 1001, 1, 200, 0, 200, 0, 0, 0, 0),
 (10061, 1006, 1, '三月', '1', 12, 1001, 1, 400, 0, 400, 0, 0, 0, 0),
 (10071, 1007, 1, '向A采购', '-1', 21, 1002, 1, 0, 1000, 0, 1000, 0, 0, 0),
 (10081, 1008, 1, '付A货款', '1', 21, 1002, 1, 1000, 0, 1000, 0, 0, 0, 0),
 (10082, 1008, 2, '付A货款', '-1', 31, 0, 1, 0, 1000, 0, 1000, 52, 1002, 1000);
-- cash flow balances of January: opening = year amount - amount
INSERT INTO t_gl_cashflowbal (fid, forgid, fbooktypeid, fperiodid, fcfitemid, fcurrencyid, fassgrpid, famount, fyearamount) VALUES
 (1, 101, 1, 120240001, 51, 1, 1001, 200, 700), (2, 101, 1, 120240001, 51, 1, 1004, 0, 100), (3, 102, 1, 120240001, 52, 1, 1002, 0, 300);
