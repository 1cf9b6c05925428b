/*
 * Records a manual cash-flow reconciliation after checking whether the selected own-side and
 * opposite-side entries may be reconciled. validate is the gate: it needs at least one own-side
 * selection, applies a single-sided rule when nothing is picked on the opposite side, checks each
 * entry's amounts, and for two-sided picks runs the ToleranceUtil checks and a ToleranceService
 * cash-flow calculation. process converts the request into ict_relcfrecord rows and writes them,
 * then saves an ict_check_cash_record log inside one new transaction, and finally records the
 * aggregate log. Both methods report through a map holding a "success" flag and, on failure, a
 * "message".
 */
package kd.fi.ict.business.opservice.manualrelverigy;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ict.business.intertrans.utils.ToleranceUtil;
import kd.fi.ict.business.opservice.manualrelverigy.converttomanual.ManualReconciliationConvertToManualReconciliation;
import kd.fi.ict.business.opservice.manualrelverigy.manualconvertto.ManualReconciliationConvertToRecord;
import kd.fi.ict.business.opservice.manualrelverigy.manualconvertto.ManualReconciliationConvertToRecordLog;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationEntityInfo;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.IPuchAmtLog;
import kd.fi.ict.pullcheck.PuchLogFactory;

/**
 * 现金勾稽
 *
 * @className: ManualReconciliationCashService
 */
public class ManualReconciliationCashService extends AbstractManualReconciliationLogService {
    /**
     * Conversion runs before the transaction opens, so a conversion error returns its message
     * without writing anything.
     */
    @Override
    public Map<String, Object> process(ManualReconciliationInfo manualReconciliationInfo) {

        // Starts optimistic; each failure branch below overwrites success and adds the message.
        Map<String, Object> resultMap = new HashMap<>(1);
        resultMap.put("success", true);

        // 转化现金流量勾稽表
        ManualReconciliationConvertToRecord convertToRecord = new ManualReconciliationConvertToRecord("ict_relcfrecord");
        List<DynamicObject> recordList;
        try {
            recordList = convertToRecord.convert(manualReconciliationInfo);
        } catch (Exception e) {
            resultMap.put("success", false);
            resultMap.put("message", e.getMessage());
            return resultMap;
        }
        // The record update and the log save share this new transaction, so a failed save can
        // still undo the update.
        try (TXHandle tx = TX.requiresNew("manualReconciliationCash")) {
            BusinessDataWriter.update(EntityMetadataCache.getDataEntityType("ict_relcfrecord"), recordList.toArray(new DynamicObject[0]));

            // 转化手工现金勾稽日志表
            ManualReconciliationConvertToRecordLog recordLog = new ManualReconciliationConvertToRecordLog("ict_check_cash_record");
            // The log object is built from the same request as the records; it is passed both to
            // the save and to the aggregate log below.
            DynamicObject relverifyObj = recordLog.convert(manualReconciliationInfo);

            // The save runs through the operation service rather than BusinessDataWriter, so the
            // save operation's own processing applies to the log record.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ict_check_cash_record", new DynamicObject[]{relverifyObj}, OperateOption.create());
            // 勾稽记录保存失败时回滚关联记录的更新
            if (!saveResult.isSuccess()) {
                // Marks the transaction for rollback before returning, so closing the handle
                // undoes the ict_relcfrecord update.
                tx.markRollback();
                resultMap.put("success", false);
                resultMap.put("message", saveResult.getMessage());
                return resultMap;
            }

            // 记录聚合表
            IPuchAmtLog checkBalLog = PuchLogFactory.getPuchLog("ict_relcfrecord");
            // Reached only after a successful save, and it is still inside the transaction.
            checkBalLog.setAddCheckLog(new DynamicObject[]{relverifyObj}, OperationType.MANUALCHECK);
        }

		return resultMap;
    }


