/*
 * Carries, for one id, a current amount and a not-yet-checked cash-flow amount on top of the
 * inherited check-amount data.
 */
package kd.fi.ict.pullcheck.cf;

import java.math.BigDecimal;

/**
 * 现金流量未核对数缓存
 * 
 *
 */
public class CfPuchNoCheckData extends CfCheckAmtData {
	
	/**
	 * Public, so it can be written directly as well as through setCurnAmount.
	 */
	public BigDecimal curnAmount;
	
	private BigDecimal noCheckAmt;
	
	public CfPuchNoCheckData(long id) {
		super(id);
	}

	public BigDecimal getCurnAmount() {
		return curnAmount;
	}

	public void setCurnAmount(BigDecimal curnAmount) {
		this.curnAmount = curnAmount;
	}

	public BigDecimal getNoCheckAmt() {
		return noCheckAmt;
	}

	public void setNoCheckAmt(BigDecimal noCheckAmt) {
		this.noCheckAmt = noCheckAmt;
	}

}
