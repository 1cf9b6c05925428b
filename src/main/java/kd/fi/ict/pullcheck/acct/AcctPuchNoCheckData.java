/*
 * Extends the checked-amount data with four curn amounts, debit and credit each in a For and a
 * Local variant, exposed both as public fields and through getters and setters; the id goes to the
 * parent constructor.
 */
package kd.fi.ict.pullcheck.acct;

import java.math.BigDecimal;

public class AcctPuchNoCheckData extends AcctCheckAmtData {

	/**
	 * None of the four fields has an initializer, so each amount is null until it is set.
	 */
	public BigDecimal curnDebitfor;

	public BigDecimal curnDebitlocal;

	public BigDecimal curnCreditfor;

	public BigDecimal curnCreditlocal;

	public AcctPuchNoCheckData(long id) {
		super(id);
	}

	public BigDecimal getCurnDebitfor() {
		return curnDebitfor;
	}

	public void setCurnDebitfor(BigDecimal curnDebitfor) {
		this.curnDebitfor = curnDebitfor;
	}

	public BigDecimal getCurnDebitlocal() {
		return curnDebitlocal;
	}

	public void setCurnDebitlocal(BigDecimal curnDebitlocal) {
		this.curnDebitlocal = curnDebitlocal;
	}

	public BigDecimal getCurnCreditfor() {
		return curnCreditfor;
	}

	public void setCurnCreditfor(BigDecimal curnCreditfor) {
		this.curnCreditfor = curnCreditfor;
	}

	public BigDecimal getCurnCreditlocal() {
		return curnCreditlocal;
	}

	public void setCurnCreditlocal(BigDecimal curnCreditlocal) {
		this.curnCreditlocal = curnCreditlocal;
	}
}