    /**
     * Checks run in a fixed order and the first failure returns its message; passing all checks
     * leaves success true.
     */
    @Override
    public Map<String, Object> validate(ManualReconciliationConvertToManualReconciliation obj) {
        Map<String, Object> resultMap = new HashMap<>(1);
        resultMap.put("success", true);

        if (null == obj.getBselList() || obj.getBselList().size() == 0) {
            resultMap.put("success", false);
            resultMap.put("message", ResManager.loadKDString("请勾选本方凭证。", "ManualReconciliationCashService_4", "fi-ict-business", new Object[0]));
            return resultMap;
        }
        // singleFlag stays true for a two-sided pick and becomes false for a single-sided one,
        // which skips the tolerance checks at the end.
        boolean singleFlag = true;
        if (null == obj.getDselList() || obj.getDselList().size() == 0) {
            // 对方未勾选时，检查是否满足单边勾稽条件
            if (checkSingle(obj.getManualReconciliationInfo().getBentityInfo())) {
                resultMap.put("success", false);
                resultMap.put("message", ResManager.loadKDString("不满足单边勾稽条件。", "ManualReconciliationCashService_3", "fi-ict-business", new Object[0]));
                return resultMap;
            }
            // Only reached when checkSingle returned false; that call may already have adjusted
            // the amount of one own-side entry.
            singleFlag = false;
        }

        // 检查本方是否拆分或者部分勾稽
        resultMap = checkEntity(obj.getManualReconciliationInfo().getBentityInfo(), resultMap);
        // Compared by reference against Boolean.FALSE, which matches the autoboxed false stored by
        // the checks.
        if(Boolean.FALSE == resultMap.get("success")){
            return resultMap;
        }
        // 检查对方是否拆分或者部分勾稽
        resultMap = checkEntity(obj.getManualReconciliationInfo().getDentityInfo(), resultMap);
        // Tolerance is checked only when both sides have selections.
        if(singleFlag) { // 非单独操作状态
            ManualReconciliationInfo manualReconciliationInfo = obj.getManualReconciliationInfo();
            // When both ToleranceUtil checks return true, the tolerance schemes decide; otherwise
            // totalCashFlowAmt decides, and a true result rejects.
            if ( ToleranceUtil.toleranceBentiry(manualReconciliationInfo) && ToleranceUtil.toleranceDentiry(manualReconciliationInfo)) {
                if (checkTolerance(obj.getManualReconciliationInfo())) {
                    resultMap.put("success", false);
                    resultMap.put("message", ResManager.loadKDString("当前所选数据不满足勾稽条件。", "ManualReconciliationConvertToManualReconciliation_4", "fi-ict-business", new Object[0]));
                    return resultMap;
                }
            } else if (ToleranceUtil.totalCashFlowAmt(manualReconciliationInfo)) {
                resultMap.put("success", false);
                resultMap.put("message", ResManager.loadKDString("勾稽金额不满足部分勾稽条件，请重新勾稽", "ManualReconciliationCashService_1", "fi-ict-business", new Object[0]));
                return resultMap;
            }
        }

        return resultMap;
    }

    /**
     * 非单独操作代办列表稽核
     *
     * @param manualReconciliationInfo
     * @return
     */
    private boolean checkTolerance(ManualReconciliationInfo manualReconciliationInfo) {
        // A new ToleranceService is created on every call because its totals and matched values
        // build up and are never reset.
        return new ToleranceService().calculateCfProcess(manualReconciliationInfo);
    }


    /**
     * 检测是否满足单边勾稽条件
     *
     * @param bentityInfoList
     * @return
     */
    private boolean checkSingle(List<ManualReconciliationEntityInfo> bentityInfoList) {
        // Returns true when the pick fails the single-sided rule: any spread over more than one
        // cash-flow item fails at once.
        HashSet<Long> accountSet = new HashSet<>();
        BigDecimal totalAmt = BigDecimal.ZERO;
        BigDecimal locTotalAmt = BigDecimal.ZERO;
        for (ManualReconciliationEntityInfo info : bentityInfoList) {
            accountSet.add(info.getCfitem());
            BigDecimal taoriamount = info.getTaoriamount();
            totalAmt = totalAmt.add(taoriamount);
            BigDecimal tlocalcur = info.getTlocalcur();
            locTotalAmt = locTotalAmt.add(tlocalcur);
        }
        // With exactly one cash-flow item, the amount check below decides and may adjust an entry.
        if (accountSet.size() == 1) {
            // 如果本方只有一个现金流量项目，再次判断
            return allowCashSingleOpration(bentityInfoList, totalAmt, locTotalAmt);
        }
        return true;
    }


