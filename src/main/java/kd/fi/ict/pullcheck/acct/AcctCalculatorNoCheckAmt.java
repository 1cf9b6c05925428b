/*
 * Supplies the SQL text and parameter lists that an AcctCalculatorCheckAmt base uses to post
 * next-period ("curn") amounts from log rows whose operation is CFRNEXTPERIOD or CANNEXTPERIOD.
 * The log query returns only rows still flagged '0' for one org and book type, and processed rows
 * are later flagged '1'. When a key has no record for the period, a new one is built: its begin
 * and end amounts come from the previous record, its year totals come from it only within the same
 * year, and its next-period columns take the log's amounts. An existing record instead has its
 * four next-period columns raised or lowered by the log's amounts.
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

public class AcctCalculatorNoCheckAmt
  extends AcctCalculatorCheckAmt<AcctPuchNoCheckData, AcctPuchAmtLog, AcctPuchAmtKey>
{
  /**
   * Rows come back sorted by period, then account table, account, currency and assgrp, so logs for
   * one period are grouped together in key order; FPERIODID is selected twice, the second time
   * under the alias FCURPERIODID.
   */
  private static final String LOG_SQL = "SELECT FID, FSCHEMEID, FORGID, FBOOKTYPEID, FORIPERIODID, FPERIODID,FPERIODID FCURPERIODID, FCURRENCYID, FASSGRPID, FOPERATION, FRELRECORDID, FCHECKAMTCALED, FOPORGID, FCREATETIME, FACCOUNTTABLEID, FACCOUNTID, FDEBITFOR, FCREDITFOR, FDEBITLOCAL, FCREDITLOCAL FROM T_ICT_ACCTPUCHAMT_LOG WHERE FORGID = ? AND FBOOKTYPEID = ? AND FCHECKAMTCALED = '0' AND FOPERATION IN ('CFRNEXTPERIOD','CANNEXTPERIOD') ORDER BY FPERIODID,FACCOUNTTABLEID,FACCOUNTID,FCURRENCYID,FASSGRPID;";
  
  /**
   * Takes five parameters: the four log amounts to subtract, in the same order that
   * getUpdatePuchAmtParam returns them, then the record FID.
   */
  private static final String UPD_PUCH_NoCheckAMT_SUB_SQL = "UPDATE T_ICT_ACCTPUCHAMT SET FCURNDEBITFOR = FCURNDEBITFOR - ?," + "FCURNDEBITLOCAL = FCURNDEBITLOCAL - ?," + "FCURNCREDITFOR = FCURNCREDITFOR - ? ," + "FCURNCREDITLOCAL = FCURNCREDITLOCAL - ?" + " WHERE FID = ? ;";
  
  /**
   * Of the 31 placeholders, the first 11 (FID through FOPORGID) are not in getNewPuchAmtParam's
   * list; its 20 amounts fill FPBEGINFOR through FCURNCREDITLOCAL in column order.
   */
  private static final String INSERT_PUCH_NoCheckAMT_SQL = "INSERT INTO T_ICT_ACCTPUCHAMT (FID,FORGID,FBOOKTYPEID ,FPERIODID,FENDPERIODID,FSCHEMEID,FACCOUNTTABLEID,FACCOUNTID,FCURRENCYID " + ",FASSGRPID,FOPORGID,FPBEGINFOR,FPBEGINLOCAL,FPENDFOR,FPENDLOCAL,FPYEARDEBITFOR,FPYEARDEBITLOCAL,FPYEARCREDITFOR,FPYEARCREDITLOCAL" + ",FCBEGINFOR,FCBEGINLOCAL,FCENDFOR,FCENDLOCAL,FCYEARDEBITFOR,FCYEARDEBITLOCAL,FCYEARCREDITFOR,FCYEARCREDITLOCAL" + ",FCURNDEBITFOR,FCURNDEBITLOCAL,FCURNCREDITFOR ,FCURNCREDITLOCAL) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
  
  /**
   * Mirror of the subtract statement: the same four amounts and the FID in the same positions, but
   * added to the next-period columns.
   */
  private static final String UPD_PUCH_NoCheckAMT_ADD_SQL = "UPDATE T_ICT_ACCTPUCHAMT SET FCURNDEBITFOR = FCURNDEBITFOR + ?,FCURNDEBITLOCAL = FCURNDEBITLOCAL + ?,FCURNCREDITFOR = FCURNCREDITFOR + ? ,FCURNCREDITLOCAL = FCURNCREDITLOCAL + ? WHERE FID = ? ;";
  
  public AcctCalculatorNoCheckAmt(OperationType operationType)
  {
    super(operationType);
  }
  
  @Override
  protected String getLogSql()
  {
    return LOG_SQL;
  }
  
  @Override
  protected String getUpdateLogCaledSql()
  {
    // The text ends with a bare FID, so a condition on the ids must be appended before it can run;
    // %S is a format slot for the table name.
    return " UPDATE %S SET FCHECKAMTCALED='1' WHERE (FOPERATION = 'CFRNEXTPERIOD' OR FOPERATION = 'CANNEXTPERIOD') AND FID ";
  }
  
  @Override
  protected String getInsertPuchSql()
  {
    return INSERT_PUCH_NoCheckAMT_SQL;
  }
  
  @Override
  protected String getUpdateNoCheckSubAmtSql()
  {
    return UPD_PUCH_NoCheckAMT_SUB_SQL;
  }
  
  @Override
  protected String getUpdateNoCheckAddAmtSql()
  {
    return UPD_PUCH_NoCheckAMT_ADD_SQL;
  }
  
  /**
   * The twelve base columns cover check begin, end and year totals plus the next-period pairs;
   * recalculation also needs the four per-period check debit and credit columns.
   */
  @Override
  protected String getCheckAmtSelectFields(boolean reCal)
  {
    String select = "FCBEGINFOR,FCBEGINLOCAL,FCENDFOR,FCENDLOCAL,FCYEARDEBITFOR,FCYEARDEBITLOCAL,FCYEARCREDITFOR,FCYEARCREDITLOCAL, FCURNDEBITFOR ,FCURNDEBITLOCAL ,FCURNCREDITFOR ,FCURNCREDITLOCAL";
    if (reCal) {
      select = select + ",FCDEBITFOR,FCDEBITLOCAL,FCCREDITFOR,FCCREDITLOCAL";
    }
    return select;
  }
  
  @Override
  protected AcctPuchNoCheckData getPuchData(Row rs, boolean reCal)
  {
    // Every column is read whatever reCal is, so the row this maps must include the pull, check,
    // curc and curn debit and credit columns as well as the ones getCheckAmtSelectFields lists.
    AcctPuchNoCheckData data = new AcctPuchNoCheckData(rs.getLong("fid"));
    data.setPeriodId(rs.getLong("fperiodid"));
    data.setEndPeriodId(rs.getLong("fendperiodid"));
    data.setAccountTableId(rs.getLong("faccounttableid"));
    data.setAccountId(rs.getLong("faccountid"));
    data.setOrgId(rs.getLong("forgid"));
    data.setOpOrgId(rs.getLong("foporgid"));
    data.setBookTypeId(rs.getLong("fbooktypeid"));
    data.setPullBeginFor(rs.getBigDecimal("fpbeginfor"));
    data.setPullBeginLocal(rs.getBigDecimal("fpbeginlocal"));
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
   * Builds the 20 insert amounts for a key that has no record in this period; when there is no
   * previous record, every amount except the last four is zero.
   */
  @Override
  protected List<BigDecimal> getNewPuchAmtParam(AcctPuchAmtKey pk, long periodId, AcctPuchAmtLog logData, AcctPuchNoCheckData prePuchAmt, boolean reCal)
  {
    // begin and end amounts of the new record both start from the previous record's end amounts
    List<BigDecimal> param = new ArrayList<>(4);
    // 跨年时本年累计从零开始
    AcctPuchNoCheckData preYearAmt = prePuchAmt != null && periodId / PeriodUtil.YEAR_PERIOD_L == prePuchAmt.getPeriodId() / PeriodUtil.YEAR_PERIOD_L ? prePuchAmt : null;
    param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getPullEndFor());
    param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getPullEndLocal());
    param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getPullEndFor());
    param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getPullEndLocal());
    // Year totals come from preYearAmt, which is null when the previous record lies in another
    // year (its period id divided by PeriodUtil.YEAR_PERIOD_L differs), so a new year starts its
    // pull and check year totals at zero.
    param.add(preYearAmt == null ? BigDecimal.ZERO : preYearAmt.getPullYearDebitFor());
    param.add(preYearAmt == null ? BigDecimal.ZERO : preYearAmt.getPullYearDebitLocal());
    param.add(preYearAmt == null ? BigDecimal.ZERO : preYearAmt.getPullYearCreditFor());
    param.add(preYearAmt == null ? BigDecimal.ZERO : preYearAmt.getPullYearCreditLocal());
    param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getCheckEndFor());
    param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getCheckEndLocal());
    param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getCheckEndFor());
    param.add(prePuchAmt == null ? BigDecimal.ZERO : prePuchAmt.getCheckEndLocal());
    param.add(preYearAmt == null ? BigDecimal.ZERO : preYearAmt.getCheckYearDebitFor());
    param.add(preYearAmt == null ? BigDecimal.ZERO : preYearAmt.getCheckYearDebitLocal());
    param.add(preYearAmt == null ? BigDecimal.ZERO : preYearAmt.getCheckYearCreditFor());
    param.add(preYearAmt == null ? BigDecimal.ZERO : preYearAmt.getCheckYearCreditLocal());
    // The new record's next-period debit and credit, in foreign and local currency, are exactly
    // the log's amounts.
    param.add(logData.getDebitFor());
    param.add(logData.getDebitLocal());
    param.add(logData.getCreditFor());
    param.add(logData.getCreditLocal());
    return param;
  }
  
  /**
   * Only the log's four amounts are returned, in the order the add and subtract statements expect;
   * periodId, the two records and reCal play no part, and the capacity of 18 is only an initial
   * size.
   */
  @Override
  protected List<BigDecimal> getUpdatePuchAmtParam(long periodId, AcctPuchAmtLog logData, AcctPuchNoCheckData puchData, AcctPuchNoCheckData prePuchData, boolean reCal)
  {
    List<BigDecimal> param = new ArrayList<>(18);
    param.add(logData.getDebitFor());
    param.add(logData.getDebitLocal());
    param.add(logData.getCreditFor());
    param.add(logData.getCreditLocal());
    return param;
  }
  
  /**
   * Empty override: the hook for records after the current one does nothing in this calculator, in
   * either the normal or the recalculation path.
   */
  @Override
  protected void dealNext(long periodId, AcctPuchAmtLog logData, Iterator<AcctPuchNoCheckData> puchIt, AbstractCalculatorPuchAmt<AcctPuchNoCheckData, AcctPuchAmtLog, AcctPuchAmtKey>.Params params, AcctPuchNoCheckData prePuch) {}
  
  @Override
  protected void recalDealNext(long periodId, AcctPuchAmtLog logData, Iterator<AcctPuchNoCheckData> balIt, AbstractCalculatorPuchAmt<AcctPuchNoCheckData, AcctPuchAmtLog, AcctPuchAmtKey>.Params params, AcctPuchNoCheckData prePuchData) {}
  
  /**
   * True only when all pull, check and curc debit and credit amounts are zero and each next-period
   * amount equals the matching log amount. For example, curn debit 100 with a log debit of 100
   * gives 0. Begin, end and year amounts are not checked, and a null amount would throw.
   */
  @Override
  protected boolean isPuchZero(AcctPuchNoCheckData puchAmt, AcctPuchAmtLog logData, boolean reCal)
  {
    return (puchAmt.getPullCreditFor().compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getPullCreditLocal().compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getPullDebitFor().compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getPullDebitLocal().compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getCheckCreditFor().compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getCheckCreditLocal().compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getCheckDebitFor().compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getCheckDebitLocal().compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getCurcCreditFor().compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getCurcCreditLocal().compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getCurcDebitFor().compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getCurcDebitLocal().compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getCurnDebitfor().subtract(logData.getDebitFor()).compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getCurnDebitlocal().subtract(logData.getDebitLocal()).compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getCurnCreditfor().subtract(logData.getCreditFor()).compareTo(BigDecimal.ZERO) == 0) && (puchAmt.getCurnCreditlocal().subtract(logData.getCreditLocal()).compareTo(BigDecimal.ZERO) == 0);
  }
}
