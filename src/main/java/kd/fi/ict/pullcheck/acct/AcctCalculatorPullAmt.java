/*
 * Supplies the account-level SQL, row mappings and parameter lists that AbstractCalculatorPuchAmt
 * works with to keep T_ICT_ACCTPUCHAMT rows in step with T_ICT_ACCTPUCHAMT_LOG entries and
 * T_ICT_RELACCTRECORD records. Rows are keyed by six ids: scheme, account table, account,
 * currency, assist group and op org. Each amount is kept as a foreign/local pair, in sets for
 * begin, period debit/credit, year-to-date, end, check and current period. A reCal flag switches
 * between an additive mode, where log amounts are added to existing columns as deltas, and a
 * recalculation mode, where values are rebuilt and written outright. Every parameter list is
 * positional, so each builder's order must match the placeholders of the SQL constant it feeds.
 */
package kd.fi.ict.pullcheck.acct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.AbstractCalculatorPuchAmt;
import kd.fi.ict.util.PeriodUtil;

/**
 * The three type arguments are the stored puch row, the log entry and the six-part key built by
 * getPk.
 */
public class AcctCalculatorPullAmt
        extends AbstractCalculatorPuchAmt<AcctPuchNoCheckData, AcctPuchAmtLog, AcctPuchAmtKey> {

    /**
     * Loads log entries for one org (first placeholder) and one book type (second) that are not
     * yet marked calculated (FPULLAMTCALED '0') and whose operation is PULLDATA, DELETE or
     * IMPORTDATA. The ORDER BY starts with the original period, so entries sharing a key come back
     * in period order.
     */
    private static final String LOG_SQL =
            "SELECT FID, FSCHEMEID, FORGID, FBOOKTYPEID, FORIPERIODID, FPERIODID"
                    + ", FCURRENCYID, FASSGRPID, FOPERATION, FRELRECORDID"
                    + ", FPULLAMTCALED, FOPORGID, FCREATETIME, FACCOUNTTABLEID, FACCOUNTID"
                    + ", FDEBITFOR, FCREDITFOR, FDEBITLOCAL, FCREDITLOCAL FROM "
                    + "T_ICT_ACCTPUCHAMT_LOG" + " WHERE " + "FORGID = ? AND FBOOKTYPEID = ?"
                    + " AND " + "FPULLAMTCALED = '0' AND FOPERATION IN "
                    + "('PULLDATA','DELETE','IMPORTDATA') "
                    + " ORDER BY FORIPERIODID,FACCOUNTTABLEID,FACCOUNTID,FCURRENCYID,FASSGRPID;";

    /**
     * Reads relation records for one org, book type and original period, returning the account's
     * FMASTERID under the alias FACCOUNTID in place of the record's own account id. The columns
     * include FAMT/FAMTLOC, FAMTBAL/FAMTBALLOC and FDC, which getLogData (reCal) and
     * getNoCheckData read by name.
     */
    private static final String BILL_SQL = "SELECT A.FMASTERID FACCOUNTID,"
            + "FASSGRPID,FAMTBAL,FAMTBALLOC,FAMT,FAMTLOC,FCURRENCYID,FCURRENCYLOCID,FPERIODID,"
            + "FORIPERIODID,R.FORGID,FSCHEMEID,FBOOKTYPEID,R.FACCOUNTTABLEID,FOPORGID,R.FDC"
            + ",FBALDC,R.FID FROM T_ICT_RELACCTRECORD R INNER JOIN T_BD_ACCOUNT A ON R.FACCOUNTID = A.FID"
            + " WHERE R.FORGID = ? AND FBOOKTYPEID = ? AND FORIPERIODID = ?;";

    /**
     * Same columns and join as BILL_SQL; the only difference is that the third placeholder filters
     * on FPERIODID instead of FORIPERIODID.
     */
    private static final String RECORD_SQL = "SELECT A.FMASTERID FACCOUNTID,"
            + "FASSGRPID,FAMTBAL,FAMTBALLOC,FAMT,FAMTLOC,FCURRENCYID,FCURRENCYLOCID,FPERIODID,"
            + "FORIPERIODID,R.FORGID,FSCHEMEID,FBOOKTYPEID,R.FACCOUNTTABLEID,FOPORGID,R.FDC"
            + ",FBALDC,R.FID FROM T_ICT_RELACCTRECORD R INNER JOIN T_BD_ACCOUNT A ON R.FACCOUNTID = A.FID"
            + " WHERE R.FORGID = ? AND FBOOKTYPEID = ? AND FPERIODID = ?;";

    /**
     * 35 columns and 35 placeholders: the first 11 are FID, org, book type, period, end period and
     * the six key ids, none of which getNewPuchAmtParam fills; its 24 values fill the rest, in
     * order, from FPBEGINFOR to FCENDLOCAL.
     */
    private static final String INSERT_PUCH_SQL =
            "INSERT INTO T_ICT_ACCTPUCHAMT " + "(FID" + ",FORGID" + ",FBOOKTYPEID " + ",FPERIODID"
                    + ",FENDPERIODID" + ",FSCHEMEID" + ",FACCOUNTTABLEID" + ",FACCOUNTID"
                    + ",FCURRENCYID " + ",FASSGRPID" + ",FOPORGID" + ",FPBEGINFOR" + ",FPBEGINLOCAL"
                    + ",FPDEBITFOR" + ",FPDEBITLOCAL" + ",FPCREDITFOR" + ",FPCREDITLOCAL"
                    + ",FPYEARDEBITFOR" + ",FPYEARDEBITLOCAL" + ",FPYEARCREDITFOR" + ",FPYEARCREDITLOCAL"
                    + ",FPENDFOR" + ",FPENDLOCAL" + ",FCURNDEBITFOR" + ",FCURNDEBITLOCAL"
                    + ",FCURNCREDITFOR " + ",FCURNCREDITLOCAL" + ", FCBEGINFOR, FCBEGINLOCAL"
                    + ", FCYEARDEBITFOR, FCYEARDEBITLOCAL, FCYEARCREDITFOR"
                    + ", FCYEARCREDITLOCAL, FCENDFOR, FCENDLOCAL)" + " VALUES "
                    + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
                    + ",?,?,?,?,?,?,?,?,?);";

    /**
     * Overwrites 16 amount columns with absolute values, plus the FID placeholder. getUpdAmtSql
     * returns it when reCal is true, and getUpdatePuchAmtParam then builds exactly 16 values in
     * this order.
     */
    private static final String RE_UPD_PUCH_AMT_SQL = "UPDATE T_ICT_ACCTPUCHAMT SET "
            + "FPBEGINFOR = ?, FPBEGINLOCAL = ?, FPDEBITFOR = ?" + ", FPDEBITLOCAL = ?,FPCREDITFOR = ?"
            + ",FPCREDITLOCAL = ?" + ",FPYEARDEBITFOR = ?, FPYEARDEBITLOCAL = ?"
            + ", FPYEARCREDITFOR = ? " + ", FPYEARCREDITLOCAL = ? " + ",FPENDFOR = ? , FPENDLOCAL = ?"
            + ", FCURNDEBITFOR = ?" + ", FCURNDEBITLOCAL = ?" + ", FCURNCREDITFOR = ?"
            + ", FCURNCREDITLOCAL = ?" + " WHERE FID = ?;";
    /**
     * Adds 14 deltas to the existing columns instead of overwriting them, so its parameters must
     * be changes, not totals; the begin columns are not touched. Matches the 14-entry list
     * getUpdatePuchAmtParam builds when reCal is false.
     */
    private static final String UPD_PUCH_AMT_SQL =
            "UPDATE T_ICT_ACCTPUCHAMT SET " + "FPDEBITFOR = FPDEBITFOR + ?"
                    + ", FPDEBITLOCAL = FPDEBITLOCAL + ?" + ", FPCREDITFOR = FPCREDITFOR + ?"
                    + ", FPCREDITLOCAL = FPCREDITLOCAL + ?" + ", FPYEARDEBITFOR = FPYEARDEBITFOR + ?"
                    + ", FPYEARDEBITLOCAL = FPYEARDEBITLOCAL + ?" + ", FPYEARCREDITFOR = FPYEARCREDITFOR + ?"
                    + ", FPYEARCREDITLOCAL = FPYEARCREDITLOCAL + ?" + ", FPENDFOR=FPENDFOR + ?"
                    + ", FPENDLOCAL=FPENDLOCAL + ?" + ", FCURNDEBITFOR = FCURNDEBITFOR + ?"
                    + ", FCURNDEBITLOCAL = FCURNDEBITLOCAL + ?" + ", FCURNCREDITFOR = FCURNCREDITFOR + ?"
                    + ", FCURNCREDITLOCAL = FCURNCREDITLOCAL + ?" + " WHERE FID = ?;";

    /**
     * Shifts a later row in the same year: begin, current-period, year-to-date and end columns all
     * take deltas. Its 13 placeholders match the arrays that dealNext and recalDealNext pass to
     * addUpdateCurrYAmtParam.
     */
    private static final String UPD_CURR_Y_PUCH_SQL =
            "UPDATE T_ICT_ACCTPUCHAMT SET " + "FPBEGINFOR = FPBEGINFOR+?,FPBEGINLOCAL = FPBEGINLOCAL+?"
                    + ",FCURNDEBITFOR = FCURNDEBITFOR + ?" + ", FCURNDEBITLOCAL = FCURNDEBITLOCAL + ?"
                    + ", FCURNCREDITFOR = FCURNCREDITFOR + ?" + ", FCURNCREDITLOCAL = FCURNCREDITLOCAL + ?"
                    + ",FPYEARDEBITFOR = FPYEARDEBITFOR+?,FPYEARDEBITLOCAL = FPYEARDEBITLOCAL+?"
                    + ",FPYEARCREDITFOR = FPYEARCREDITFOR+?" + ",FPYEARCREDITLOCAL = FPYEARCREDITLOCAL+?"
                    + ",FPENDFOR = FPENDFOR+?" + ",FPENDLOCAL = FPENDLOCAL+?" + " WHERE FID = ?;";
    /**
     * Like UPD_CURR_Y_PUCH_SQL without the year-to-date columns. A row in another year keeps its
     * own year totals while begin, current-period and end shift. The 9 placeholders match the
     * arrays passed to addUpdateLaterYAmtParam.
     */
    private static final String UPD_LATER_Y_PUCH_SQL =
            "UPDATE T_ICT_ACCTPUCHAMT SET " + " FPBEGINFOR = FPBEGINFOR+?,FPBEGINLOCAL = FPBEGINLOCAL+?"
                    + ",FCURNDEBITFOR = FCURNDEBITFOR + ?" + ", FCURNDEBITLOCAL = FCURNDEBITLOCAL + ?"
                    + ", FCURNCREDITFOR = FCURNCREDITFOR + ?" + ", FCURNCREDITLOCAL = FCURNCREDITLOCAL + ?"
                    + ",FPENDFOR = FPENDFOR+?" + ",FPENDLOCAL = FPENDLOCAL+?" + " WHERE FID = ?;";

    public AcctCalculatorPullAmt(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected String getLogTable() {
        return "t_ict_acctpuchamt_log";
    }

    @Override
    protected String getLogSql() {
        return LOG_SQL;
    }

    @Override
    protected String getUpdateLogCaledSql() {
        // In a Java format string %S inserts its argument upper-cased. The statement ends at FID,
        // so the id condition has to be appended before it can run.
        return " UPDATE %S SET FPULLAMTCALED='1' WHERE FID ";
    }

    @Override
    protected AcctPuchAmtKey getPk(Row rs) {
        // Builds the key from the row's six id columns, in the same order as getKeyFields lists
        // them.
        return new AcctPuchAmtKey(rs.getLong("fschemeid"),
                rs.getLong("faccounttableid"), rs.getLong("faccountid"),
                rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"),
                rs.getLong("foporgid"));
    }

    @Override
    protected AcctPuchAmtLog getLogData(boolean reCal, Row rs) {
        AcctPuchAmtLog log = new AcctPuchAmtLog();
        log.setOriPeriodId(rs.getLong("foriperiodid"));
        log.setPeriodId(rs.getLong("fperiodid"));
        // In recalculation mode the row is a relation record. FDC '1' puts FAMT/FAMTLOC on the
        // debit side, and any other value, null included, puts them on the credit side. The
        // opposite side is not set here.
        if (reCal) {
            BigDecimal amt = rs.getBigDecimal("famt");
            BigDecimal amtloc = rs.getBigDecimal("famtloc");
            if ("1".equals(rs.getString("fdc"))) {
                log.setDebitFor(amt);
                log.setDebitLocal(amtloc);
            } else {
                log.setCreditFor(amt);
                log.setCreditLocal(amtloc);
            }
        } else {
            // Otherwise the row is a log entry that already carries both debit and credit amounts.
            log.setDebitFor(rs.getBigDecimal("fdebitfor"));
            log.setDebitLocal(rs.getBigDecimal("fdebitlocal"));
            log.setCreditFor(rs.getBigDecimal("fcreditfor"));
            log.setCreditLocal(rs.getBigDecimal("fcreditlocal"));
        }
        return log;
    }

    @Override
    protected String getBillSql() {
        return BILL_SQL;
    }

    @Override
    protected String getTab() {
        return "t_ict_acctpuchamt";
    }

    @Override
    protected String[] getKeyFields() {
        // The six key columns, matching the order of the getPk constructor arguments.
        return new String[]{"fschemeid", "faccounttableid", "faccountid", "fcurrencyid", "fassgrpid",
                "foporgid",};
    }

    @Override
    protected String getPullAmtSelectFields(boolean reCal) {
        // Every amount column that getPuchData reads by name, 32 in all; the reCal flag does not
        // change the list.
        return "FPBEGINFOR,FPBEGINLOCAL,FPENDFOR,FPENDLOCAL"
                + ",FPYEARDEBITFOR,FPYEARDEBITLOCAL"
                + ",FPYEARCREDITFOR,FPYEARCREDITLOCAL,FPDEBITFOR,FPDEBITLOCAL"
                + ",FPCREDITFOR,FPCREDITLOCAL,FCDEBITFOR,FCDEBITLOCAL"
                + ",FCCREDITFOR,FCCREDITLOCAL,FCURCDEBITFOR,FCURCDEBITLOCAL"
                + ",FCURCCREDITFOR,FCURCCREDITLOCAL,FCURNDEBITFOR"
                + ",FCURNDEBITLOCAL" + ",FCURNCREDITFOR,FCURNCREDITLOCAL"
                + ",FCBEGINFOR, FCBEGINLOCAL, FCYEARDEBITFOR, FCYEARDEBITLOCAL"
                + ", FCYEARCREDITFOR, FCYEARCREDITLOCAL, FCENDFOR, FCENDLOCAL";
    }

    @Override
    protected String getCheckAmtSelectFields(boolean reCal) {
        // Only the eight check begin, end and year-to-date columns; the reCal flag is ignored.
        return "FCBEGINFOR,FCBEGINLOCAL,FCENDFOR,FCENDLOCAL"
                + ",FCYEARDEBITFOR,FCYEARDEBITLOCAL" + ",FCYEARCREDITFOR,FCYEARCREDITLOCAL";
    }

    @Override
    protected AcctPuchNoCheckData getPuchData(Row rs, boolean reCal) {
        // Maps a puch row into the data object. The row must carry fid, the period, org and
        // account columns and all 32 amount columns from getPullAmtSelectFields, because each one
        // is read by name.
        AcctPuchNoCheckData data = new AcctPuchNoCheckData(rs.getLong("fid"));
        data.setPeriodId(rs.getLong("fperiodid"));
        data.setEndPeriodId(rs.getLong("fendperiodid"));
        data.setAccountTableId(rs.getLong("faccounttableid"));
        data.setAccountId(rs.getLong("faccountid"));
        data.setOrgId(rs.getLong("forgid"));
        data.setOpOrgId(rs.getLong("foporgid"));
        data.setBookTypeId(rs.getLong("fbooktypeid"));
        data.setPullBeginFor(rs.getBigDecimal("FPBEGINFOR"));
        data.setPullBeginLocal(rs.getBigDecimal("FPBEGINLOCAL"));
        data.setPullYearDebitFor(rs.getBigDecimal("FPYEARDEBITFOR"));
        data.setPullYearCreditFor(rs.getBigDecimal("FPYEARCREDITFOR"));
        data.setPullYearDebitLocal(rs.getBigDecimal("FPYEARDEBITLOCAL"));
        data.setPullYearCreditLocal(rs.getBigDecimal("FPYEARCREDITLOCAL"));
        data.setPullEndFor(rs.getBigDecimal("FPENDFOR"));
        data.setPullEndLocal(rs.getBigDecimal("FPENDLOCAL"));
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
        data.setCheckBeginFor(rs.getBigDecimal("FCBEGINFOR"));
        data.setCheckBeginLocal(rs.getBigDecimal("FCBEGINLOCAL"));
        data.setCheckYearDebitFor(rs.getBigDecimal("FCYEARDEBITFOR"));
        data.setCheckYearDebitLocal(rs.getBigDecimal("FCYEARDEBITLOCAL"));
        data.setCheckYearCreditFor(rs.getBigDecimal("FCYEARCREDITFOR"));
        data.setCheckYearCreditLocal(rs.getBigDecimal("FCYEARCREDITLOCAL"));
        data.setCheckEndFor(rs.getBigDecimal("FCENDFOR"));
        data.setCheckEndLocal(rs.getBigDecimal("FCENDLOCAL"));
        data.setCurnDebitfor(rs.getBigDecimal("FCURNDEBITFOR"));
        data.setCurnDebitlocal(rs.getBigDecimal("FCURNDEBITLOCAL"));
        data.setCurnCreditfor(rs.getBigDecimal("FCURNCREDITFOR"));
        data.setCurnCreditlocal(rs.getBigDecimal("FCURNCREDITLOCAL"));
        return data;
    }

    @Override
    protected List<BigDecimal> getNewPuchAmtParam(AcctPuchAmtKey pk, long periodId,
            AcctPuchAmtLog logData, AcctPuchNoCheckData prePuchAmt, boolean reCal) {
        // Builds the 24 amount values for a new row at periodId, in INSERT_PUCH_SQL column order.
        // Begin is the previous row's pull end, or zero when there is no previous row.
        List<BigDecimal> param = new ArrayList<>(18);
        param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getPullEndFor());
        param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getPullEndLocal());

        // Period debit and credit are the log's amounts as they stand.
        param.add(logData.getDebitFor());
        param.add(logData.getDebitLocal());
        param.add(logData.getCreditFor());
        param.add(logData.getCreditLocal());

        // Period ids that give the same quotient when divided by PeriodUtil.YEAR_PERIOD_L count as
        // one year. In that case year-to-date continues from the previous row's totals plus this
        // log. Otherwise, including when there is no previous row, it restarts from this log's
        // amounts alone.
        if (prePuchAmt != null && (periodId / PeriodUtil.YEAR_PERIOD_L) == (prePuchAmt
                .getPeriodId() / PeriodUtil.YEAR_PERIOD_L)) {
            param.add(prePuchAmt.getPullYearDebitFor().add(logData.getDebitFor()));
            param.add(prePuchAmt.getPullYearDebitLocal().add(logData.getDebitLocal()));

            param.add(prePuchAmt.getPullYearCreditFor().add(logData.getCreditFor()));
            param.add(prePuchAmt.getPullYearCreditLocal().add(logData.getCreditLocal()));
        } else {
            param.add(logData.getDebitFor());
            param.add(logData.getDebitLocal());
            param.add(logData.getCreditFor());
            param.add(logData.getCreditLocal());
        }
        BigDecimal endfor = BigDecimal.ZERO;
        BigDecimal endlocal = BigDecimal.ZERO;
        // begin + debit - credit
        if (prePuchAmt != null) {
            endfor = prePuchAmt.getPullEndFor();
            endlocal = prePuchAmt.getPullEndLocal();
        }
        // End is the previous pull end plus debit minus credit. For example, a previous end of 100
        // with log debit 30 and credit 10 gives begin 100 and end 120.
        param.add(endfor.add(logData.getDebitFor()).subtract(logData.getCreditFor()));
        param.add(endlocal.add(logData.getDebitLocal()).subtract(logData.getCreditLocal()));
        // curdebit curcredit
        if (reCal) {

            // In recalculation mode the current-period amounts come from the log's own curn
            // fields.
            param.add(logData.getCurnDebitFor());
            param.add(logData.getCurnDebitLocal());
            param.add(logData.getCurnCreditFor());
            param.add(logData.getCurnCreditLocal());
        } else {
            // Otherwise the log's movement counts as current-period only when its period equals
            // periodId; a log for any other period contributes zeros.
            if (logData.getPeriodId() == periodId) {
                param.add(logData.getDebitFor());
                param.add(logData.getDebitLocal());
                param.add(logData.getCreditFor());
                param.add(logData.getCreditLocal());
            } else {
                param.add(BigDecimal.ZERO);
                param.add(BigDecimal.ZERO);
                param.add(BigDecimal.ZERO);
                param.add(BigDecimal.ZERO);
            }
        }

        // check
        param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getCheckEndFor());
        param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getCheckEndLocal());
        // The log adds no check movement. Check year-to-date is carried over from the previous row
        // only within the same year, and is zero otherwise.
        if (prePuchAmt != null && (periodId / PeriodUtil.YEAR_PERIOD_L) == (prePuchAmt
                .getPeriodId() / PeriodUtil.YEAR_PERIOD_L)) {
            param.add(prePuchAmt.getCheckYearDebitFor());
            param.add(prePuchAmt.getCheckYearDebitLocal());
            param.add(prePuchAmt.getCheckYearCreditFor());
            param.add(prePuchAmt.getCheckYearCreditLocal());
        } else {
            param.add(BigDecimal.ZERO);
            param.add(BigDecimal.ZERO);
            param.add(BigDecimal.ZERO);
            param.add(BigDecimal.ZERO);
        }
        // Check end equals check begin, since both copy the previous row's check end.
        param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getCheckEndFor());
        param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getCheckEndLocal());
        return param;
    }

    @Override
    protected String getInsertPuchSql() {
        return INSERT_PUCH_SQL;
    }

    @Override
    protected String getUpdAmtSql(boolean reCal) {
        // reCal selects the overwrite statement and otherwise the additive one.
        // getUpdatePuchAmtParam changes its list length, 16 or 14, to match.
        return reCal ? RE_UPD_PUCH_AMT_SQL : UPD_PUCH_AMT_SQL;
    }

    @Override
    protected List<BigDecimal> getUpdatePuchAmtParam(long periodId, AcctPuchAmtLog logData,
            AcctPuchNoCheckData puchData, AcctPuchNoCheckData prePuchData, boolean reCal) {
        // Builds the SET values for an existing row: 16 absolute values when reCal is true, 14
        // deltas otherwise. The trailing FID placeholder is not filled here.
        List<BigDecimal> param = new ArrayList<>(18);
        // Begin appears only in the reCal statement. It is the previous row's pull end, or this
        // row's stored begin when there is no previous row.
        if (reCal) {
            param.add(prePuchData == null ? puchData.getPullBeginFor() : prePuchData.getPullEndFor());
            param.add(
                    prePuchData == null ? puchData.getPullBeginLocal() : prePuchData.getPullEndLocal());
        }
        // A null log means no movement: every amount below becomes zero. In reCal mode the end is
        // still recomputed from begin.
        BigDecimal debitFor = logData == null ? BigDecimal.ZERO : logData.getDebitFor();
        BigDecimal debitLocal = logData == null ? BigDecimal.ZERO : logData.getDebitLocal();
        BigDecimal creditFor = logData == null ? BigDecimal.ZERO : logData.getCreditFor();
        BigDecimal creditLocal = logData == null ? BigDecimal.ZERO : logData.getCreditLocal();
        BigDecimal curnDebitFor = logData == null ? BigDecimal.ZERO : logData.getCurnDebitFor();
        BigDecimal curnDebitLocal = logData == null ? BigDecimal.ZERO : logData.getCurnDebitLocal();
        BigDecimal curnCreditFor = logData == null ? BigDecimal.ZERO : logData.getCurnCreditFor();
        BigDecimal curnCreditLocal = logData == null ? BigDecimal.ZERO : logData.getCurnCreditLocal();

        // pullDebit pullCredit
        param.add(debitFor);
        param.add(debitLocal);
        param.add(creditFor);
        param.add(creditLocal);
        // pullYearDebit pullYearCredit
        if (reCal && (prePuchData == null || (periodId / PeriodUtil.YEAR_PERIOD_L) == (prePuchData
                .getPeriodId() / PeriodUtil.YEAR_PERIOD_L))) {
            if (prePuchData == null) {
                param.add(debitFor);
                param.add(debitLocal);
                param.add(creditFor);
                param.add(creditLocal);
            } else {
                param.add(prePuchData.getPullYearDebitFor().add(debitFor));
                param.add(prePuchData.getPullYearDebitLocal().add(debitLocal));
                param.add(prePuchData.getPullYearCreditFor().add(creditFor));
                param.add(prePuchData.getPullYearCreditLocal().add(creditLocal));
            }
        } else {
            param.add(debitFor);
            param.add(debitLocal);
            param.add(creditFor);
            param.add(creditLocal);
        }
        // In reCal mode the end is absolute: the begin already placed at indexes 0 and 1, plus
        // debit, minus credit. Begin 100, debit 30, credit 10 writes 120. Only this mode puts
        // begin at those indexes. Additive mode sends just the net change, here 20.
        if (reCal) {
            param.add(param.get(0).add(debitFor).subtract(creditFor));
            param.add(param.get(1).add(debitLocal.subtract(creditLocal)));
        } else {
            param.add(debitFor.subtract(creditFor));
            param.add(debitLocal.subtract(creditLocal));
        }

        // curdebit curcredit
        if (reCal) {
            // reCal writes the log's curn amounts as the current-period values.
            param.add(curnDebitFor);
            param.add(curnDebitLocal);
            param.add(curnCreditFor);
            param.add(curnCreditLocal);
        } else {
            // Additive mode adds the log's movement to current-period only when the log's period
            // equals this row's period. A null log, or a log for another period, adds zero.
            if (logData != null && logData.getPeriodId() == puchData.getPeriodId()) {
                param.add(debitFor);
                param.add(debitLocal);
                param.add(creditFor);
                param.add(creditLocal);
            } else {
                param.add(BigDecimal.ZERO);
                param.add(BigDecimal.ZERO);
                param.add(BigDecimal.ZERO);
                param.add(BigDecimal.ZERO);
            }
        }
        return param;
    }

    @Override
    protected boolean equals(AcctPuchNoCheckData puchData, BigDecimal[] amount) {
        // Always returns false, whatever the row and amounts.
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

    @Override
    protected void dealNext(long periodId, AcctPuchAmtLog logData,
            Iterator<AcctPuchNoCheckData> puchIt, AbstractCalculatorPuchAmt
                    <AcctPuchNoCheckData, AcctPuchAmtLog, AcctPuchAmtKey>.Params params,
            AcctPuchNoCheckData prePuch) {
        // Passes one log's net movement (debit minus credit) on to every following row from
        // puchIt. For example, debit 50 and credit 20 shift each row's begin and end by 30.
        BigDecimal difffor = logData.getDebitFor().subtract(logData.getCreditFor());
        BigDecimal difflocal = logData.getDebitLocal().subtract(logData.getCreditLocal());
        while (puchIt.hasNext()) {
            AcctPuchNoCheckData pullAmt = puchIt.next();
            long puchId = pullAmt.getId();
            List<Object> param = new ArrayList<>(6);
            param.add(difffor);
            param.add(difflocal);
            // Current-period columns grow by the log's amounts only for the row whose period
            // equals the log's period; other rows add zero.
            if (logData.getPeriodId() == pullAmt.getPeriodId()) {
                param.add(logData.getDebitFor());
                param.add(logData.getDebitLocal());

                param.add(logData.getCreditFor());
                param.add(logData.getCreditLocal());
            } else {
                param.add(BigDecimal.ZERO);
                param.add(BigDecimal.ZERO);
                param.add(BigDecimal.ZERO);
                param.add(BigDecimal.ZERO);
            }
            // Rows in the same year as periodId also take the movement into year-to-date and use
            // the 13-placeholder statement. Rows in another year skip year-to-date and use the
            // 9-placeholder one. The puch id goes last to fill WHERE FID.
            if (periodId / PeriodUtil.YEAR_PERIOD_L == pullAmt.getPeriodId()
                    / PeriodUtil.YEAR_PERIOD_L) {
                param.add(logData.getDebitFor());
                param.add(logData.getDebitLocal());

                param.add(logData.getCreditFor());
                param.add(logData.getCreditLocal());
                param.add(difffor);
                param.add(difflocal);
                param.add(puchId);
                params.addUpdateCurrYAmtParam(param.toArray());
            } else {
                param.add(difffor);
                param.add(difflocal);
                param.add(puchId);
                params.addUpdateLaterYAmtParam(param.toArray());
            }
            // The result of dealInvalidPeriod becomes the prePuch for the next row, so rows are
            // handled strictly in iterator order.
            prePuch = dealInvalidPeriod(pullAmt, prePuch, logData, params, false);
        }
    }

    @Override
    protected void recalDealNext(long periodId, AcctPuchAmtLog logData,
            Iterator<AcctPuchNoCheckData> balIt, AbstractCalculatorPuchAmt
                    <AcctPuchNoCheckData, AcctPuchAmtLog, AcctPuchAmtKey>.Params params,
            AcctPuchNoCheckData prePuchData) {
        // The shift is the gap between the recalculated log amounts and what prePuchData now
        // stores, so prePuchData must not be null. Stored debit 40 and credit 0, recalculated as
        // debit 50 and credit 5, give a debit diff of 10, a credit diff of 5 and a net of 5.
        BigDecimal diffDebitfor = logData.getDebitFor().subtract(prePuchData.getPullDebitFor());
        BigDecimal diffDebitlocal = logData.getDebitLocal().subtract(prePuchData.getPullDebitLocal());
        BigDecimal diffCreditfor = logData.getCreditFor().subtract(prePuchData.getPullCreditFor());
        BigDecimal diffCreditlocal = logData.getCreditLocal().subtract(prePuchData.getPullCreditLocal());

        BigDecimal difffor = diffDebitfor.subtract(diffCreditfor);
        BigDecimal difflocal = diffDebitlocal.subtract(diffCreditlocal);
        while (balIt.hasNext()) {
            AcctPullAmtData bal = balIt.next();
            long balId = bal.getId();
            List<Object> param = new ArrayList<>();
            param.add(difffor);
            param.add(difflocal);
            // Current-period deltas are always zero here; only begin, end and, within the same
            // year, year-to-date move.
            param.add(BigDecimal.ZERO);
            param.add(BigDecimal.ZERO);
            param.add(BigDecimal.ZERO);
            param.add(BigDecimal.ZERO);
            // Same split as in dealNext: same-year rows also take the debit and credit differences
            // into year-to-date.
            if (periodId / PeriodUtil.YEAR_PERIOD_L == bal.getPeriodId() / PeriodUtil.YEAR_PERIOD_L) {
                param.add(diffDebitfor);
                param.add(diffDebitlocal);
                param.add(diffCreditfor);
                param.add(diffCreditlocal);
                param.add(difffor);
                param.add(difflocal);
                param.add(balId);
                params.addUpdateCurrYAmtParam(param.toArray());
            } else {
                param.add(difffor);
                param.add(difflocal);
                param.add(balId);
                params.addUpdateLaterYAmtParam(param.toArray());
            }
        }
    }

    @Override
    protected boolean isPuchZero(AcctPuchNoCheckData puchData, AcctPuchAmtLog logData, boolean reCal) {
        // Reports whether every tracked amount of the row would be zero after this log. compareTo
        // ignores scale, so 0 and 0.00 both count as zero. Each amount read here must be non-null,
        // since add or compareTo is called on it.
        boolean isZero = false;
        // In reCal mode the log's debit, credit and curn amounts are tested in place of the row's
        // stored pull and current-period amounts, while the check and curc amounts still come from
        // the row.
        if (reCal) {
            isZero = logData.getCreditFor().compareTo(BigDecimal.ZERO) == 0
                    && logData.getCreditLocal().compareTo(BigDecimal.ZERO) == 0
                    && logData.getDebitFor().compareTo(BigDecimal.ZERO) == 0
                    && logData.getDebitLocal().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCheckCreditFor().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCheckCreditLocal().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCheckDebitFor().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCheckDebitLocal().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCurcCreditFor().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCurcCreditLocal().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCurcDebitFor().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCurcDebitLocal().compareTo(BigDecimal.ZERO) == 0
                    && logData.getCurnCreditFor().compareTo(BigDecimal.ZERO) == 0
                    && logData.getCurnCreditLocal().compareTo(BigDecimal.ZERO) == 0
                    && logData.getCurnDebitFor().compareTo(BigDecimal.ZERO) == 0
                    && logData.getCurnDebitLocal().compareTo(BigDecimal.ZERO) == 0;
        } else {
            //pull
            BigDecimal pullCreditFor = BigDecimal.ZERO;
            BigDecimal pullCreditLocal = BigDecimal.ZERO;
            BigDecimal pullDebitFor = BigDecimal.ZERO;
            BigDecimal pullDebitLocal = BigDecimal.ZERO;
            // curn
            BigDecimal curnCreditFor = BigDecimal.ZERO;
            BigDecimal curnCreditLocal = BigDecimal.ZERO;
            BigDecimal curnDebitFor = BigDecimal.ZERO;
            BigDecimal curnDebitLocal = BigDecimal.ZERO;
            // Additive mode tests the stored values plus what the log would add. Current-period
            // amounts count when the log's period equals the row's period, and pull debit and
            // credit count when the log's original period does. For example, a stored pull debit
            // of 20 and a log debit of -20 for that period give zero.
            if (logData.getPeriodId() == puchData.getPeriodId()) {
                curnCreditFor = logData.getCreditFor();
                curnCreditLocal = logData.getCreditLocal();
                curnDebitFor = logData.getDebitFor();
                curnDebitLocal = logData.getDebitLocal();
            }
            if (logData.getOriPeriodId() == puchData.getPeriodId()) {
                pullCreditFor = logData.getCreditFor();
                pullCreditLocal = logData.getCreditLocal();
                pullDebitFor = logData.getDebitFor();
                pullDebitLocal = logData.getDebitLocal();
            }
            isZero = puchData.getPullCreditFor().add(pullCreditFor).compareTo(BigDecimal.ZERO) == 0
                    && puchData.getPullCreditLocal().add(pullCreditLocal).compareTo(BigDecimal.ZERO) == 0
                    && puchData.getPullDebitFor().add(pullDebitFor).compareTo(BigDecimal.ZERO) == 0
                    && puchData.getPullDebitLocal().add(pullDebitLocal).compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCheckCreditFor().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCheckCreditLocal().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCheckDebitFor().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCheckDebitLocal().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCurcCreditFor().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCurcCreditLocal().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCurcDebitFor().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCurcDebitLocal().compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCurnCreditfor().add(curnCreditFor).compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCurnCreditlocal().add(curnCreditLocal).compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCurnDebitfor().add(curnDebitFor).compareTo(BigDecimal.ZERO) == 0
                    && puchData.getCurnDebitlocal().add(curnDebitLocal).compareTo(BigDecimal.ZERO) == 0;
        }
        return isZero;
    }

    @Override
    protected String getRecordSql() {
        return RECORD_SQL;
    }

    @Override
    protected AcctPuchAmtLog getNoCheckData(Row rs) {
        // Builds a log from a relation record using its balance amounts (FAMTBAL/FAMTBALLOC). They
        // become current-period debit when FDC is '1' and current-period credit otherwise; the
        // pull debit and credit sides are not set.
        AcctPuchAmtLog log = new AcctPuchAmtLog();
        log.setOriPeriodId(rs.getLong("foriperiodid"));
        log.setPeriodId(rs.getLong("fperiodid"));
        BigDecimal balamt = rs.getBigDecimal("famtbal");
        BigDecimal balamtloc = rs.getBigDecimal("famtballoc");
        if ("1".equals(rs.getString("fdc"))) {
            log.setCurnDebitFor(balamt);
            log.setCurnDebitLocal(balamtloc);
        } else {
            log.setCurnCreditFor(balamt);
            log.setCurnCreditLocal(balamtloc);
        }
        return log;
    }

    @Override
    protected String getPeriodField() {
        // The original period, the column BILL_SQL filters on and LOG_SQL orders by first.
        return "foriperiodid";
    }

    @Override
    protected String[] getOrderBy() {
        // Five of the six key columns; faccounttableid is not among them.
        return new String[]{"faccountid", "fcurrencyid", "fassgrpid", "foporgid", "fschemeid"};
    }
}
