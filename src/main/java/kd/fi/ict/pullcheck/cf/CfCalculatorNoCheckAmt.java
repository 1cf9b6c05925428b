/*
 * Supplies the SQL and amount rules for a cash-flow calculator that posts CFRNEXTPERIOD and
 * CANNEXTPERIOD log entries into the not-checked amount of T_ICT_CFPUCHAMT rows. Its overrides
 * give the inherited calculator several things: SQL to read pending log rows and to flag them as
 * calculated, the insert and add/subtract statements with their amount lists, a mapping from
 * balance rows to data objects, and a test of whether a row nets to zero.
 */
package kd.fi.ict.pullcheck.cf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.AbstractCalculatorPuchAmt;
import kd.fi.ict.util.PeriodUtil;

/**
 * 已核查未校验
 *
 */
public class CfCalculatorNoCheckAmt extends CfCalculatorCheckAmt<CfPuchNoCheckData, CfPuchAmtLog, CfPuchAmtKey> {

    /**
     * Only log rows still flagged FCHECKAMTCALED = '0' for one org and book type are read, sorted
     * by period, then FCFITEMID, currency and FASSGRPID. FPERIODID is selected twice so it is also
     * available under the FCURPERIODID alias.
     */
    private static final String LOG_SQL =
            "SELECT FID, FSCHEMEID, FORGID, FBOOKTYPEID, FORIPERIODID, FPERIODID,FPERIODID FCURPERIODID, FCURRENCYID, FASSGRPID, FOPERATION, FRELRECORDID, FCHECKAMTCALED, FOPORGID, FCREATETIME, FCFITEMID, FAMOUNT FROM T_ICT_CFPUCHAMT_LOG WHERE FORGID = ? AND FBOOKTYPEID = ? AND FCHECKAMTCALED = '0' AND FOPERATION IN ('CFRNEXTPERIOD','CANNEXTPERIOD') ORDER BY FPERIODID,FCFITEMID,FCURRENCYID,FASSGRPID;";
    /**
     * 本期发生数和滚动后的未校验金额都要变
     */
    private static final String UPD_PUCH_NoCheckAMT_SUB_SQL =
            "UPDATE T_ICT_CFPUCHAMT SET FNOCHECKAMOUNT = FNOCHECKAMOUNT - ?, FCURNAMOUNT = FCURNAMOUNT - ? WHERE FID = ? ;";
    /**
     * Thirteen placeholders; the amount columns FPYEARAMOUNT, FCYEARAMOUNT and FNOCHECKAMOUNT come
     * last, in the order getNewPuchAmtParam lists its values.
     */
    private static final String INSERT_PUCH_NoCheckAMT_SQL =
            "INSERT INTO T_ICT_CFPUCHAMT (FID,FORGID,FBOOKTYPEID,FPERIODID,FENDPERIODID,FSCHEMEID,FCFITEMID,FCURRENCYID,FASSGRPID,FOPORGID,FPYEARAMOUNT,FCYEARAMOUNT,FNOCHECKAMOUNT) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";
    /**
     * Mirror of the subtract statement: FNOCHECKAMOUNT and FCURNAMOUNT each grow by their own
     * bound amount.
     */
    private static final String UPD_PUCH_NoCheckAMT_ADD_SQL =
            "UPDATE T_ICT_CFPUCHAMT SET FNOCHECKAMOUNT = FNOCHECKAMOUNT + ?, FCURNAMOUNT = FCURNAMOUNT + ? WHERE FID = ? ;";


