/*
 * Computes the verification ("check") amounts kept in T_ICT_ACCTPUCHAMT for account-level pulled
 * balances, by supplying the SQL text, row mappings and parameter lists that the
 * AbstractCalculatorPuchAmt hooks ask for. Log rows of check and cancel-check operations, or
 * verification entries from BILL_SQL when reCal is set, become AcctPuchAmtLog objects.
 * getNewPuchAmtParam builds the amounts for a balance row that does not exist yet, and
 * getUpdatePuchAmtParam builds them for an existing one. dealNext and recalDealNext then carry the
 * net change onto the rows their iterator yields: same-year rows also move their year totals,
 * while other-year rows move only begin and end. For CANCELCHECK, the FCURN* columns of the row in
 * the log's current period are lowered as well.
 */
package kd.fi.ict.pullcheck.acct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.AbstractCalculatorPuchAmt;
import kd.fi.ict.pullcheck.Data;
import kd.fi.ict.pullcheck.Key;
import kd.fi.ict.pullcheck.Log;
import kd.fi.ict.util.PeriodUtil;

/**
 * Amounts come in pairs: each ...FOR column holds the original-currency amount and each ...LOCAL
 * column the local-currency amount (原币 and 本币 in the code's own comments). Every calculation below
 * treats the two members of a pair in parallel.
 */
