package kd.fi.ict.business.bean;

/**
 * 无差额审核参数：对账方案、本方组织、对方组织、期间、币别
 */
public class NoDiffAuditParam {

    private final Long schemeId;
    private final Long orgId;
    private final Long opOrgId;
    private final Long periodId;
    private final Long currencyId;

    public NoDiffAuditParam(Long schemeId, Long orgId, Long opOrgId, Long periodId, Long currencyId) {
        this.schemeId = schemeId;
        this.orgId = orgId;
        this.opOrgId = opOrgId;
        this.periodId = periodId;
        this.currencyId = currencyId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getOpOrgId() {
        return opOrgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }
}
