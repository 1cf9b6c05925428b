/*
 * One entry of a verify scheme: an account or a cash flow item, its common and interior assist
 * dimensions, and child item ids. The entry keeps a reference to its owning VerifyScheme and takes
 * the transaction type from it. setScheme must therefore be called before getTransactionType or
 * toString, both of which dereference the scheme.
 */
package kd.fi.ict.business.bean;

import java.util.Set;

/**
 * 核销方案分录：科目或现金流量项目及其辅助核算维度
 */
public class VerifySchemeEntry {

    /**
     * Shared owner reference. Every entry of one scheme can point to the same VerifyScheme object.
     */
    private VerifyScheme scheme;
    /** 科目masterid */
    private Long accountId;
    /** 现金流量项目masterid */
    private Long cashflowitemId;
    /** 公共辅助核算维度（flexfield） */
    private Set<String> commonAssgrps;
    /** 交互辅助核算维度（flexfield） */
    private String interiorAssgrp;
    /** 下级科目、现金流量项目masterid */
    private Set<Long> childItemIds;

    public VerifyScheme getScheme() {
        return scheme;
    }

    public void setScheme(VerifyScheme scheme) {
        this.scheme = scheme;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getCashflowitemId() {
        return cashflowitemId;
    }

    public void setCashflowitemId(Long cashflowitemId) {
        this.cashflowitemId = cashflowitemId;
    }

    public Set<String> getCommonAssgrps() {
        return commonAssgrps;
    }

    public void setCommonAssgrps(Set<String> commonAssgrps) {
        this.commonAssgrps = commonAssgrps;
    }

    public String getInteriorAssgrp() {
        return interiorAssgrp;
    }

    public void setInteriorAssgrp(String interiorAssgrp) {
        this.interiorAssgrp = interiorAssgrp;
    }

    public Set<Long> getChildItemIds() {
        return childItemIds;
    }

    public void setChildItemIds(Set<Long> childItemIds) {
        this.childItemIds = childItemIds;
    }

    /**
     * 关联方类型取所属方案的
     */
    public String getTransactionType() {
        // Throws NullPointerException if no scheme has been set.
        return scheme.getTransactionType();
    }

    @Override
    public String toString() {
        // Prints the scheme's master id and leaves childItemIds out of the text.
        return "VerifySchemeEntry{scheme=" + scheme.getMasterId() + ", transactionType=" + getTransactionType()
                + ", accountId=" + accountId + ", cashflowitemId=" + cashflowitemId
                + ", commonAssgrps=" + commonAssgrps + ", interiorAssgrp=" + interiorAssgrp + "}";
    }
}
