/*
 * Applies a manual reconciliation to the stored relation records. It loads the selected records,
 * subtracts each this-time amount from amtbal, and subtracts the this-time local or converted
 * amount from the second balance. It then sets the status and update time. The changed objects are
 * returned unsaved, so persisting them is left to the caller.
 */
package kd.fi.ict.business.opservice.manualrelverigy.manualconvertto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationEntityInfo;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.util.QFBuilder;

/**
 * 手工勾稽：把本次勾稽金额从关联记录的余额中扣除，并更新勾稽状态
 */
public class ManualReconciliationConvertToRecord {

    /**
     * 全部勾稽
     */
    private static final String ALL_CHECK = "2";

    private final String relEntity;
    private final String otherBalField;

    public ManualReconciliationConvertToRecord(String relEntity) {
        this.relEntity = relEntity;
        // Cash-flow records keep their second balance in convertamtbal and account records in
        // amtballoc, matching what ManualReconciliationEntityInfo reads on each path.
        this.otherBalField = "ict_relcfrecord".equals(relEntity) ? "convertamtbal" : "amtballoc";
    }

    public List<DynamicObject> convert(ManualReconciliationInfo info) {
        Map<Long, ManualReconciliationEntityInfo> entityInfoMap = new HashMap<>();
        info.getBentityInfo().forEach(v -> entityInfoMap.put(v.getId(), v));
        // Both sides share one map keyed by id. If the same id appears on both sides, the
        // counterparty entry overwrites the own-side one.
        info.getDentityInfo().forEach(v -> entityInfoMap.put(v.getId(), v));
        // Only the fields written below are loaded. An id with no stored record is skipped,
        // because the loop runs over what was loaded.
        DynamicObject[] records = BusinessDataServiceHelper.load(relEntity, "status,amtbal," + otherBalField + ",lastupdatetime",
                new QFBuilder("id", "in", new ArrayList<>(entityInfoMap.keySet())).toArray());
        Date now = new Date();
        List<DynamicObject> result = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            ManualReconciliationEntityInfo entityInfo = entityInfoMap.get(record.getLong("id"));
            BigDecimal amtbal = record.getBigDecimal("amtbal");
            // For example, amtbal 100 minus 30 gives 70. Minus 120 gives -20, which flips sign and
            // throws. A negative balance works the same way: -100 minus -30 gives -70.
            BigDecimal newBal = amtbal.subtract(entityInfo.getTaoriamount());
            // 本次勾稽后的余额不能超出原余额，也不能反向
            if (newBal.abs().compareTo(amtbal.abs()) > 0 || newBal.signum() * amtbal.signum() < 0) {
                // The throw stops at the first bad record. Records changed earlier exist only in
                // memory, because nothing is saved here.
                throw new KDBizException(ResManager.loadKDString("关联记录%s的本次勾稽金额大于未勾稽金额，请刷新后重新勾稽。",
                        "ManualReconciliationConvertToRecord_0", "fi-ict-business", record.getLong("id")));
            }
            record.set("amtbal", newBal);
            // Unlike amtbal, the second balance gets no range or sign check.
            record.set(otherBalField, record.getBigDecimal(otherBalField).subtract(entityInfo.getTlocalcur()));
            // A zero balance gives "2" for all checked, and anything else gives "1". compareTo
            // ignores scale, so 0.00 also gives "2".
            record.set("status", newBal.compareTo(BigDecimal.ZERO) == 0 ? ALL_CHECK : CheckStatus.PART_CHECK.getValue());
            // All records in one call share the same timestamp.
            record.set("lastupdatetime", now);
            result.add(record);
        }
        return result;
    }
}