    /**
     * 判断设置本次勾稽的金额
     *
     * @param bentityInfoList
     * @param totalAmt
     */
    private boolean allowCashSingleOpration(List<ManualReconciliationEntityInfo> bentityInfoList, BigDecimal totalAmt, BigDecimal locTotalAmt) {

        // The list must be non-empty because get() is called on the Optional. A single entry is
        // both the max and the min.
        ManualReconciliationEntityInfo info = bentityInfoList.stream().max(Comparator.comparing(entityInfo -> entityInfo.getTaoriamount())).get();
        ManualReconciliationEntityInfo minInfo = bentityInfoList.stream().min(Comparator.comparing(entityInfo -> entityInfo.getTaoriamount())).get();
        BigDecimal taoriamount = info.getTaoriamount();
        BigDecimal minTaoriamount = minInfo.getTaoriamount();
        BigDecimal tlocalcur = info.getTlocalcur();
        BigDecimal minTlocalcur = minInfo.getTlocalcur();

        // Rejects when no single amount exceeds the total in absolute value. Example: 100 and 100
        // (total 200) rejects, and a lone 150 (total 150) rejects; 300 and -100 (total 200) passes
        // on, because |300| > 200.
        if (taoriamount.abs().compareTo(totalAmt.abs()) <= 0 && minTaoriamount.abs().compareTo(totalAmt.abs()) <= 0) {
            return true;
        }

        // For a positive total, the largest entry gives up the whole total. In the 300 / -100
        // example it becomes 100, so the own side then sums to zero. Its local amount likewise
        // loses locTotalAmt.
        if (totalAmt.compareTo(BigDecimal.ZERO) > 0) {
            info.setTaoriamount(taoriamount.subtract(totalAmt));
            info.setTlocalcur(tlocalcur.subtract(locTotalAmt));
        } else {
            // For a zero or negative total, the smallest entry is reduced by the total; a zero
            // total leaves it unchanged.
            minInfo.setTaoriamount(minTaoriamount.subtract(totalAmt));
            minInfo.setTlocalcur(minTlocalcur.subtract(locTotalAmt));
        }
        // false means the single-sided pick is allowed, with the entry above now changed in place.
        return false;
    }


    /**
     * 检查勾稽金额和拆分勾稽
     *
     * @param entityInfos
     * @param resultMap
     * @return
     */
    private Map<String, Object> checkEntity(List<ManualReconciliationEntityInfo> entityInfos, Map<String, Object> resultMap) {
        // The first failing entry stops the loop; the caller's map is filled and returned.
        for (ManualReconciliationEntityInfo entityInfo : entityInfos) {
            if ("B".equals(entityInfo.getBillstatus())) {
                resultMap.put("success", false);
                resultMap.put("message", ResManager.loadKDString("提交转下期的数据不允许勾稽。", "ManualReconciliationCashService_0", "fi-ict-business", new Object[0]));
                return resultMap;
            }
            BigDecimal oriamount = entityInfo.getOriamount();
            BigDecimal aoriamount = entityInfo.getAoriamount();
            BigDecimal taoriamount = entityInfo.getTaoriamount();

            // odc is -1 for a negative original amount and 1 otherwise, so the checks below
            // compare amounts in the original amount's direction.
            BigDecimal odc = BigDecimal.ZERO.compareTo(oriamount) > 0 ? new BigDecimal(-1) : BigDecimal.ONE;
            if (BigDecimal.ZERO.compareTo(taoriamount) == 0) {
                resultMap.put("success", false);
                resultMap.put("message", ResManager.loadKDString("本次勾稽金额不能为0。", "ManualReconciliationConvertToManualReconciliation_2", "fi-ict-business", new Object[0]));
                return resultMap;
            }
            // Rejects when this time's amount has the opposite sign to the original amount.
            if (BigDecimal.ZERO.compareTo(taoriamount.multiply(odc)) > 0) {
                resultMap.put("success", false);
                resultMap.put("message", ResManager.loadKDString("本次勾稽金额不能小于0。", "ManualReconciliationConvertToManualReconciliation_5", "fi-ict-business", new Object[0]));
                return resultMap;
            }
            // Rejects when the already reconciled amount (added as stored) plus this time's signed
            // amount exceeds the signed original. Example: original -500, already 200, this time
            // -400 gives 500 < 600, so it is rejected.
            if (oriamount.multiply(odc).compareTo(aoriamount.add(taoriamount.multiply(odc))) < 0) {
                resultMap.put("success", false);
                resultMap.put("message", ResManager.loadKDString("勾稽金额不能大于原始金额，期望数据已勾稽。", "ManualReconciliationConvertToManualReconciliation_3", "fi-ict-business", new Object[0]));
                return resultMap;
            }
        }

        // success is left untouched when every entry passes, or when the list is empty.
        return resultMap;
    }

}
