/*
 * Carries the amounts pulled for one id: a pull amount and a year amount. Both stay null until
 * their setters are called.
 */
package kd.fi.ict.pullcheck.cf;

import java.math.BigDecimal;

import kd.fi.ict.pullcheck.Data;

/**
 * 拉取到的金额
 * 
 *
 */
public class CfPullAmtData extends Data {
	
	private BigDecimal pullAmount;
	
	private BigDecimal pullYearAmount;
	
	public CfPullAmtData(long id) {
		super(id);
	}
	
	public BigDecimal getPullAmount() {
		return pullAmount;
	}

	public void setPullAmount(BigDecimal pullAmount) {
		this.pullAmount = pullAmount;
	}

	public BigDecimal getPullYearAmount() {
		return pullYearAmount;
	}

	public void setPullYearAmount(BigDecimal pullYearAmount) {
		this.pullYearAmount = pullYearAmount;
	}

}
