/*
 * Loads the relation records checked on each side and wraps them in a ManualReconciliationInfo.
 * Each record becomes a ManualReconciliationEntityInfo whose this-time amounts start at the
 * record's open balances. All queries run in the constructor, and the getters only hand back what
 * was loaded then.
 */
package kd.fi.ict.business.opservice.manualrelverigy.converttomanual;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationEntityInfo;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;
import kd.fi.ict.util.QFBuilder;

/**
 * 手工勾稽所选数据：本方与对方勾选的关联记录，本次勾稽金额取未勾稽余额
 */
public class ManualReconciliationConvertToManualReconciliation {

    /**
     * Each field list must cover what ManualReconciliationEntityInfo reads. The account path needs
     * amtballoc and account, and the cash-flow path needs convertamtbal and cashflowitem.
     */
    private static final String ACCT_FIELDS = "id,org,oporg,currency,billstatus,dc,amt,amtbal,amtballoc,account";
    private static final String CF_FIELDS = "id,org,oporg,currency,billstatus,dc,amt,amtbal,convertamtbal,cashflowitem";

    private final List<DynamicObject> bselList;
    private final List<DynamicObject> dselList;
    private final ManualReconciliationInfo manualReconciliationInfo;

    /**
     * @param relEntity 关联记录实体：ict_relacctrecord 或 ict_relcfrecord
     * @param bIds      本方勾选的关联记录内码
     * @param dIds      对方勾选的关联记录内码
     */
    public ManualReconciliationConvertToManualReconciliation(String relEntity, List<Long> bIds, List<Long> dIds) {
        // Any entity name other than ict_relcfrecord loads the account field list.
        String fields = "ict_relcfrecord".equals(relEntity) ? CF_FIELDS : ACCT_FIELDS;
        this.bselList = load(relEntity, fields, bIds);
        this.dselList = load(relEntity, fields, dIds);
        // Both orgs are taken from the first own-side record alone. With no own-side selection,
        // both are 0.
        Long org = bselList.isEmpty() ? 0L : bselList.get(0).getLong("org.id");
        Long oppoorg = bselList.isEmpty() ? 0L : bselList.get(0).getLong("oporg.id");
        this.manualReconciliationInfo = new ManualReconciliationInfo(org, oppoorg, toEntityInfo(bselList), toEntityInfo(dselList));
    }

    private static List<DynamicObject> load(String relEntity, String fields, List<Long> ids) {
        // An empty id list skips the query and returns a modifiable empty list.
        if (ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Arrays.asList returns a fixed-size list, so a non-empty result rejects add and remove.
        // Ids with no matching record are simply absent from it.
        return Arrays.asList(BusinessDataServiceHelper.load(relEntity, fields, new QFBuilder("id", "in", ids).toArray()));
    }

    private static List<ManualReconciliationEntityInfo> toEntityInfo(List<DynamicObject> records) {
        // Every loaded record yields one entity info, in the order of the list.
        return records.stream().map(ManualReconciliationEntityInfo::new).collect(Collectors.toList());
    }

    /**
     * 本方勾选的关联记录
     */
    public List<DynamicObject> getBselList() {
        return bselList;
    }

    /**
     * 对方勾选的关联记录
     */
    public List<DynamicObject> getDselList() {
        return dselList;
    }

    public ManualReconciliationInfo getManualReconciliationInfo() {
        return manualReconciliationInfo;
    }
}
