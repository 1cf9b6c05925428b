/*
 * Holds the pulled amounts for one id as twelve BigDecimal values, each in a For and a Local
 * variant. They are a begin balance, period debit and credit, year debit and credit, and an end
 * balance. The class only stores and returns values and does no arithmetic on them.
 */
package kd.fi.ict.pullcheck.acct;

import java.math.BigDecimal;

import kd.fi.ict.pullcheck.Data;

public class AcctPullAmtData extends Data {

	
	/**
	 * None of the amounts has an initializer, so each is null until its setter runs; readers must
	 * handle null rather than assume zero.
	 */
	private BigDecimal pullBeginFor;
	
	private BigDecimal pullBeginLocal;

	/**
	 * Period debit and credit amounts, kept separate from the year totals below.
	 */
	private BigDecimal pullDebitFor;
	
	private BigDecimal pullCreditFor;

	private BigDecimal pullDebitLocal;

	private BigDecimal pullCreditLocal;
	
	/**
	 * Year totals are set on their own; nothing here keeps them equal to a sum of period amounts.
	 */
	private BigDecimal pullYearDebitFor;
	
	private BigDecimal pullYearDebitLocal;
	
	private BigDecimal pullYearCreditFor;
	
	private BigDecimal pullYearCreditLocal;

	/**
	 * End values are stored as given, and no code here derives them from begin plus debit minus
	 * credit, so a caller must set all of them consistently.
	 */
	private BigDecimal pullEndFor;
	
	private BigDecimal pullEndLocal;
	
	/**
	 * The id is passed straight to Data, and every amount is still null after construction.
	 */
	public AcctPullAmtData(long id) {
		super(id);
	}

	public BigDecimal getPullBeginFor() {
		return pullBeginFor;
	}

	public void setPullBeginFor(BigDecimal pullBeginFor) {
		this.pullBeginFor = pullBeginFor;
	}

	public BigDecimal getPullBeginLocal() {
		return pullBeginLocal;
	}

	public void setPullBeginLocal(BigDecimal pullBeginLocal) {
		this.pullBeginLocal = pullBeginLocal;
	}

	public BigDecimal getPullDebitFor() {
		return pullDebitFor;
	}

	public void setPullDebitFor(BigDecimal pullDebitFor) {
		this.pullDebitFor = pullDebitFor;
	}

	public BigDecimal getPullCreditFor() {
		return pullCreditFor;
	}

	public void setPullCreditFor(BigDecimal pullCreditFor) {
		this.pullCreditFor = pullCreditFor;
	}

	public BigDecimal getPullDebitLocal() {
		return pullDebitLocal;
	}

	public void setPullDebitLocal(BigDecimal pullDebitLocal) {
		this.pullDebitLocal = pullDebitLocal;
	}

	public BigDecimal getPullCreditLocal() {
		return pullCreditLocal;
	}

	public void setPullCreditLocal(BigDecimal pullCreditLocal) {
		this.pullCreditLocal = pullCreditLocal;
	}

	public BigDecimal getPullYearDebitFor() {
		return pullYearDebitFor;
	}

	public void setPullYearDebitFor(BigDecimal pullYearDebitFor) {
		this.pullYearDebitFor = pullYearDebitFor;
	}

	public BigDecimal getPullYearDebitLocal() {
		return pullYearDebitLocal;
	}

	public void setPullYearDebitLocal(BigDecimal pullYearDebitLocal) {
		this.pullYearDebitLocal = pullYearDebitLocal;
	}

	public BigDecimal getPullYearCreditFor() {
		return pullYearCreditFor;
	}

	public void setPullYearCreditFor(BigDecimal pullYearCreditFor) {
		this.pullYearCreditFor = pullYearCreditFor;
	}

	public BigDecimal getPullYearCreditLocal() {
		return pullYearCreditLocal;
	}

	public void setPullYearCreditLocal(BigDecimal pullYearCreditLocal) {
		this.pullYearCreditLocal = pullYearCreditLocal;
	}

	public BigDecimal getPullEndFor() {
		return pullEndFor;
	}

	public void setPullEndFor(BigDecimal pullEndFor) {
		this.pullEndFor = pullEndFor;
	}

	public BigDecimal getPullEndLocal() {
		return pullEndLocal;
	}

	public void setPullEndLocal(BigDecimal pullEndLocal) {
		this.pullEndLocal = pullEndLocal;
	}
}
