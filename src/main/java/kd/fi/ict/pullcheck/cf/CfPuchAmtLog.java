/*
 * Carries one cash-flow pull-amount delta: a signed amount, curcAmt, curnAmt and noCheckAmt, plus
 * the original, booking and current period ids. add merges all four amounts of another
 * CfPuchAmtLog. subtract and negate change only amount, and isZero and toString look only at
 * amount.
 */
package kd.fi.ict.pullcheck.cf;

import java.math.BigDecimal;

import kd.fi.ict.pullcheck.Log;

public class CfPuchAmtLog implements Log {

  public CfPuchAmtLog() {

  }

  /**
   * Every amount starts at BigDecimal.ZERO, so add and the zero tests work on a fresh instance
   * without null checks.
   */
  private BigDecimal amount = BigDecimal.ZERO;

  private long oriPeriodId;

  private long periodId;

  private long curPeriodId;

  private BigDecimal curcAmt = BigDecimal.ZERO;

  private BigDecimal curnAmt = BigDecimal.ZERO;

  private BigDecimal noCheckAmt = BigDecimal.ZERO;

  @Override
  public void add(Log log) {
    // A Log of any other type is ignored. Period ids are not merged, so the receiver keeps its
    // own.
    if (log instanceof CfPuchAmtLog) {
      CfPuchAmtLog data = (CfPuchAmtLog) log;
      this.amount = this.amount.add(data.amount);
      this.curcAmt = this.curcAmt.add(data.curcAmt);
      this.curnAmt = this.curnAmt.add(data.curnAmt);
      this.noCheckAmt = this.noCheckAmt.add(data.noCheckAmt);
    }
  }

  @Override
  public void subtract(Log log) {
    // Only amount is reduced; curcAmt, curnAmt and noCheckAmt keep their values.
    if (log instanceof CfPuchAmtLog) {
      CfPuchAmtLog data = (CfPuchAmtLog) log;
      this.amount = this.amount.subtract(data.amount);
    }
  }

  @Override
  public void negate() {
    this.amount = this.amount.negate();
  }

  public BigDecimal getAmount() {
    return amount;
  }

  public void setAmount(BigDecimal amount) {
    this.amount = amount;
  }


  @Override
  public boolean isZero() {
    // compareTo ignores scale, so 0.00 counts as zero just like 0.
    return BigDecimal.ZERO.compareTo(this.amount) == 0;
  }

  public long getOriPeriodId() {
    return oriPeriodId;
  }

  public void setOriPeriodId(long oriPeriodId) {
    this.oriPeriodId = oriPeriodId;
  }

  public long getPeriodId() {
    return periodId;
  }

  public void setPeriodId(long periodId) {
    this.periodId = periodId;
  }

  public long getCurPeriodId() {
    return curPeriodId;
  }

  public void setCurPeriodId(long curPeriodId) {
    this.curPeriodId = curPeriodId;
  }

  public BigDecimal getCurcAmt() {
    return curcAmt;
  }

  public void setCurcAmt(BigDecimal curcAmt) {
    this.curcAmt = curcAmt;
  }

  public BigDecimal getCurnAmt() {
    return curnAmt;
  }

  public void setCurnAmt(BigDecimal curnAmt) {
    this.curnAmt = curnAmt;
  }

  public BigDecimal getNoCheckAmt() {
    return noCheckAmt;
  }

  public void setNoCheckAmt(BigDecimal noCheckAmt) {
    this.noCheckAmt = noCheckAmt;
  }

  @Override
  public String toString() {
    return "CfPuchAmtLog{" + "amount=" + amount + '}';
  }
}
