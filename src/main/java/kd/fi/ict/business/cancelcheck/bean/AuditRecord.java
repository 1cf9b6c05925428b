/*
 * Carries the original, local and converted amounts plus a direction for one related record id.
 * The amounts start at zero, so a fresh instance can act as a running total that rows are summed
 * into through addAmt.
 */
package kd.fi.ict.business.cancelcheck.bean;

import java.math.BigDecimal;

public class AuditRecord {
    private Long recordId;
    /**
     * 原币金额
     */
    private BigDecimal amt = BigDecimal.ZERO;
    /**
     * 本位币金额
     */
    private BigDecimal amtloc = BigDecimal.ZERO;
    /**
     * 折本金额
     */
    private BigDecimal convertamt = BigDecimal.ZERO;
    /**
     * 方向
     */
    private String dc;

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public BigDecimal getAmtloc() {
        return amtloc;
    }

    public void setAmtloc(BigDecimal amtloc) {
        this.amtloc = amtloc;
    }

    public BigDecimal getConvertamt() {
        return convertamt;
    }

    public void setConvertamt(BigDecimal convertamt) {
        this.convertamt = convertamt;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    /**
     * Adds the other record's three amounts into this one and leaves the id and direction
     * unchanged. A null amount in the argument would throw from BigDecimal.add.
     */
    public void addAmt(AuditRecord deductRecord) {
        this.amt = this.amt.add(deductRecord.getAmt());
        this.amtloc = this.amtloc.add(deductRecord.getAmtloc());
        this.convertamt = this.convertamt.add(deductRecord.getConvertamt());
    }
}
