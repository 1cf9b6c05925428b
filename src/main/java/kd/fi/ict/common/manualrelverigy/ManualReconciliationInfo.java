/*
 * Holds the own org, the counterparty org and the entity info lists of both sides. The lists are
 * kept as the references passed in, so later changes to the entries show through here.
 * ToleranceUtil and ManualReconciliationConvertToRecord read both lists.
 */
package kd.fi.ict.common.manualrelverigy;

import java.util.List;

/**
 * 手工勾稽信息：本方与对方所选的关联记录
 */
public class ManualReconciliationInfo {

    private final Long org;
    private final Long oppoorg;
    private final List<ManualReconciliationEntityInfo> bentityInfo;
    private final List<ManualReconciliationEntityInfo> dentityInfo;

    public ManualReconciliationInfo(Long org, Long oppoorg, List<ManualReconciliationEntityInfo> bentityInfo,
                                    List<ManualReconciliationEntityInfo> dentityInfo) {
        this.org = org;
        this.oppoorg = oppoorg;
        this.bentityInfo = bentityInfo;
        this.dentityInfo = dentityInfo;
    }

    public Long getOrg() {
        return org;
    }

    public Long getOppoorg() {
        return oppoorg;
    }

    /**
     * 本方分录
     */
    public List<ManualReconciliationEntityInfo> getBentityInfo() {
        return bentityInfo;
    }

    /**
     * 对方分录
     */
    public List<ManualReconciliationEntityInfo> getDentityInfo() {
        return dentityInfo;
    }
}
