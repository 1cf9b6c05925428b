/*
 * Turns cash-flow verification log entries, or rebuilt verification entries, into stored pulled
 * and verified totals per scheme, cash-flow item, currency, assist group and counter-party org. It
 * reads amounts into CfPuchAmtLog objects and existing total rows into CfPuchNoCheckData. It then
 * builds parameter lists whose order must match the placeholders of its SQL. The operation type
 * set at construction decides how a cancelled verification is booked. With reCal set, UPDATE
 * statements overwrite totals; without it, they add the new amounts to the stored totals.
 */
package kd.fi.ict.pullcheck.cf;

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
 * @description 执行核销后，计算已拉取、已核销、当期初、当期发生数、当期末、未核数
 */
public class CfCalculatorCheckAmt<D extends Data, L extends Log, K extends Key> extends AbstractCalculatorPuchAmt<CfPuchNoCheckData, CfPuchAmtLog, CfPuchAmtKey> {

    /**
     * Picks only log rows not yet applied (FCHECKAMTCALED = '0') for one org and book type,
     * limited to the three verify operations. FCURPERIODID comes from the joined relation record.
     * Rows are sorted by period first so totals build up in period order.
     */
    private static final String LOG_SQL = "SELECT L.FID, L.FSCHEMEID, L.FORGID, L.FBOOKTYPEID, L.FORIPERIODID, L.FPERIODID," +
            "R.FPERIODID FCURPERIODID, L.FCURRENCYID, L.FASSGRPID, L.FOPERATION, L.FRELRECORDID, L.FCHECKAMTCALED, L.FOPORGID, L.FCREATETIME, L.FCFITEMID," +
            " L.FAMOUNT FROM T_ICT_CFPUCHAMT_LOG L INNER JOIN T_ICT_RELCFRECORD R ON R.FID = L.FRELRECORDID WHERE L.FORGID = ? AND L.FBOOKTYPEID = ? " +
            "AND FCHECKAMTCALED = '0' AND FOPERATION IN ('MANUALCHECK','AUTOCHECK','CANCELCHECK') ORDER BY FPERIODID,FCFITEMID,FCURRENCYID,FASSGRPID;";

    /**
     * Source for a rebuild: verification entries of one org and one period. FAMTVERIFY is the
     * amount and the cash-flow item's master id stands in for FCFITEMID, so the key matches the
     * log rows.
     */
    private static final String BILL_SQL = "SELECT E.FORGID,E.FOPPORGID FOPORGID,E.FASSGRPID,E.FDC,E.FAMTVERIFY,I.FMASTERID FCFITEMID," +
            "R.FVERIFYSCHEMEID FSCHEMEID,E.FCURRENCYID,R.FPERIODID FPERIODID,T.FORIPERIODID,T.FPERIODID FCURPERIODID,E.FRELRECORDID,E.FENTRYID " +
            "FROM T_ICT_CF_CROSS_ENTRY E INNER JOIN T_ICT_CF_CROSS_RECORD R ON E.FID = R.FID INNER JOIN T_GL_CASHFLOWITEM I ON " +
            "E.FCASHFLOWITEMID = I.FID INNER JOIN T_ICT_RELCFRECORD T ON T.FID = E.FRELRECORDID WHERE " +
            "E.FORGID = ? AND R.FPERIODID = ?;";

    // 插入拉取、核销记录
    private static final String INSERT_PUCH_SQL = "INSERT INTO T_ICT_CFPUCHAMT (FID,FORGID,FBOOKTYPEID,FPERIODID,FENDPERIODID," +
            "FSCHEMEID,FCFITEMID,FCURRENCYID,FASSGRPID,FOPORGID,FPYEARAMOUNT,FCAMOUNT,FCYEARAMOUNT,FCURAMOUNT,FCURNAMOUNT,FNOCHECKAMOUNT) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

    // 更新拉取、核销记录
    private static final String RE_UPD_PUCH_AMT_SQL = "UPDATE T_ICT_CFPUCHAMT SET FCAMOUNT = ?, FCYEARAMOUNT = ? , FCURAMOUNT = ? WHERE FID = ? ";

