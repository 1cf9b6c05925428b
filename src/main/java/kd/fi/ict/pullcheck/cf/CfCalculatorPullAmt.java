/*
 * Supplies the cash-flow specific queries, column lists and amount arithmetic for the
 * AbstractCalculatorPuchAmt hooks that maintain running pull amounts in t_ict_cfpuchamt. Rows are
 * keyed by fschemeid, fcfitemid, fcurrencyid, fassgrpid and foporgid. getLogData turns unprocessed
 * log rows into CfPuchAmtLog deltas; for a recalculation, getLogData and getNoCheckData read
 * T_ICT_RELCFRECORD rows instead. Each delta becomes insert parameters through getNewPuchAmtParam
 * or update parameters through getUpdatePuchAmtParam. dealNext and recalDealNext then carry the
 * change into later rows of the same year, and isPuchZero tests whether a row would end up
 * entirely zero.
 */
package kd.fi.ict.pullcheck.cf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.AbstractCalculatorPuchAmt;
import kd.fi.ict.util.PeriodUtil;

public class CfCalculatorPullAmt
    extends AbstractCalculatorPuchAmt<CfPuchNoCheckData, CfPuchAmtLog, CfPuchAmtKey> {

  /**
   * Reads only log rows not yet marked calculated and from the three listed operations, with
   * earlier periods first.
   */
  private static final String LOG_SQL = "SELECT FID, FSCHEMEID, FORGID, FBOOKTYPEID, FORIPERIODID, FPERIODID, FCURRENCYID, FASSGRPID, FOPERATION, FRELRECORDID, FPULLAMTCALED, FOPORGID, FCREATETIME, FCFITEMID, FAMOUNT FROM T_ICT_CFPUCHAMT_LOG " + "WHERE FORGID = ? AND FBOOKTYPEID = ? AND FPULLAMTCALED = '0' AND FOPERATION IN ('PULLDATA','DELETE','IMPORTDATA') ORDER BY FPERIODID,FCFITEMID,FCURRENCYID,FASSGRPID;";
  /**
   * Filters on the original period FORIPERIODID, whereas RECORD_SQL filters on FPERIODID; both
   * alias the item master id as FCFITEMID so getPk reads the same column name as it does for log
   * rows.
   */
  private static final String BILL_SQL = "SELECT R.FID, FSCHEMEID, R.FORGID, FBOOKTYPEID, FORIPERIODID, FPERIODID, FCURRENCYID, FASSGRPID,FOPORGID,I.FMASTERID FCFITEMID,FAMTBAL,FAMT FROM T_ICT_RELCFRECORD R "
      + "INNER JOIN T_GL_CASHFLOWITEM I ON R.FCASHFLOWITEMID = I.FID "
      + "WHERE R.FORGID = ? AND FBOOKTYPEID = ? AND FORIPERIODID = ?;";
  private static final String RECORD_SQL = "SELECT R.FID, FSCHEMEID, R.FORGID, FBOOKTYPEID, FORIPERIODID, FPERIODID, FCURRENCYID, FASSGRPID,FOPORGID,I.FMASTERID FCFITEMID,FAMTBAL,FAMT FROM T_ICT_RELCFRECORD R "
      + "INNER JOIN T_GL_CASHFLOWITEM I ON R.FCASHFLOWITEMID = I.FID "
      + "WHERE R.FORGID = ? AND FBOOKTYPEID = ? AND FPERIODID = ?;";
  /**
   * The last five columns line up one-to-one, in order, with the five values getNewPuchAmtParam
   * returns.
   */
  private static final String INSERT_PUCH_SQL = "INSERT INTO T_ICT_CFPUCHAMT"
      + " (FID,FORGID,FBOOKTYPEID,FPERIODID,FENDPERIODID,FSCHEMEID,FCFITEMID,FCURRENCYID,FASSGRPID,FOPORGID,FPAMOUNT,FPYEARAMOUNT,FCYEARAMOUNT,FCURNAMOUNT,FNOCHECKAMOUNT) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
  /**
   * Overwrites the amounts with absolute values for recalculation, while UPD_PUCH_AMT_SQL adds
   * deltas; both take their four amounts in the order getUpdatePuchAmtParam builds them, with FID
   * last.
   */
  private static final String RE_UPD_PUCH_AMT_SQL = "UPDATE T_ICT_CFPUCHAMT"
      + "  SET FPAMOUNT = ?, FPYEARAMOUNT = ? , FCURNAMOUNT = ? , FNOCHECKAMOUNT = ?" + "WHERE FID = ?;";
  private static final String UPD_PUCH_AMT_SQL = "UPDATE T_ICT_CFPUCHAMT"
      + " SET  FPAMOUNT = FPAMOUNT + ?, FPYEARAMOUNT = FPYEARAMOUNT + ?, FCURNAMOUNT = FCURNAMOUNT + ?, FNOCHECKAMOUNT = FNOCHECKAMOUNT + ? WHERE FID = ?;";

  /**
   * Takes a year-amount delta, a no-check delta and the row id, in the order dealNext and
   * recalDealNext build them.
   */
  private static final String UPD_CURR_Y_PUCH_SQL =
      "UPDATE T_ICT_CFPUCHAMT" + " SET FPYEARAMOUNT = FPYEARAMOUNT + ?, FNOCHECKAMOUNT = FNOCHECKAMOUNT + ? WHERE FID = ?;";

  public CfCalculatorPullAmt(OperationType operationType) {
    super(operationType);
  }

  @Override
  protected String getLogTable() {
    return "t_ict_cfpuchamt_log";
  }

  @Override
  protected String getUpdateLogCaledSql() {
    return " UPDATE %S SET FPULLAMTCALED='1' WHERE FID ";
  }

  @Override
  protected String getLogSql() {
    return LOG_SQL;
  }


  @Override
  protected CfPuchAmtKey getPk(Row rs) {
    return new CfPuchAmtKey(rs.getLong("fschemeid"), rs.getLong("fcfitemid"),
        rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"), rs.getLong("foporgid"));
  }

  @Override
  protected CfPuchAmtLog getLogData(boolean reCal, Row rs) {
    CfPuchAmtLog log = new CfPuchAmtLog();
    log.setOriPeriodId(rs.getLong("foriperiodid"));
    log.setPeriodId(rs.getLong("fperiodid"));
    if (reCal) {
      log.setAmount(rs.getBigDecimal("famt"));
    } else {
      log.setAmount(rs.getBigDecimal("famount"));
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
    return new String[] {"fschemeid", "fcfitemid", "fcurrencyid", "fassgrpid", "foporgid"};
  }

  @Override
  protected String getPullAmtSelectFields(boolean reCal) {
    return "fpamount,fpyearamount,fcamount,fcuramount,fcyearamount,fcurnamount,fnocheckamount";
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
    data.setPullAmount(rs.getBigDecimal("fpamount"));
    data.setPullYearAmount(rs.getBigDecimal("fpyearamount"));
    data.setCheckAmount(rs.getBigDecimal("fcamount"));
    data.setCurAmount(rs.getBigDecimal("fcuramount"));
    data.setCurnAmount(rs.getBigDecimal("fcurnamount"));
    data.setNoCheckAmt(rs.getBigDecimal("fnocheckamount"));
    data.setCheckYearAmount(rs.getBigDecimal("fcyearamount"));
    return data;
  }

  @Override
  protected List<BigDecimal> getNewPuchAmtParam(CfPuchAmtKey pk, long periodId, CfPuchAmtLog logData,
      CfPuchNoCheckData prePuchAmt, boolean reCal) {
    List<BigDecimal> param = new ArrayList<>(18);
    param.add(logData.getAmount());
    if (prePuchAmt != null && periodId / PeriodUtil.YEAR_PERIOD_L == prePuchAmt.getPeriodId() / PeriodUtil.YEAR_PERIOD_L) {
      param.add(prePuchAmt.getPullYearAmount().add(logData.getAmount()));
      param.add(prePuchAmt.getCheckYearAmount());
    } else {
      param.add(logData.getAmount());
      param.add(BigDecimal.ZERO);
    }
    if (reCal) {
      param.add(logData.getCurnAmt());
      param.add(logData.getNoCheckAmt());
    } else {
      param.add(logData.getAmount());
      param.add(logData.getAmount());
    }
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
  protected List<BigDecimal> getUpdatePuchAmtParam(long periodId, CfPuchAmtLog logData,
      CfPuchNoCheckData puchData, CfPuchNoCheckData prePuchData, boolean reCal) {
    List<BigDecimal> param = new ArrayList<>(18);
    BigDecimal amount = logData == null ? BigDecimal.ZERO : logData.getAmount();
    BigDecimal curnAmt = logData == null ? BigDecimal.ZERO : logData.getCurnAmt();
    BigDecimal noCheckAmt = logData == null ? BigDecimal.ZERO : logData.getNoCheckAmt();
    param.add(amount);
    if (!reCal || ( prePuchData != null && periodId / PeriodUtil.YEAR_PERIOD_L != prePuchData.getPeriodId() / PeriodUtil.YEAR_PERIOD_L)) {
      param.add(amount);
    } else {
      if (prePuchData == null) {
        param.add(amount);
      } else {
        param.add(prePuchData.getPullYearAmount().add(amount));
      }
    }
    if (reCal) {
      param.add(curnAmt);
      param.add(noCheckAmt);
    } else {
      // The current amount moves only when the log's period equals its original period. The
      // no-check amount moves only when the log's period equals this row's period; a log moved
      // from period 3 to period 5 therefore adds to the pull amount but not to the current amount.
      if (logData == null || logData.getPeriodId() != logData.getOriPeriodId()) {
        param.add(BigDecimal.ZERO);
      } else {
        param.add(amount);
      }
      if (logData == null || logData.getPeriodId() != puchData.getPeriodId()) {
        param.add(BigDecimal.ZERO);
      } else {
        param.add(amount);
      }
    }
    return param;
  }

  @Override
  protected boolean equals(CfPuchNoCheckData puchData, BigDecimal[] amount) {
    return false;
  }

  @Override
  protected String getUpdCurrYAmtSql() {
    return UPD_CURR_Y_PUCH_SQL;
  }

  @Override
  protected String getUpdLaterYAmtSql() {
    return null;
  }

  @Override
  protected void dealNext(long periodId, CfPuchAmtLog logData, Iterator<CfPuchNoCheckData> puchIt,
      Params params, CfPuchNoCheckData prePuch) {
    while (puchIt.hasNext()) {
      CfPuchNoCheckData pullAmtData = puchIt.next();
      long puchId = pullAmtData.getId();
      List<Object> param = new ArrayList<>(3);
      //同一年度的后续期间累加本年拉单金额
      if (periodId / PeriodUtil.YEAR_PERIOD_L == pullAmtData.getPeriodId() / PeriodUtil.YEAR_PERIOD_L) {
        param.add(logData.getAmount());
        if (logData.getPeriodId() == pullAmtData.getPeriodId()) {
          param.add(logData.getAmount());
        } else {
          param.add(BigDecimal.ZERO);
        }

        param.add(puchId);
        params.addUpdateCurrYAmtParam(param.toArray());
        prePuch = dealInvalidPeriod(pullAmtData, prePuch, logData, params, false);
      }

    }
  }
  @Override
  protected void recalDealNext(long periodId, CfPuchAmtLog logData, Iterator<CfPuchNoCheckData> balIt,
      Params params, CfPuchNoCheckData prePuchAmt) {
    final BigDecimal diffBal = logData.getAmount().subtract(prePuchAmt.getPullAmount());
    while (balIt.hasNext()) {
      CfPuchNoCheckData bal = balIt.next();
      long balId = bal.getId();
      List<Object> param = new ArrayList<>();
      //同一年度的后续期间按差额调整本年拉单金额
      if (periodId / PeriodUtil.YEAR_PERIOD_L == bal.getPeriodId() / PeriodUtil.YEAR_PERIOD_L) {

        param.add(diffBal);
        param.add(BigDecimal.ZERO);
        param.add(balId);
        params.addUpdateCurrYAmtParam(param.toArray());
        if (isPuchZero(bal, logData, false)) {
          params.addRemovePuchId(balId);
          if (prePuchAmt != null) {
            params.addUpdateEndPeriodParam(new Object[] {bal.getEndPeriodId(), prePuchAmt.getId()});
          }
          continue;
        }
        prePuchAmt = bal;
      }

    }
  }

  @Override
  protected boolean isPuchZero(CfPuchNoCheckData pullAmtData, CfPuchAmtLog logData, boolean reCal) {
    boolean isZero = false;
    if (reCal) {
      isZero = logData.getAmount().compareTo(BigDecimal.ZERO) == 0
          && pullAmtData.getCheckAmount().compareTo(BigDecimal.ZERO) == 0
          && pullAmtData.getCurAmount().compareTo(BigDecimal.ZERO) == 0
          && logData.getCurnAmt().compareTo(BigDecimal.ZERO) == 0
          && logData.getNoCheckAmt().compareTo(BigDecimal.ZERO) == 0;

    } else {
      BigDecimal curnAmt = BigDecimal.ZERO;
      BigDecimal noCheckAmt = BigDecimal.ZERO;
      BigDecimal curPullAmt = BigDecimal.ZERO;
      long logPeriodId = logData.getPeriodId();
      long logOriPeriodId = logData.getOriPeriodId();
      long pullPeriodId = pullAmtData.getPeriodId();

      if (logPeriodId == pullPeriodId && logOriPeriodId == pullPeriodId) {
        curnAmt = logData.getAmount();
      }
      if (logOriPeriodId == pullPeriodId) {
        curPullAmt = logData.getAmount();
      }
      if (logPeriodId == pullPeriodId) {
        noCheckAmt = logData.getAmount();
      }

      isZero =  pullAmtData.getPullAmount().add(curPullAmt).compareTo(BigDecimal.ZERO) == 0
          && pullAmtData.getCheckAmount().compareTo(BigDecimal.ZERO) == 0
          && pullAmtData.getCurAmount().compareTo(BigDecimal.ZERO) == 0
          && pullAmtData.getCurnAmount().add(curnAmt).compareTo(BigDecimal.ZERO) == 0
          && pullAmtData.getNoCheckAmt().add(noCheckAmt).compareTo(BigDecimal.ZERO) == 0;
    }
    return isZero;
  }

  @Override
  protected String getRecordSql() {
    return RECORD_SQL;
  }

  @Override
  protected CfPuchAmtLog getNoCheckData(Row rs) {
    CfPuchAmtLog cfPuchAmtLog = new CfPuchAmtLog();
    long oriperiod = rs.getLong("foriperiodid");
    long period = rs.getLong("fperiodid");
    cfPuchAmtLog.setOriPeriodId(oriperiod);
    cfPuchAmtLog.setPeriodId(period);
    BigDecimal amtbal = rs.getBigDecimal("famtbal");
    cfPuchAmtLog.setNoCheckAmt(amtbal);
    if (oriperiod == period) {
      cfPuchAmtLog.setCurnAmt(amtbal);
    }
    return cfPuchAmtLog;
  }
  @Override
  protected String getPeriodField() {
    // The original period column, the same one BILL_SQL filters on.
    return "foriperiodid";
  }

  @Override
  protected String[] getOrderBy() {
    return new String[] {"fcfitemid","fcurrencyid","fassgrpid","foporgid","fschemeid"};

  }
}
