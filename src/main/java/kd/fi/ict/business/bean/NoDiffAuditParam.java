/*
 * Carries the same five ids as AutoCondition and adds nothing; its constructor passes them
 * straight through.
 */
package kd.fi.ict.business.bean;

/**
 * 无差额审核参数：与自动对账条件相同（对账方案、本方组织、对方组织、期间、币别）
 */
public class NoDiffAuditParam extends AutoCondition {

    public NoDiffAuditParam(Long schemeId, Long orgId, Long opOrgId, Long periodId, Long currencyId) {
        super(schemeId, orgId, opOrgId, periodId, currencyId);
    }
}