    // 更新拉取、核销记录
    private static final String UPD_PUCH_AMT_SQL = "UPDATE T_ICT_CFPUCHAMT SET " +
            " FCAMOUNT = FCAMOUNT + ?, FCYEARAMOUNT = FCYEARAMOUNT + ? , FCURAMOUNT = FCURAMOUNT + ? , FCURNAMOUNT = FCURNAMOUNT - ? , FNOCHECKAMOUNT = FNOCHECKAMOUNT - ? WHERE FID = ? ";

    // 更新本年核销累计数
    private static final String UPD_CURR_Y_PUCH_SQL = "UPDATE T_ICT_CFPUCHAMT SET FCYEARAMOUNT = FCYEARAMOUNT + ? WHERE FID = ?;";

    // 更新未核数
    private static final String UPD_PUCH_NoCheckAMT_ADD_SQL = "UPDATE T_ICT_CFPUCHAMT SET FNOCHECKAMOUNT = FNOCHECKAMOUNT - ? WHERE FID = ? ;";

    /**
     * The operation type is kept by the base class; getOperationType() later tells CANCELCHECK
     * apart from the other operations.
     */
    public CfCalculatorCheckAmt(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected String getLogTable() {
        return "t_ict_cfpuchamt_log";
    }

    @Override
    protected String getUpdateLogCaledSql() {
        // %S is filled with a table name; the statement stops at WHERE FID, so an id condition has
        // to follow before it can run.
        return " UPDATE %S SET FCHECKAMTCALED='1' WHERE FID ";
    }

    @Override
    protected String getLogSql() {
        return LOG_SQL;
    }

    @Override
    protected CfPuchAmtKey getPk(Row rs) {
        // Key parts come in the same order as getKeyFields().
        return new CfPuchAmtKey(rs.getLong("fschemeid"), rs.getLong("fcfitemid"), rs.getLong("fcurrencyid"),
                rs.getLong("fassgrpid"), rs.getLong("foporgid"));
    }

    @Override
    protected CfPuchAmtLog getLogData(boolean reCal, Row rs) {
        CfPuchAmtLog log = new CfPuchAmtLog();
        long oriperiod = rs.getLong("foriperiodid");
        long period = rs.getLong("fperiodid");
        log.setOriPeriodId(oriperiod);
        log.setPeriodId(period);
        log.setCurPeriodId(rs.getLong("fcurperiodid"));
        BigDecimal amt = BigDecimal.ZERO;
        if (reCal) {
            amt = rs.getBigDecimal("famtverify");
        } else {
            amt = rs.getBigDecimal("famount");
        }

        log.setAmount(amt);
        // 原期间与当前期间一致时记录当期数
        if (oriperiod == period) {
            log.setCurcAmt(amt);
        }

        return log;
    }

    @Override
    protected String getBillSql() {
        return BILL_SQL;
    }

    @Override
    protected String getTab() {
        return "t_ict_cfpuchamt";
    }

    @Override
    protected String[] getKeyFields() {
        return new String[]{"fschemeid", "fcfitemid", "fcurrencyid", "fassgrpid", "foporgid"};
    }

    @Override
    protected String getPullAmtSelectFields(boolean reCal) {
        // The same pulled columns are read whether or not reCal is set.
        return "fpamount,fpyearamount,fcuramount,fcurnamount,fnocheckamount";
    }

    @Override
    protected String getCheckAmtSelectFields(boolean reCal) {
        return "fcamount,fcyearamount";
    }

    @Override
    protected CfPuchNoCheckData getPuchData(Row rs, boolean reCal) {
        CfPuchNoCheckData data = new CfPuchNoCheckData(rs.getLong("fid"));
        data.setPeriodId(rs.getLong("fperiodid"));
        data.setEndPeriodId(rs.getLong("fendperiodid"));
        data.setCfitemId(rs.getLong("fcfitemid"));
        data.setOrgId(rs.getLong("forgid"));
        data.setOpOrgId(rs.getLong("foporgid"));
        data.setBookTypeId(rs.getLong("fbooktypeid"));

        data.setPullYearAmount(rs.getBigDecimal("fpyearamount"));
        data.setCheckAmount(rs.getBigDecimal("fcamount"));
        data.setCheckYearAmount(rs.getBigDecimal("fcyearamount"));
        data.setPullAmount(rs.getBigDecimal("fpamount"));
        data.setCheckAmount(rs.getBigDecimal("fcamount"));
        data.setCurAmount(rs.getBigDecimal("fcuramount"));
        data.setCurnAmount(rs.getBigDecimal("fcurnamount"));
        data.setNoCheckAmt(rs.getBigDecimal("fnocheckamount"));

        return data;
    }

    @Override
    protected List<BigDecimal> getNewPuchAmtParam(CfPuchAmtKey pk, long periodId, CfPuchAmtLog logData, CfPuchNoCheckData prePuchAmt, boolean reCal) {
        List<BigDecimal> param = new ArrayList<>(18);
        // 若前一期间为空，则设置为0
        param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getPullYearAmount());

        param.add(logData.getAmount());
        // 与前一期间同年时累加前一期间的本年核销数，否则只取本次核销数
        if (prePuchAmt != null && periodId / PeriodUtil.YEAR_PERIOD_L.longValue() == (prePuchAmt.getPeriodId() / PeriodUtil.YEAR_PERIOD_L.longValue())) {
            param.add(prePuchAmt.getCheckYearAmount().add(logData.getAmount()));
        } else {
            param.add(logData.getAmount());
        }
        // 当期初
        param.add(logData.getCurcAmt());

        // 当期末数
        param.add(BigDecimal.ZERO);

        // 未核销数
        param.add(BigDecimal.ZERO);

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

    @Override
    protected List<BigDecimal> getUpdatePuchAmtParam(long periodId, CfPuchAmtLog logData, CfPuchNoCheckData puchData, CfPuchNoCheckData prePuchData, boolean reCal) {
        List<BigDecimal> param = new ArrayList<>(18);
        BigDecimal amount = logData == null ? BigDecimal.ZERO : logData.getAmount();
        BigDecimal curcAmt = logData == null ? BigDecimal.ZERO : logData.getCurcAmt();


        // 核销本期发生数
        param.add(amount);

        // 核销本年累计数 重算且与前一条记录同年时，取前一条记录的累计数+本次，否则只取本次
        if (reCal && (prePuchData == null || periodId / PeriodUtil.YEAR_PERIOD_L.longValue() == prePuchData.getPeriodId() / PeriodUtil.YEAR_PERIOD_L.longValue())) {
            if (prePuchData == null) {
                param.add(amount);
            } else {
                param.add(prePuchData.getCheckYearAmount().add(amount));
            }
        } else {
            param.add(amount);
        }


        // 当期初数
        param.add(curcAmt);

        // Only the additive statement has closing and unverified columns. It subtracts them: with
        // amount 100 and current amount 100, FCAMOUNT gains 100 while FCURNAMOUNT and
        // FNOCHECKAMOUNT each lose 100.
        if (!reCal) {
            // Without a log entry the current period is 0, so it never equals a real row period.
            long curPeriodId = logData == null ? 0 : logData.getCurPeriodId();
            // 取消核销时. 如果是跨期间则表示没有当期的核销和未核
            if (getOperationType() == OperationType.CANCELCHECK && curPeriodId != puchData.getPeriodId()) {
                // 当期末数
                param.add(BigDecimal.ZERO);
                // 未核销数
                param.add(BigDecimal.ZERO);
            } else {
                // 当期末数
                param.add(curcAmt);
                // 未核销数
                param.add(amount);
            }
        }

        return param;
    }


    @Override
    protected boolean equals(CfPuchNoCheckData puchData, BigDecimal[] amount) {
        // Always returns false, so no row is treated as matching the given amounts.
        return false;
    }

    @Override
    protected String getUpdCurrYAmtSql() {
        return UPD_CURR_Y_PUCH_SQL;
    }

    @Override
    protected String getUpdLaterYAmtSql() {
        // No statement is supplied for updating later years.
        return null;
    }

    @Override
    protected void dealNext(long periodId, CfPuchAmtLog logData, Iterator<CfPuchNoCheckData> puchIt,
                            Params params, CfPuchNoCheckData prePuch) {

        long curPeriodId = 0L;
        if (getOperationType() == OperationType.CANCELCHECK) {
            // 取消核销时，需将金额转到当前期间的未核数
            curPeriodId = logData.getCurPeriodId();
        }

        while (puchIt.hasNext()) {
            CfCheckAmtData checkData = puchIt.next();
            long checkDataId = checkData.getId();
            List<Object> param = new ArrayList<>(3);

            if (periodId / PeriodUtil.YEAR_PERIOD_L.longValue() == (checkData.getPeriodId() / PeriodUtil.YEAR_PERIOD_L.longValue())) {
                param.add(logData.getAmount());
                param.add(Long.valueOf(checkDataId));
                params.addUpdateCurrYAmtParam(param.toArray());
            }

            // curPeriodId stays 0 unless the operation is a cancellation, so only a cancellation
            // moves amounts between periods.
            if (curPeriodId != 0) {
                transAmtToCurPeriod(logData, checkData, params, curPeriodId);
            }
        }
    }


    @Override
    protected void recalDealNext(long periodId, CfPuchAmtLog logData, Iterator<CfPuchNoCheckData> balIt,
                                 Params params, CfPuchNoCheckData prePuchAmt) {
        BigDecimal diffBal = logData.getAmount().subtract(prePuchAmt.getCheckAmount());
        while (balIt.hasNext()) {
            CfCheckAmtData bal = balIt.next();
            long balId = bal.getId();
            List<Object> param = new ArrayList<>();

            if (periodId / PeriodUtil.YEAR_PERIOD_L.longValue() == (bal.getPeriodId() / PeriodUtil.YEAR_PERIOD_L.longValue())) {
                param.add(diffBal);
                param.add(Long.valueOf(balId));
                params.addUpdateCurrYAmtParam(param.toArray());
            }
        }
    }

    @Override
    protected boolean isPuchZero(CfPuchNoCheckData checkAmtData, CfPuchAmtLog logData, boolean reCal) {
        boolean isZero = false;
        if (reCal) {
            isZero = checkAmtData.getPullAmount().compareTo(BigDecimal.ZERO) == 0 &&
                    logData.getAmount().compareTo(BigDecimal.ZERO) == 0 &&
                    logData.getCurcAmt().compareTo(BigDecimal.ZERO) == 0 &&
                    checkAmtData.getCurnAmount().compareTo(BigDecimal.ZERO) == 0 &&
                    checkAmtData.getNoCheckAmt().compareTo(BigDecimal.ZERO) == 0;
        } else {

            // These mirror the closing and unverified values getUpdatePuchAmtParam passes for the
            // same case, so the test predicts the update.
            BigDecimal curnAmt = logData.getCurcAmt();
            BigDecimal noCheckAmt = logData.getAmount();

            long curPeriodId = logData.getCurPeriodId();
            // 取消核销时. 如果是跨期间则表示没有当期的核销和未核
            if (getOperationType() == OperationType.CANCELCHECK && curPeriodId != checkAmtData.getPeriodId()) {
                curnAmt = BigDecimal.ZERO;
                noCheckAmt = BigDecimal.ZERO;
            }

            // Example: stored verified amount -50 plus log amount 50 gives 0. That part then
            // passes, provided the other four projected values are zero as well.
            isZero = checkAmtData.getPullAmount().compareTo(BigDecimal.ZERO) == 0 &&
                    checkAmtData.getCheckAmount().add(logData.getAmount()).compareTo(BigDecimal.ZERO) == 0 &&
                    checkAmtData.getCurAmount().add(logData.getCurcAmt()).compareTo(BigDecimal.ZERO) == 0 &&
                    checkAmtData.getCurnAmount().subtract(curnAmt).compareTo(BigDecimal.ZERO) == 0 &&
                    checkAmtData.getNoCheckAmt().subtract(noCheckAmt).compareTo(BigDecimal.ZERO) == 0;
        }
        return isZero;
    }

    @Override
    protected String getUpdateNoCheckAddAmtSql() {
        return UPD_PUCH_NoCheckAMT_ADD_SQL;
    }

    /**
     * Only a row whose period equals the given current period is changed. The log amount is
     * subtracted from its FNOCHECKAMOUNT using parameters ordered (amount, id).
     */
    private void transAmtToCurPeriod(CfPuchAmtLog logData, CfCheckAmtData puchData, Params params, long periodId) {
        List<Object> param = new ArrayList<>(3);

        if (periodId == puchData.getPeriodId()) {
            param.add(logData.getAmount());
            param.add(Long.valueOf(puchData.getId()));
            params.addUpdateNoCheckAddParams(param.toArray());
        }

    }

    @Override
    protected String[] getOrderBy() {
        // Same fields as the key, but the cash-flow item comes first and the scheme last.
        return new String[]{"fcfitemid", "fcurrencyid", "fassgrpid", "foporgid", "fschemeid"};
    }
}
