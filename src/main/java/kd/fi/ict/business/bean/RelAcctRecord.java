/*
 * Account relation record: it adds an account, local currency, local amount, local balance and
 * local rate to the shared RelRecord fields. AcctRelRecord.saveRelRecords casts each record to
 * this type and copies these fields onto the saved entity.
 */
package kd.fi.ict.business.bean;

import java.math.BigDecimal;

/**
 * 科目关联记录
 */
public class RelAcctRecord extends RelRecord {

    private Long account;
    private Long currencyloc;
    private BigDecimal amtloc;
    private BigDecimal amtballoc;
    /**
     * Stored as given. Nothing here checks it against amt and amtloc.
     */
    private BigDecimal localrate;

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    public Long getCurrencyloc() {
        return currencyloc;
    }

    public void setCurrencyloc(Long currencyloc) {
        this.currencyloc = currencyloc;
    }

    public BigDecimal getAmtloc() {
        return amtloc;
    }

    public void setAmtloc(BigDecimal amtloc) {
        this.amtloc = amtloc;
    }

    public BigDecimal getAmtballoc() {
        return amtballoc;
    }

    public void setAmtballoc(BigDecimal amtballoc) {
        this.amtballoc = amtballoc;
    }

    public BigDecimal getLocalrate() {
        return localrate;
    }

    public void setLocalrate(BigDecimal localrate) {
        this.localrate = localrate;
    }
}
