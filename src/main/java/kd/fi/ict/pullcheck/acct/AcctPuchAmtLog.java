/*
 * Holds twelve running amounts for one record tagged with three period ids. The amounts are debit
 * and credit, each in a For and a Local variant, as a base set plus sets prefixed curc and curn.
 * The Log methods let many logs be netted together: add sums all twelve amounts, while subtract,
 * negate and isZero act on the four base amounts only. The period ids are plain data that none of
 * these methods merges.
 */
package kd.fi.ict.pullcheck.acct;

import java.math.BigDecimal;

import kd.fi.ict.pullcheck.Log;

public class AcctPuchAmtLog implements Log {

	/**
	 * The three period ids move only through their setters and getters; add and subtract keep the
	 * receiver's own values.
	 */
	private long oriPeriodId;
	private long periodId;
	private long curPeriodId;
	
	/**
	 * Every amount starts at BigDecimal.ZERO, so a fresh log can be added to or subtracted from
	 * without a null check, unless a setter has stored null.
	 */
	private BigDecimal debitFor = BigDecimal.ZERO;
	private BigDecimal debitLocal = BigDecimal.ZERO;

	private BigDecimal creditFor = BigDecimal.ZERO;
	private BigDecimal creditLocal = BigDecimal.ZERO;

	private BigDecimal curcDebitFor = BigDecimal.ZERO;
	private BigDecimal curcDebitLocal = BigDecimal.ZERO;

	private BigDecimal curcCreditFor = BigDecimal.ZERO;
	private BigDecimal curcCreditLocal = BigDecimal.ZERO;

	private BigDecimal curnDebitFor = BigDecimal.ZERO;
	private BigDecimal curnDebitLocal = BigDecimal.ZERO;

	private BigDecimal curnCreditFor = BigDecimal.ZERO;
	private BigDecimal curnCreditLocal = BigDecimal.ZERO;
	
	@Override
	public void add(Log log) {
		if (log instanceof AcctPuchAmtLog) {
			AcctPuchAmtLog data = (AcctPuchAmtLog) log;
			debitFor = debitFor.add(data.debitFor);
			debitLocal = debitLocal.add(data.debitLocal);
			creditFor = creditFor.add(data.creditFor);
			creditLocal = creditLocal.add(data.creditLocal);

			curcDebitFor = curcDebitFor.add(data.curcDebitFor);
			curcDebitLocal = curcDebitLocal.add(data.curcDebitLocal);
			curcCreditFor = curcCreditFor.add(data.curcCreditFor);
			curcCreditLocal = curcCreditLocal.add(data.curcCreditLocal);

			curnDebitFor = curnDebitFor.add(data.curnDebitFor);
			curnDebitLocal = curnDebitLocal.add(data.curnDebitLocal);
			curnCreditFor = curnCreditFor.add(data.curnCreditFor);
			curnCreditLocal = curnCreditLocal.add(data.curnCreditLocal);
		}
	}

	@Override
	public void subtract(Log log) {
		if (log instanceof AcctPuchAmtLog) {
			AcctPuchAmtLog data = (AcctPuchAmtLog) log;
			debitFor = debitFor.subtract(data.debitFor);
			debitLocal = debitLocal.subtract(data.debitLocal);
			creditFor = creditFor.subtract(data.creditFor);
			creditLocal = creditLocal.subtract(data.creditLocal);
		}
	}

	@Override
	public void negate() {
		debitFor = debitFor.negate();
		debitLocal = debitLocal.negate();
		creditFor = creditFor.negate();
		creditLocal = creditLocal.negate();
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

	public BigDecimal getDebitFor() {
		return debitFor;
	}

	public void setDebitFor(BigDecimal debitFor) {
		this.debitFor = debitFor;
	}

	public BigDecimal getDebitLocal() {
		return debitLocal;
	}

	public void setDebitLocal(BigDecimal debitLocal) {
		this.debitLocal = debitLocal;
	}

	public BigDecimal getCreditFor() {
		return creditFor;
	}

	public void setCreditFor(BigDecimal creditFor) {
		this.creditFor = creditFor;
	}

	public BigDecimal getCreditLocal() {
		return creditLocal;
	}

	public void setCreditLocal(BigDecimal creditLocal) {
		this.creditLocal = creditLocal;
	}

	public BigDecimal getCurcDebitFor() {
		return curcDebitFor;
	}

	public void setCurcDebitFor(BigDecimal curcDebitFor) {
		this.curcDebitFor = curcDebitFor;
	}

	public BigDecimal getCurcDebitLocal() {
		return curcDebitLocal;
	}

	public void setCurcDebitLocal(BigDecimal curcDebitLocal) {
		this.curcDebitLocal = curcDebitLocal;
	}

	public BigDecimal getCurcCreditFor() {
		return curcCreditFor;
	}

	public void setCurcCreditFor(BigDecimal curcCreditFor) {
		this.curcCreditFor = curcCreditFor;
	}

	public BigDecimal getCurcCreditLocal() {
		return curcCreditLocal;
	}

	public void setCurcCreditLocal(BigDecimal curcCreditLocal) {
		this.curcCreditLocal = curcCreditLocal;
	}

	public BigDecimal getCurnDebitFor() {
		return curnDebitFor;
	}

	public void setCurnDebitFor(BigDecimal curnDebitFor) {
		this.curnDebitFor = curnDebitFor;
	}

	public BigDecimal getCurnDebitLocal() {
		return curnDebitLocal;
	}

	public void setCurnDebitLocal(BigDecimal curnDebitLocal) {
		this.curnDebitLocal = curnDebitLocal;
	}

	public BigDecimal getCurnCreditFor() {
		return curnCreditFor;
	}

	public void setCurnCreditFor(BigDecimal curnCreditFor) {
		this.curnCreditFor = curnCreditFor;
	}

	public BigDecimal getCurnCreditLocal() {
		return curnCreditLocal;
	}

	public void setCurnCreditLocal(BigDecimal curnCreditLocal) {
		this.curnCreditLocal = curnCreditLocal;
	}

	@Override
	public boolean isZero() {
		return BigDecimal.ZERO.compareTo(debitFor) == 0
				&& BigDecimal.ZERO.compareTo(debitLocal) == 0
				&& BigDecimal.ZERO.compareTo(creditFor) == 0
				&& BigDecimal.ZERO.compareTo(creditLocal) == 0;
	}

	@Override
	public String toString() {
		return "AcctPuchAmtLog{" +
				"debitFor=" + debitFor +
				", debitLocal=" + debitLocal +
				", creditFor=" + creditFor +
				", creditLocal=" + creditLocal +
				'}'+ super.toString() ;
	}
}