    public CfCalculatorNoCheckAmt(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected String getLogSql() {
        return LOG_SQL;
    }

    @Override
    protected String getUpdateLogCaledSql() {
        // %S is a format slot for the table name, and the text stops at FID, so the ID condition
        // has to be appended. Only the two next-period operations are flagged as calculated.
        return " UPDATE %S SET FCHECKAMTCALED='1' WHERE (FOPERATION = 'CFRNEXTPERIOD' OR FOPERATION = 'CANNEXTPERIOD') AND FID ";
    }

    @Override
    protected String getInsertPuchSql() {
        return INSERT_PUCH_NoCheckAMT_SQL;
    }

    @Override
    protected String getUpdateNoCheckSubAmtSql() {
        return UPD_PUCH_NoCheckAMT_SUB_SQL;
    }

    @Override
    protected String getUpdateNoCheckAddAmtSql() {
        return UPD_PUCH_NoCheckAMT_ADD_SQL;
    }

    @Override
    protected String getCheckAmtSelectFields(boolean reCal) {
        // The same field list is returned whether or not reCal is set.
        return "FCAMOUNT,FCYEARAMOUNT,FCURNAMOUNT,FNOCHECKAMOUNT";
    }

    @Override
    protected CfPuchNoCheckData getPuchData(Row rs, boolean reCal) {
        // Maps one balance row to a data object keyed by its fid; reCal does not change the
        // mapping.
        CfPuchNoCheckData data = new CfPuchNoCheckData(rs.getLong("fid"));

        data.setPeriodId(rs.getLong("fperiodid"));
        data.setEndPeriodId(rs.getLong("fendperiodid"));
        data.setCfitemId(rs.getLong("fcfitemid"));
        data.setOrgId(rs.getLong("forgid"));
        data.setOpOrgId(rs.getLong("foporgid"));
        data.setBookTypeId(rs.getLong("fbooktypeid"));
        data.setPullYearAmount(rs.getBigDecimal("fpyearamount"));
        data.setCheckYearAmount(rs.getBigDecimal("fcyearamount"));
        data.setPullAmount(rs.getBigDecimal("fpamount"));
        data.setCheckAmount(rs.getBigDecimal("fcamount"));
        data.setCurAmount(rs.getBigDecimal("fcuramount"));
        data.setCurnAmount(rs.getBigDecimal("fcurnamount"));
        data.setNoCheckAmt(rs.getBigDecimal("fnocheckamount"));

        return data;
    }


    @Override
    protected List<BigDecimal> getNewPuchAmtParam(CfPuchAmtKey pk, long periodId, CfPuchAmtLog logData,
                                                 CfPuchNoCheckData prePuchAmt, boolean reCal) {
        List<BigDecimal> param = new ArrayList<>(4);
        // 跨年时本年累计从零开始
        if (prePuchAmt != null && periodId / PeriodUtil.YEAR_PERIOD_L != prePuchAmt.getPeriodId() / PeriodUtil.YEAR_PERIOD_L) {
            prePuchAmt = null;
        }
        // Null year amounts also fall back to zero. The third value is the log amount, which
        // becomes the new row's not-checked amount.
        param.add(prePuchAmt == null || Objects.isNull(prePuchAmt.getPullYearAmount()) ? BigDecimal.ZERO : prePuchAmt.getPullYearAmount());
        param.add(prePuchAmt == null || Objects.isNull(prePuchAmt.getCheckYearAmount()) ? BigDecimal.ZERO : prePuchAmt.getCheckYearAmount());
        param.add(logData.getAmount());
        return param;
    }

    @Override
    protected List<BigDecimal> getUpdatePuchAmtParam(long periodId, CfPuchAmtLog logData, CfPuchNoCheckData puchData,
        CfPuchNoCheckData prePuchData, boolean reCal) {
        List<BigDecimal> param = new ArrayList<>(18);
        // The first value feeds FNOCHECKAMOUNT and the second feeds FCURNAMOUNT. Example: a log of
        // 100 whose original period equals the row's period yields [100, 100]; from any other
        // period it yields [100, 0], so only the not-checked amount moves.
        param.add(logData.getAmount());
        if (logData.getOriPeriodId() == puchData.getPeriodId()) {
            param.add(logData.getAmount());
        } else {
            param.add(BigDecimal.ZERO);
        }
        return param;
    }

    @Override
    protected void dealNext(long periodId, CfPuchAmtLog logData, Iterator<CfPuchNoCheckData> puchIt,
        AbstractCalculatorPuchAmt<CfPuchNoCheckData, CfPuchAmtLog, CfPuchAmtKey>.Params params, CfPuchNoCheckData prePuch) {
        // 不处理
    }

    @Override
    protected void recalDealNext(long periodId, CfPuchAmtLog logData, Iterator<CfPuchNoCheckData> balIt,
        AbstractCalculatorPuchAmt<CfPuchNoCheckData, CfPuchAmtLog, CfPuchAmtKey>.Params params, CfPuchNoCheckData prePuchData) {
        // 不处理
    }

    @Override
    protected boolean isPuchZero(CfPuchNoCheckData puchAmt, CfPuchAmtLog logData, boolean reCal) {
        // Tests whether the row would be all zero once this log's effect is taken out. The
        // current-period part is removed only when the log's original period is the row's period,
        // mirroring getUpdatePuchAmtParam. Example: with pull, check and current amounts at zero,
        // curn 50 and not-checked 50, a same-period log of 50 gives true.
        BigDecimal curnAmt = BigDecimal.ZERO;
        if (logData.getOriPeriodId() == puchAmt.getPeriodId()) {
            curnAmt = logData.getAmount();
        }
        return puchAmt.getPullAmount().compareTo(BigDecimal.ZERO) == 0 && puchAmt.getCheckAmount().compareTo(BigDecimal.ZERO) == 0
                && puchAmt.getCurAmount().compareTo(BigDecimal.ZERO) == 0
                && puchAmt.getCurnAmount().subtract(curnAmt).compareTo(BigDecimal.ZERO) == 0
                && puchAmt.getNoCheckAmt().subtract(logData.getAmount()).compareTo(BigDecimal.ZERO) == 0;
    }
}