public class AcctCalculatorCheckAmt<D extends Data, L extends Log, K extends Key>
        extends AbstractCalculatorPuchAmt<AcctPuchNoCheckData, AcctPuchAmtLog, AcctPuchAmtKey> {


    /**
     * Selects log rows for one org (first parameter) and book type (second parameter) that are
     * still flagged FCHECKAMTCALED '0' and come from manual check, auto check or cancel check.
     * FCURPERIODID is the period stored on the joined relation record. Rows come back ordered by
     * period, then account table, account, currency and assist group. getUpdateLogCaledSql sets
     * the flag to '1', which keeps a row out of later runs.
     */
    private static final String LOG_SQL = "SELECT L.FID, L.FSCHEMEID, L.FORGID, L.FBOOKTYPEID, L.FORIPERIODID, L.FPERIODID,R.FPERIODID FCURPERIODID, L.FCURRENCYID, L.FASSGRPID,L.FOPERATION, L.FRELRECORDID, "
            + "L.FCHECKAMTCALED, L.FOPORGID, L.FCREATETIME, L.FACCOUNTTABLEID, L.FACCOUNTID, L.FDEBITFOR, L.FCREDITFOR, L.FDEBITLOCAL, L.FCREDITLOCAL "
            + "FROM T_ICT_ACCTPUCHAMT_LOG L INNER JOIN T_ICT_RELACCTRECORD R ON R.FID = L.FRELRECORDID " + "WHERE L.FORGID = ? "
            + "AND L.FBOOKTYPEID = ? AND FCHECKAMTCALED = '0' AND FOPERATION IN ('MANUALCHECK','AUTOCHECK','CANCELCHECK') ORDER BY FPERIODID,FACCOUNTTABLEID,FACCOUNTID,FCURRENCYID,FASSGRPID;";

    /**
     * Source rows for recalculation: the verification entries of one org (first parameter) whose
     * cross record lies in the given period (second parameter). The account id is the master id
     * from T_BD_ACCOUNT. FDC decides the debit or credit side in getLogData. FCURPERIODID comes
     * from the relation record, just as it does in LOG_SQL.
     */
    private static final String BILL_SQL = "SELECT A.FMASTERID FACCOUNTID,E.FASSGRPID,E.FAMTVERIFY,E.FAMTVERIFYLOC,E.FDC,E.FCURRENCYID,E.FLOCCURID FCURRENCYLOCID,R.FPERIODID FPERIODID,T.FORIPERIODID,T.FPERIODID FCURPERIODID,R.FVERIFYSCHEMEID FSCHEMEID,E.FORGID,E.FOPPORGID FOPORGID,T.FACCOUNTTABLEID,E.FENTRYID "
            + "FROM T_ICT_CROSS_ENTRY E INNER JOIN T_ICT_CROSS_RECORD R ON E.FID = R.FID " + "INNER JOIN T_ICT_RELACCTRECORD T ON E.FRELRECORDID = T.FID "
            + "INNER JOIN T_BD_ACCOUNT A ON E.FACCOUNTID = A.FID "
            + "WHERE E.FORGID = ? AND R.FPERIODID = ?;";

    /**
     * Inserts 39 columns: the 11 id, key and period columns up to FOPORGID, then 28 amount columns
     * whose order is exactly the list built by getNewPuchAmtParam.
     */
    private static final String INSERT_PUCH_SQL = "INSERT INTO T_ICT_ACCTPUCHAMT (FID,FORGID,FBOOKTYPEID ,FPERIODID,FENDPERIODID,FSCHEMEID,FACCOUNTTABLEID,FACCOUNTID,FCURRENCYID "
            + ",FASSGRPID,FOPORGID,FPBEGINFOR,FPBEGINLOCAL,FPYEARDEBITFOR,FPYEARDEBITLOCAL,FPYEARCREDITFOR,FPYEARCREDITLOCAL,FPENDFOR,FPENDLOCAL,FCBEGINFOR,FCBEGINLOCAL,FCDEBITFOR,FCDEBITLOCAL,FCCREDITFOR,FCCREDITLOCAL,FCYEARDEBITFOR,FCYEARDEBITLOCAL,FCYEARCREDITFOR,FCYEARCREDITLOCAL,FCENDFOR,FCENDLOCAL,FCURCDEBITFOR,FCURCDEBITLOCAL,FCURCCREDITFOR,FCURCCREDITLOCAL,FCURNDEBITFOR,FCURNDEBITLOCAL,FCURNCREDITFOR,FCURNCREDITLOCAL) "
            + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

    /**
     * Recalculation form: overwrites check begin, period debit and credit, year totals, end and
     * current-period amounts with absolute values. It takes 16 amounts and then FID, in the order
     * getUpdatePuchAmtParam builds them when reCal is true. The FCURN* columns are left as they
     * are.
     */
    private static final String RE_UPD_PUCH_AMT_SQL = "UPDATE T_ICT_ACCTPUCHAMT SET FCBEGINFOR = ?, FCBEGINLOCAL = ?, FCDEBITFOR = ?, FCDEBITLOCAL = ?,"
            + "FCCREDITFOR = ?,FCCREDITLOCAL = ?,FCYEARDEBITFOR = ?, FCYEARDEBITLOCAL = ?, FCYEARCREDITFOR = ? , FCYEARCREDITLOCAL = ? ,FCENDFOR = ? , FCENDLOCAL = ? , FCURCDEBITFOR = ?,FCURCDEBITLOCAL = ?,FCURCCREDITFOR = ? ,FCURCCREDITLOCAL = ? WHERE FID = ?;";

    /**
     * Incremental form: adds the log's amounts to the period, year, end and current-period columns
     * but subtracts them from the FCURN* columns. It takes 18 amounts and then FID, matching
     * getUpdatePuchAmtParam with reCal false. Check begin stays unchanged.
     */
    private static final String UPD_PUCH_AMT_SQL = "UPDATE T_ICT_ACCTPUCHAMT SET FCDEBITFOR = FCDEBITFOR + ?, FCDEBITLOCAL = FCDEBITLOCAL + ?, FCCREDITFOR = FCCREDITFOR + ?, "
            + "FCCREDITLOCAL = FCCREDITLOCAL + ?, FCYEARDEBITFOR = FCYEARDEBITFOR + ?, FCYEARDEBITLOCAL = FCYEARDEBITLOCAL + ?, FCYEARCREDITFOR = FCYEARCREDITFOR + ?, FCYEARCREDITLOCAL = FCYEARCREDITLOCAL + ?, "
            + "FCENDFOR=FCENDFOR + ?, FCENDLOCAL=FCENDLOCAL + ?, FCURCDEBITFOR = FCURCDEBITFOR + ?,FCURCDEBITLOCAL = FCURCDEBITLOCAL + ?,FCURCCREDITFOR = FCURCCREDITFOR + ? ,FCURCCREDITLOCAL = FCURCCREDITLOCAL + ?, FCURNDEBITFOR = FCURNDEBITFOR - ?,FCURNDEBITLOCAL = FCURNDEBITLOCAL - ?,FCURNCREDITFOR = FCURNCREDITFOR - ? ,FCURNCREDITLOCAL = FCURNCREDITLOCAL - ? WHERE FID = ?;";

    /**
     * Used for a row in the same year as the changed period. Begin and end shift by the net
     * change, and the year totals shift by the debit and credit amounts. dealNext and
     * recalDealNext build its nine parameters.
     */
    private static final String UPD_CURR_Y_PUCH_SQL = "UPDATE T_ICT_ACCTPUCHAMT SET FCBEGINFOR = FCBEGINFOR+?,FCBEGINLOCAL = FCBEGINLOCAL+?,"
            + "FCYEARDEBITFOR = FCYEARDEBITFOR+?,FCYEARDEBITLOCAL = FCYEARDEBITLOCAL+?,FCYEARCREDITFOR = FCYEARCREDITFOR+?,FCYEARCREDITLOCAL = FCYEARCREDITLOCAL+?,"
            + "FCENDFOR = FCENDFOR+?,FCENDLOCAL = FCENDLOCAL+? WHERE FID = ?;";

    /**
     * Used for a row in another year, where the year totals start over, so only begin and end
     * shift by the net change.
     */
    private static final String UPD_LATER_Y_PUCH_SQL = "UPDATE T_ICT_ACCTPUCHAMT SET  FCBEGINFOR = FCBEGINFOR+?,"
            + "FCBEGINLOCAL = FCBEGINLOCAL+?,FCENDFOR = FCENDFOR+?,FCENDLOCAL = FCENDLOCAL+? WHERE FID = ?;";

    /**
     * Lowers the four FCURN* amounts of one row. transAmtToCurPeriod fills it in the order debit
     * for, debit local, credit for, credit local, FID.
     */
    private static final String UPD_PUCH_NoCheckAMT_ADD_SQL = "UPDATE T_ICT_ACCTPUCHAMT SET FCURNDEBITFOR = FCURNDEBITFOR - ?,FCURNDEBITLOCAL = FCURNDEBITLOCAL - ?,FCURNCREDITFOR = FCURNCREDITFOR - ? ,FCURNCREDITLOCAL = FCURNCREDITLOCAL - ? WHERE FID = ? ;";

    /**
     * The operation type goes to the superclass and is read back through getOperationType to tell
     * CANCELCHECK apart in dealNext, getUpdatePuchAmtParam and isPuchZero.
     */
    public AcctCalculatorCheckAmt(OperationType operationType){
        super(operationType);
    }


    @Override
    protected String getLogTable() {
        return "t_ict_acctpuchamt_log";
    }

    @Override
    protected String getLogSql () {
        return LOG_SQL;
    }

    /**
     * %S is a String.format conversion, so the table name is put in upper case. The text ends at
     * WHERE FID, so the caller must append the id condition.
     */
    @Override
    protected String getUpdateLogCaledSql () {
        return " UPDATE %S SET FCHECKAMTCALED='1' WHERE FID ";
    }

    /**
     * Builds the balance key from the six columns of getKeyFields, in the same order. LOG_SQL,
     * BILL_SQL and the balance table all carry these six columns, so log, bill and balance rows
     * produce comparable keys.
     */
    @Override
    protected AcctPuchAmtKey getPk(Row rs) {
        return new AcctPuchAmtKey(rs.getLong("fschemeid"), rs.getLong("faccounttableid"), rs.getLong("faccountid"),
                rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"), rs.getLong("foporgid"));
    }

    /**
     * Turns a log row, or with reCal a BILL_SQL row, into one set of debit and credit amounts. The
     * periods are copied first, because the current-period amounts depend on them.
     */
    @Override
    protected AcctPuchAmtLog getLogData(boolean reCal, Row rs) {
        AcctPuchAmtLog log = new AcctPuchAmtLog();
        long foriperiodid = rs.getLong("foriperiodid");
        long fperiodid = rs.getLong("fperiodid");
        log.setOriPeriodId(foriperiodid);
        log.setPeriodId(fperiodid);
        log.setCurPeriodId(rs.getLong("fcurperiodid"));
        BigDecimal debitFor = BigDecimal.ZERO;
        BigDecimal debitLocal = BigDecimal.ZERO;
        BigDecimal creditFor = BigDecimal.ZERO;
        BigDecimal creditLocal = BigDecimal.ZERO;
        // A BILL_SQL row holds one verified amount plus a side flag. FDC "1" puts it on the debit
        // side and any other value on the credit side, and the other side stays zero. Example:
        // FAMTVERIFY 200, FAMTVERIFYLOC 1400 and FDC "2" give credit 200/1400 and debit 0/0.
        if (reCal) {
            BigDecimal amt = rs.getBigDecimal("famtverify");
            BigDecimal amtloc = rs.getBigDecimal("famtverifyloc");
            if ("1".equals(rs.getString("fdc"))) {
                debitFor = amt;
                debitLocal = amtloc;
            } else {
                creditFor = amt;
                creditLocal = amtloc;
            }
        } else {
            debitFor = rs.getBigDecimal("fdebitfor");
            debitLocal = rs.getBigDecimal("fdebitlocal");
            creditFor = rs.getBigDecimal("fcreditfor");
            creditLocal = rs.getBigDecimal("fcreditlocal");
        }
        log.setDebitFor(debitFor);
        log.setDebitLocal(debitLocal);
        log.setCreditFor(creditFor);
        log.setCreditLocal(creditLocal);
        // When the periods differ, nothing is set on the four current-period fields, so later
        // steps see whatever AcctPuchAmtLog holds for them.
        if(foriperiodid == fperiodid){//原始会计期间和调整会计期间一致，直接过入本期核销发生额
            log.setCurcDebitFor(debitFor);
            log.setCurcDebitLocal(debitLocal);
            log.setCurcCreditFor(creditFor);
            log.setCurcCreditLocal(creditLocal);
        }
        return log;
    }

    @Override
    protected String getBillSql() {
        return BILL_SQL;
    }

    /**
     * Balance table written by INSERT_PUCH_SQL and by every update statement here.
     */
    @Override
    protected String getTab() {
        return "t_ict_acctpuchamt";
    }

    /**
     * Six columns that tell balance rows apart apart from their period; getPk reads them in this
     * order.
     */
    @Override
    protected String[] getKeyFields() {
        return new String[] {"fschemeid", "faccounttableid", "faccountid", "fcurrencyid", "fassgrpid", "foporgid"};
    }

    /**
     * Neither select list depends on reCal. Besides the pull columns, this list also carries the
     * check period amounts and the current and non-current columns that getPuchData reads.
     */
    @Override
    protected String getPullAmtSelectFields(boolean reCal) {
        return "FPBEGINFOR,FPBEGINLOCAL,FPENDFOR,FPENDLOCAL,FPYEARDEBITFOR,FPYEARDEBITLOCAL,FPYEARCREDITFOR,FPYEARCREDITLOCAL,"
                + "FPDEBITFOR,FPDEBITLOCAL,FPCREDITFOR,FPCREDITLOCAL,"
                + "FCDEBITFOR,FCDEBITLOCAL,FCCREDITFOR,FCCREDITLOCAL"
                + ",FCURCDEBITFOR,FCURCDEBITLOCAL,FCURCCREDITFOR,FCURCCREDITLOCAL"
                + ",FCURNDEBITFOR,FCURNDEBITLOCAL,FCURNCREDITFOR,FCURNCREDITLOCAL";
    }

    /**
     * Check begin, end and year-total columns, which getPuchData needs to carry these values
     * forward to the next period.
     */
    @Override
    protected String getCheckAmtSelectFields(boolean reCal) {
        return "FCBEGINFOR,FCBEGINLOCAL,FCENDFOR,FCENDLOCAL,FCYEARDEBITFOR,FCYEARDEBITLOCAL,FCYEARCREDITFOR,FCYEARCREDITLOCAL";
    }

    /**
     * Reads columns from both select lists plus fid, the keys, the periods and the book type, so
     * the query that produces the row must include all of them.
     */
    @Override
    protected AcctPuchNoCheckData getPuchData(Row rs, boolean reCal) {
        AcctPuchNoCheckData data = new AcctPuchNoCheckData(rs.getLong("fid"));
        data.setPeriodId(rs.getLong("fperiodid"));
        data.setEndPeriodId(rs.getLong("fendperiodid"));
        data.setAccountTableId(rs.getLong("faccounttableid"));
        data.setAccountId(rs.getLong("faccountid"));
        data.setOrgId(rs.getLong("forgid"));
        data.setOpOrgId(rs.getLong("foporgid"));
        data.setBookTypeId(rs.getLong("fbooktypeid"));
        data.setPullEndFor(rs.getBigDecimal("fpendfor"));
        data.setPullEndLocal(rs.getBigDecimal("fpendlocal"));
        data.setPullYearDebitFor(rs.getBigDecimal("fpyeardebitfor"));
        data.setPullYearDebitLocal(rs.getBigDecimal("fpyeardebitlocal"));
        data.setPullYearCreditFor(rs.getBigDecimal("fpyearcreditfor"));
        data.setPullYearCreditLocal(rs.getBigDecimal("fpyearcreditlocal"));

        data.setCheckBeginFor(rs.getBigDecimal("fcbeginfor"));
        data.setCheckBeginLocal(rs.getBigDecimal("fcbeginlocal"));
        data.setCheckYearDebitFor(rs.getBigDecimal("fcyeardebitfor"));
        data.setCheckYearCreditFor(rs.getBigDecimal("fcyearcreditfor"));
        data.setCheckYearDebitLocal(rs.getBigDecimal("fcyeardebitlocal"));
        data.setCheckYearCreditLocal(rs.getBigDecimal("fcyearcreditlocal"));
        data.setCheckEndFor(rs.getBigDecimal("fcendfor"));
        data.setCheckEndLocal(rs.getBigDecimal("fcendlocal"));

        data.setPullDebitFor(rs.getBigDecimal("FPDEBITFOR"));
        data.setPullDebitLocal(rs.getBigDecimal("FPDEBITLOCAL"));
        data.setPullCreditFor(rs.getBigDecimal("FPCREDITFOR"));
        data.setPullCreditLocal(rs.getBigDecimal("FPCREDITLOCAL"));

        data.setCheckDebitFor(rs.getBigDecimal("FCDEBITFOR"));
        data.setCheckDebitLocal(rs.getBigDecimal("FCDEBITLOCAL"));
        data.setCheckCreditFor(rs.getBigDecimal("FCCREDITFOR"));
        data.setCheckCreditLocal(rs.getBigDecimal("FCCREDITLOCAL"));

        data.setCurcDebitFor(rs.getBigDecimal("FCURCDEBITFOR"));
        data.setCurcDebitLocal(rs.getBigDecimal("FCURCDEBITLOCAL"));
        data.setCurcCreditFor(rs.getBigDecimal("FCURCCREDITFOR"));
        data.setCurcCreditLocal(rs.getBigDecimal("FCURCCREDITLOCAL"));

        data.setCurnDebitfor(rs.getBigDecimal("FCURNDEBITFOR"));
        data.setCurnDebitlocal(rs.getBigDecimal("FCURNDEBITLOCAL"));
        data.setCurnCreditfor(rs.getBigDecimal("FCURNCREDITFOR"));
        data.setCurnCreditlocal(rs.getBigDecimal("FCURNCREDITLOCAL"));
        return data;
    }

    /**
     * Builds the 28 amounts of INSERT_PUCH_SQL from FPBEGINFOR onward for a row of periodId. Pull
     * amounts come from prePuchAmt, the previous period's row, with no movement of their own.
     * Check amounts are prePuchAmt's check end plus this log. With no prePuchAmt, every
     * carried-over value starts at zero.
     */
    @Override
    protected List<BigDecimal> getNewPuchAmtParam(AcctPuchAmtKey pk, long periodId, AcctPuchAmtLog logData,
                                                  AcctPuchNoCheckData prePuchAmt, boolean reCal) {
        List<BigDecimal> param = new ArrayList<>(18);
        param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getPullEndFor());
        param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getPullEndLocal());
        // Year totals carry over only when both period ids give the same quotient when divided by
        // PeriodUtil.YEAR_PERIOD_L, that is, when they fall in the same year. In a new year the
        // pull year totals start at zero.
        if (prePuchAmt != null && periodId / PeriodUtil.YEAR_PERIOD_L == prePuchAmt.getPeriodId() / PeriodUtil.YEAR_PERIOD_L) {
            param.add(prePuchAmt.getPullYearDebitFor());
            param.add(prePuchAmt.getPullYearDebitLocal());
            param.add(prePuchAmt.getPullYearCreditFor());
            param.add(prePuchAmt.getPullYearCreditLocal());
        } else {
            param.add(BigDecimal.ZERO);
            param.add(BigDecimal.ZERO);
            param.add(BigDecimal.ZERO);
            param.add(BigDecimal.ZERO);
        }

        param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getPullEndFor());//实拉期末 = 上一期的实拉期末 原币
        param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getPullEndLocal());//实拉期末 = 上一期的实拉期末 本币
        param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getCheckEndFor());//核销期初 = 上一期的核销期末 原币
        param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getCheckEndLocal());//核销期初 = 上一期的核销期末 本币
        param.add(logData.getDebitFor());  //核销发生额原币借方
        param.add(logData.getDebitLocal());//核销发生额本币借方
        param.add(logData.getCreditFor());//核销发生额原币贷方
        param.add(logData.getCreditLocal());//核销发生额本币贷方
        //核销本年累计
        if (prePuchAmt != null && periodId / PeriodUtil.YEAR_PERIOD_L == prePuchAmt.getPeriodId() / PeriodUtil.YEAR_PERIOD_L) {
            param.add(prePuchAmt.getCheckYearDebitFor().add(logData.getDebitFor()));//核销本年累计借方原币 = 上一期的核销本年累计借方原币+核销发生额原币借方
            param.add(prePuchAmt.getCheckYearDebitLocal().add(logData.getDebitLocal()));//核销本年累计借方本币 = 上一期的核销本年累计借方本币+核销发生额本币借方
            param.add(prePuchAmt.getCheckYearCreditFor().add(logData.getCreditFor()));//核销本年累计贷方原币=上一期的核销本年累计贷方原币+核销发生额原币贷方
            param.add(prePuchAmt.getCheckYearCreditLocal().add(logData.getCreditLocal()));//核销本年累计贷方本币=上一期的核销本年累计贷方本币+核销发生额本币贷方
        } else {
            param.add(logData.getDebitFor());//核销本年累计借方原币
            param.add(logData.getDebitLocal());//核销本年累计借方本币
            param.add(logData.getCreditFor());//核销本年累计贷方原币
            param.add(logData.getCreditLocal());//核销本年累计贷方本币
        }
        //期末余额
        BigDecimal endfor = BigDecimal.ZERO;
        BigDecimal endlocal = BigDecimal.ZERO;
        if (prePuchAmt != null) {
            endfor = prePuchAmt.getCheckEndFor();
            endlocal = prePuchAmt.getCheckEndLocal();
        }
        //核销原币期末余额=上一期的核销期末原币+核销借方原币-核销贷方原币
        param.add(endfor.add(logData.getDebitFor()).subtract(logData.getCreditFor()));
        //核销本位币期末余额=上一期的核销期末本币+核销借方本币-核销贷方本币
        param.add(endlocal.add(logData.getDebitLocal()).subtract(logData.getCreditLocal()));

        // The current-period amounts are taken from the log as getLogData left them.
        param.add(logData.getCurcDebitFor());
        param.add(logData.getCurcDebitLocal());
        param.add(logData.getCurcCreditFor());
        param.add(logData.getCurcCreditLocal());
        //非本期核销发生额置零
        param.add(BigDecimal.ZERO);//非本期核销借方原币
        param.add(BigDecimal.ZERO);//非本期核销借方本币
        param.add(BigDecimal.ZERO);//非本期核销贷方原币
        param.add(BigDecimal.ZERO);//非本期核销贷方本币
        return param;
    }

    @Override
    protected String getInsertPuchSql() {
        return INSERT_PUCH_SQL;
    }

    @Override
    protected String getUpdAmtSql(boolean reCal) {
        return reCal ? RE_UPD_PUCH_AMT_SQL : UPD_PUCH_AMT_SQL;
    }

    /**
     * Builds the parameters for getUpdAmtSql(reCal) without the trailing FID: 16 absolute values
     * for RE_UPD_PUCH_AMT_SQL, or 18 increments for UPD_PUCH_AMT_SQL. A null logData counts as
     * all-zero amounts.
     */
    @Override
    protected List<BigDecimal> getUpdatePuchAmtParam(long periodId, AcctPuchAmtLog logData, AcctPuchNoCheckData puchData,
                                                     AcctPuchNoCheckData prePuchData, boolean reCal) {
        List<BigDecimal> param = new ArrayList<>(18);
        if (reCal) {
            // 核销期初 = 上一期的核销期末
            param.add(prePuchData == null ? puchData.getCheckBeginFor() : prePuchData.getCheckEndFor());
            param.add(prePuchData == null ? puchData.getCheckBeginLocal() : prePuchData.getCheckEndLocal());
        }

        // 核销发生额
        BigDecimal debitFor = logData == null ? BigDecimal.ZERO : logData.getDebitFor();
        BigDecimal debitLocal = logData == null ? BigDecimal.ZERO : logData.getDebitLocal();
        BigDecimal creditFor = logData == null ? BigDecimal.ZERO : logData.getCreditFor();
        BigDecimal creditLocal = logData == null ? BigDecimal.ZERO : logData.getCreditLocal();
        BigDecimal curcDebitFor = logData == null ? BigDecimal.ZERO : logData.getCurcDebitFor();
        BigDecimal curcDebitLocal = logData == null ? BigDecimal.ZERO : logData.getCurcDebitLocal();
        BigDecimal curcCreditFor = logData == null ? BigDecimal.ZERO : logData.getCurcCreditFor();
        BigDecimal curcCreditLocal = logData == null ? BigDecimal.ZERO : logData.getCurcCreditLocal();
        param.add(debitFor);
        param.add(debitLocal);
        param.add(creditFor);
        param.add(creditLocal);
        // 本年累计
        if (reCal && (prePuchData == null
                || periodId / PeriodUtil.YEAR_PERIOD_L == prePuchData.getPeriodId() / PeriodUtil.YEAR_PERIOD_L)) {
            if (prePuchData == null) {
                param.add(debitFor);
                param.add(debitLocal);
                param.add(creditFor);
                param.add(creditLocal);
            } else {
                param.add(prePuchData.getCheckYearDebitFor().add(debitFor));
                param.add(prePuchData.getCheckYearDebitLocal().add(debitLocal));
                param.add(prePuchData.getCheckYearCreditFor().add(creditFor));
                param.add(prePuchData.getCheckYearCreditLocal().add(creditLocal));
            }
        } else {
            param.add(debitFor);
            param.add(debitLocal);
            param.add(creditFor);
            param.add(creditLocal);
        }
        // 核销期末
        if (reCal) {
            // The recalculated end reads the begin already placed at index 0 and 1. Example: begin
            // 100, debit 30 and credit 10 give 120. The incremental form adds only debit minus
            // credit, here 20, to the stored end.
            param.add(param.get(0).add(debitFor).subtract(creditFor));
            param.add(param.get(1).add(debitLocal.subtract(creditLocal)));
        } else {
            param.add(debitFor.subtract(creditFor));
            param.add(debitLocal.subtract(creditLocal));
        }

        param.add(curcDebitFor);
        param.add(curcDebitLocal);
        param.add(curcCreditFor);
        param.add(curcCreditLocal);
        //非本期核销发生额扣减
        if (!reCal) {
            if (getOperationType() == OperationType.CANCELCHECK && logData != null &&
                    (logData.getCurPeriodId() != puchData.getPeriodId())) {
                param.add(BigDecimal.ZERO);
                param.add(BigDecimal.ZERO);
                param.add(BigDecimal.ZERO);
                param.add(BigDecimal.ZERO);
            } else {
                param.add(debitFor);
                param.add(debitLocal);
                param.add(creditFor);
                param.add(creditLocal);
            }
        }
        return param;
    }

    /**
     * Reports no match for any row and any amounts.
     */
    @Override
    protected boolean equals(AcctPuchNoCheckData puchData, BigDecimal[] amount) {
        return false;
    }

    @Override
    protected String getUpdCurrYAmtSql() {
        return UPD_CURR_Y_PUCH_SQL;
    }

    @Override
    protected String getUpdLaterYAmtSql() {
        return UPD_LATER_Y_PUCH_SQL;
    }

    /**
     * Carries one log's net change onto each row the iterator yields and queues either a same-year
     * or an other-year update in params. Example: debit 50 and credit 20 give a net change of 30
     * on begin and end, and a same-year row also gets 50 and 20 added to its year totals.
     */
    @Override
    protected void dealNext(long periodId, AcctPuchAmtLog logData, Iterator<AcctPuchNoCheckData> puchIt,
                            AbstractCalculatorPuchAmt<AcctPuchNoCheckData, AcctPuchAmtLog, AcctPuchAmtKey>.Params params,
                            AcctPuchNoCheckData prePuch) {
        // Zero means no amounts move to a current period. Only CANCELCHECK sets a value, taken
        // from the log's current period. logData must not be null here.
        long curPeriodId = 0L;
        if( getOperationType() == OperationType.CANCELCHECK){
            curPeriodId = logData.getCurPeriodId();
        }
        BigDecimal difffor = logData.getDebitFor().subtract(logData.getCreditFor());
        BigDecimal difflocal = logData.getDebitLocal().subtract(logData.getCreditLocal());
        while (puchIt.hasNext()) {
            AcctCheckAmtData checkAmtData = puchIt.next();
            long puchId = checkAmtData.getId();
            List<Object> param = new ArrayList<>(4);
            param.add(difffor);// 核销本期余额变动原币
            param.add(difflocal);// 核销本期余额变动本币
            if (periodId / PeriodUtil.YEAR_PERIOD_L == checkAmtData.getPeriodId() / PeriodUtil.YEAR_PERIOD_L) {//同年更新本年累计
                param.add(logData.getDebitFor());// 核销本年累计增加原币借方
                param.add(logData.getDebitLocal());// 核销本年累计增加本币借方
                param.add(logData.getCreditFor());// 核销本年累计增加原币贷方
                param.add(logData.getCreditLocal());// 核销本年累计增加本币贷方
                param.add(difffor);// 核销本期余额变动原币
                param.add(difflocal);// 核销本期余额变动本币
                param.add(puchId);// Key

                // The nine values line up with UPD_CURR_Y_PUCH_SQL: begin change, four year
                // increments, end change, id.
                params.addUpdateCurrYAmtParam(param.toArray());
            } else {// 跨年更新下一年初数及以后年的期初和期末
                // The list already holds the net change for the begin columns; adding it again
                // fills the end columns, and the id completes the five UPD_LATER_Y_PUCH_SQL
                // parameters.
                param.add(difffor);
                param.add(difflocal);
                param.add(puchId);

                params.addUpdateLaterYAmtParam(param.toArray());
            }
            //跨期时修改对应统计发生额收，付概念应核销金额
            if(curPeriodId != 0L){
                // transAmtToCurPeriod queues the FCURN* reduction only for the row whose period
                // equals the log's current period.
                transAmtToCurPeriod(logData, checkAmtData, params, curPeriodId);
            }
        }
    }



    /**
     * Recalculation counterpart of dealNext. The change carried forward is the log's amounts minus
     * the check amounts already stored on prePuchData, so only the difference reaches the
     * following rows. prePuchData is used without a null check, so it must be present.
     */
    @Override
    protected void recalDealNext(long periodId, AcctPuchAmtLog logData, Iterator<AcctPuchNoCheckData> balIt,
                                 AbstractCalculatorPuchAmt<AcctPuchNoCheckData, AcctPuchAmtLog, AcctPuchAmtKey>.Params params,
                                 AcctPuchNoCheckData prePuchData) {
        // 有效核销发生额差异
        BigDecimal diffDebitfor = logData.getDebitFor().subtract(prePuchData.getCheckDebitFor());
        BigDecimal diffDebitlocal = logData.getDebitLocal().subtract(prePuchData.getCheckDebitLocal());
        BigDecimal diffCreditfor = logData.getCreditFor().subtract(prePuchData.getCheckCreditFor());
        BigDecimal diffCreditlocal = logData.getCreditLocal().subtract(prePuchData.getCheckCreditLocal());
        BigDecimal difffor = diffDebitfor.subtract(diffCreditfor);
        BigDecimal difflocal = diffDebitlocal.subtract(diffCreditlocal);

        // Unlike dealNext, no FCURN* reduction is queued here.
        while (balIt.hasNext()) {
            AcctCheckAmtData bal = balIt.next();
            long balId = bal.getId();
            List<Object> param = new ArrayList<>();
            param.add(difffor);// 核销本期余额变动原币
            param.add(difflocal);// 核销本期余额变动本币
            if (periodId / PeriodUtil.YEAR_PERIOD_L == bal.getPeriodId() / PeriodUtil.YEAR_PERIOD_L) {// 同年更新本年累计
                param.add(diffDebitfor);// 核销本年累计增加原币借方
                param.add(diffDebitlocal);// 核销本年累计增加本币借方
                param.add(diffCreditfor);// 核销本年累计增加原币贷方
                param.add(diffCreditlocal);// 核销本年累计增加本币贷方
                param.add(difffor);// 核销本期余额变动原币
                param.add(difflocal);// 核销本期余额变动本币
                param.add(balId);// Key

                params.addUpdateCurrYAmtParam(param.toArray());
            } else {// 跨年更新下一年初数及以后年的期初和期末
                param.add(difffor);
                param.add(difflocal);
                param.add(balId);

                params.addUpdateLaterYAmtParam(param.toArray());
            }
        }
    }


    @Override
    protected String getUpdateNoCheckAddAmtSql() {
        return UPD_PUCH_NoCheckAMT_ADD_SQL;
    }

    /**
     * Queues a reduction of the log's four amounts from puchData's FCURN* columns only when
     * puchData's period equals the given period. Any other row gets no entry.
     */
    private void transAmtToCurPeriod(AcctPuchAmtLog logData, AcctCheckAmtData puchData,
                                     AbstractCalculatorPuchAmt<AcctPuchNoCheckData, AcctPuchAmtLog, AcctPuchAmtKey>.Params params,
                                     long periodId) {
        List<Object> param = new ArrayList<>(5);
        if(periodId == puchData.getPeriodId()){//本期中修改并调整到统计信息发生额那里去
            param.add(logData.getDebitFor());
            param.add(logData.getDebitLocal());
            param.add(logData.getCreditFor());
            param.add(logData.getCreditLocal());
            param.add(puchData.getId());
            params.addUpdateNoCheckAddParams(param.toArray());
        }
    }

    /**
     * Tells whether a balance row would hold only zero period amounts once this log is applied. In
     * both modes the pull debit and credit must be zero.
     */
    @Override
    protected boolean isPuchZero(AcctPuchNoCheckData checkAmtData, AcctPuchAmtLog logData, boolean reCal) {
        boolean isZero = false;
        // In recalculation the log replaces the check and current-period amounts, so the log
        // itself must be all zero. The row's FCURN* amounts, which RE_UPD_PUCH_AMT_SQL does not
        // touch, must be zero as well.
        if (reCal) {
            isZero = checkAmtData.getPullCreditFor().compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getPullCreditLocal().compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getPullDebitFor().compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getPullDebitLocal().compareTo(BigDecimal.ZERO) == 0
                    && logData.getCreditFor().compareTo(BigDecimal.ZERO) == 0
                    && logData.getCreditLocal().compareTo(BigDecimal.ZERO) == 0
                    && logData.getDebitFor().compareTo(BigDecimal.ZERO) == 0
                    && logData.getDebitLocal().compareTo(BigDecimal.ZERO) == 0
                    && logData.getCurcCreditFor().compareTo(BigDecimal.ZERO) == 0
                    && logData.getCurcCreditLocal().compareTo(BigDecimal.ZERO) == 0
                    && logData.getCurcDebitFor().compareTo(BigDecimal.ZERO) == 0
                    && logData.getCurcDebitLocal().compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getCurnCreditfor().compareTo(BigDecimal.ZERO)==0
                    && checkAmtData.getCurnCreditlocal().compareTo(BigDecimal.ZERO)==0
                    && checkAmtData.getCurnDebitfor().compareTo(BigDecimal.ZERO)==0
                    && checkAmtData.getCurnDebitlocal().compareTo(BigDecimal.ZERO)==0
            ;
        } else {
            // The incremental case mirrors UPD_PUCH_AMT_SQL. Stored check and current-period
            // amounts plus the log must net to zero. Stored FCURN* minus the amount
            // getUpdatePuchAmtParam would subtract must also be zero. Example: a stored
            // FCURNDEBITFOR of 40 and a log debit of 40, outside the cancel case, give 0.
            BigDecimal curnCreditFor = logData.getCreditFor();
            BigDecimal curnCreditLocal = logData.getCreditLocal();
            BigDecimal curnDebitFor = logData.getDebitFor();
            BigDecimal curnDebitLocal = logData.getDebitLocal();
            if(getOperationType() == OperationType.CANCELCHECK && logData.getCurPeriodId() != checkAmtData.getPeriodId()){//取消核销且非本期核销时，非本期发生额不计入判断
                curnCreditFor = BigDecimal.ZERO;
                curnCreditLocal = BigDecimal.ZERO;
                curnDebitFor = BigDecimal.ZERO;
                curnDebitLocal = BigDecimal.ZERO;
            }
            isZero = checkAmtData.getPullCreditFor().compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getPullCreditLocal().compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getPullDebitFor().compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getPullDebitLocal().compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getCheckCreditFor().add(logData.getCreditFor()).compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getCheckCreditLocal().add(logData.getCreditLocal()).compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getCheckDebitFor().add(logData.getDebitFor()).compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getCheckDebitLocal().add(logData.getDebitLocal()).compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getCurcCreditFor().add(logData.getCurcCreditFor()).compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getCurcCreditLocal().add(logData.getCurcCreditLocal()).compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getCurcDebitFor().add(logData.getCurcDebitFor()).compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getCurcDebitLocal().add(logData.getCurcDebitLocal()).compareTo(BigDecimal.ZERO) == 0
                    && checkAmtData.getCurnCreditfor().subtract(curnCreditFor).compareTo(BigDecimal.ZERO)==0
                    && checkAmtData.getCurnCreditlocal().subtract(curnCreditLocal).compareTo(BigDecimal.ZERO)==0
                    && checkAmtData.getCurnDebitfor().subtract(curnDebitFor).compareTo(BigDecimal.ZERO)==0
                    && checkAmtData.getCurnDebitlocal().subtract(curnDebitLocal).compareTo(BigDecimal.ZERO)==0;
        }
        return isZero;
    }

    /**
     * This order differs from getKeyFields: account, currency, assist group and foporgid come
     * before scheme, and the account table is not included.
     */
    @Override
    protected String[] getOrderBy() {
        return new String[] { "faccountid", "fcurrencyid", "fassgrpid", "foporgid", "fschemeid"};
    }
}
