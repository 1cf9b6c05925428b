/*
 * Plain holder for a verify scheme's id, master id and transaction type. VerifySchemeEntry reads
 * the type and the master id from it.
 */
package kd.fi.ict.business.bean;

/**
 * 核销方案
 */
public class VerifyScheme {

    private Long id;
    /**
     * toString in VerifySchemeEntry prints this value rather than id.
     */
    private Long masterId;
    /** 关联方类型 */
    private String transactionType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
}
