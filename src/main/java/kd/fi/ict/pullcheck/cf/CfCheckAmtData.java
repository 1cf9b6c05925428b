/*
 * Adds check, check-year and current amounts to CfPullAmtData as plain get/set fields.
 */
package kd.fi.ict.pullcheck.cf;

import java.math.BigDecimal;

public class CfCheckAmtData extends CfPullAmtData {


    public CfCheckAmtData(long id  ){
        super(id);
    }
    /**
     * Unlike CfPuchAmtLog, these fields have no default, so each is null until set and BigDecimal
     * arithmetic on it fails before then.
     */
    private BigDecimal checkAmount;
    private BigDecimal checkYearAmount;
    private BigDecimal curAmount;

    public BigDecimal getCheckAmount() {
        return checkAmount;
    }

    public void setCheckAmount(BigDecimal checkAmount) {
        this.checkAmount = checkAmount;
    }

    public BigDecimal getCheckYearAmount() {
        return checkYearAmount;
    }

    public void setCheckYearAmount(BigDecimal checkYearAmount) {
        this.checkYearAmount = checkYearAmount;
    }

    public BigDecimal getCurAmount() {
        return curAmount;
    }

    public void setCurAmount(BigDecimal curAmount) {
        this.curAmount = curAmount;
    }
}
