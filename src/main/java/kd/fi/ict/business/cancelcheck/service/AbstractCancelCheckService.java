/*
 * Cancels verification logs one at a time and returns the amounts they had consumed to the related
 * records. For each log, cancelCheck locks the related record ids and opens a new transaction. In
 * it, dealAudit decides which entries are cancelled in full or in part, the log is trimmed or
 * deleted, and dealRecord adds the deducted amounts back onto the related balances and resets
 * their check status. Subclasses supply the record entity and field names, the per-entry deduction
 * rows, the entry update and the mutex entity name. A failing log is rolled back and reported
 * while the remaining logs continue.
 */
package kd.fi.ict.business.cancelcheck.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.business.cancelcheck.bean.AuditRecord;
import kd.fi.ict.business.cancelcheck.bean.AuditRecordRow;
import kd.fi.ict.business.cancelcheck.bean.CancelCheckRecord;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.IPuchAmtLog;
import kd.fi.ict.pullcheck.PuchLogFactory;
import kd.fi.ict.util.IctDataMutexUtil;
import kd.fi.ict.util.QFBuilder;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractCancelCheckService {
    /**
     * Precision map shared by every calculateAmt call made through this service instance, so each
     * currency is loaded at most once per instance.
     */
    private Map<Long, Integer> curAmtPrecisions = new HashMap<>();
    protected Log LOGGER = LogFactory.getLog(AbstractCancelCheckService.class);

    /**
     * 取消核销
     *
     * @param logEntityId 核销记录表单
     * @param checkLogs   核销记录
     * @param voucherids  凭证id，为空时不处理无差额记录
     * @return 核销记录主键与错误信息
     */
    public Map<Object, String> cancelCheck(String logEntityId, DynamicObject[] checkLogs, List<Long> voucherids) {
        // Keyed by the pk of each log that failed; successful logs get no entry, so an empty map
        // means every log was cancelled.
        Map<Object, String> pkErrorMsgMap = new HashMap<>(checkLogs.length);
        CancelCheckRecord recordEntity = getRecord();
        // One amount log is shared by all check logs in the call. Its updateAmt is called at the
        // end of the loop, and also before throwing on a lock failure.
        IPuchAmtLog checkBalLog = PuchLogFactory.getPuchLog(recordEntity.getEntityId());
        // 每个核销记录单独事务
        for (DynamicObject checkLog : checkLogs) {
            DynamicObjectCollection entries = checkLog.getDynamicObjectCollection("entryentity");
            Set<Long> recordIds = entries.stream().map(x -> x.getLong("relrecordid")).collect(Collectors.toSet());
            // 申请互斥锁
            Map<Long, String> failedRequireMutex = IctDataMutexUtil.requireMutex(relRecordEntityName(), recordIds);
            // A lock failure ends the whole call with an exception rather than an error entry.
            // Logs handled earlier in the loop have already committed in their own transactions.
            if (failedRequireMutex.size() > 0) {
                IctDataMutexUtil.batchRelease(relRecordEntityName(), recordIds);
                // 已提交的取消核销先记入金额
                checkBalLog.updateAmt(OperationType.CANCELCHECK);
                throw new KDBizException(ResManager.loadKDString("申请网络互斥锁失败，请稍后再试。", "AbstractCancelCheckService_0", "fi-ict-business"));
            }
            // requiresNew gives each log its own transaction, so a rollback for one log leaves the
            // logs before it committed.
            try (TXHandle tx = TX.requiresNew("cancelCheckService")) {
                try {
                    // 此方法可能改变核销记录的金额
                    // key:是否全额取消；value：待更新或删除的关联记录
                    Pair<Boolean, List<AuditRecordRow>> dealResult = dealAudit(checkLog, voucherids);
                    Boolean isAllCancel = dealResult.getLeft();
                    // For a partial cancel the log is kept. Rows matched by entry id are removed
                    // when fully deducted and otherwise reduced by deductEntry.
                    if (!isAllCancel) {
                        Map<Long, AuditRecordRow> drMap = dealResult.getRight().stream().collect(Collectors.toMap(x -> x.getEntryId(), x -> x));
                        // Iterates from the end so that removing a row does not shift the indexes
                        // still to be visited.
                        for (int i = entries.size() - 1; i >= 0; i--) {
                            DynamicObject entry = entries.get(i);
                            AuditRecordRow dr = drMap.get(entry.getLong("id"));
                            if (dr != null) {
                                if (dr.isFullDeduct()) {
                                    entries.remove(i);
                                } else {
                                    deductEntry(entry, dr);
                                }
                            }
                        }
                    }
                    // Runs inside the same transaction, so a balance-check failure there also
                    // rolls back the changes to the log.
                    dealRecord(dealResult.getRight(), recordEntity);
                    //记录核销日志
                    checkBalLog.setDeductCheckLog(dealResult.getRight(), OperationType.CANCELCHECK);
                    // 1、全额取消
                    if (isAllCancel) {
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(logEntityId), new Object[]{checkLog.getPkValue()});
                    } else {
                        // 2、部分取消
                        SaveServiceHelper.save(new DynamicObject[]{checkLog});
                    }
                } catch (Exception ex) {
                    // The exception is caught after the rollback is marked so that the loop
                    // continues with the next log; only its message is returned.
                    tx.markRollback();
                    LOGGER.error(ex);
                    // 获取错误信息
                    pkErrorMsgMap.put(checkLog.getPkValue(), ex.getMessage());
                } finally {
                    // Locks are released for each log whether it succeeded or failed.
                    IctDataMutexUtil.batchRelease(relRecordEntityName(), recordIds);
                }
            }
        }
        checkBalLog.updateAmt(OperationType.CANCELCHECK);
        return pkErrorMsgMap;
    }

    /**
     * 取消核销的处理逻辑
     *
     * @param checkLog   核销记录
     * @param voucherids 凭证id
     * @return key:是否全额取消；value：待更新或删除的关联记录
     */
    private Pair<Boolean, List<AuditRecordRow>> dealAudit(DynamicObject checkLog, List<Long> voucherids) {
        // Only check type "3" with a non-empty voucher list goes through the no-difference path.
        // Every other log is cancelled in full, with each entry becoming a fully deducted row.
        String checktype = checkLog.getString("checktype");
        if ("3".equals(checktype) && voucherids != null && !voucherids.isEmpty()) {
            return dealNoDiffAudit(checkLog, voucherids);
        }
        DynamicObjectCollection entries = checkLog.getDynamicObjectCollection("entryentity");
        List<AuditRecordRow> deductRecords = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            AuditRecordRow deductRecord = getDeductInfo(checkLog, entry);
            deductRecord.setFullDeduct(true);
            deductRecords.add(deductRecord);
        }
        return Pair.of(true, deductRecords);
    }

    /**
     * 查找并处理无差额记录
     *
     * @param checkLog
     * @param voucherids
     * @return
     */
    private Pair<Boolean, List<AuditRecordRow>> dealNoDiffAudit(DynamicObject checkLog, List<Long> voucherids) {
        // Entries whose voucher is in voucherids are cancelled in full and their diffAmt values
        // summed; the rest are unmatched. Example: matched diffAmt values of 100 and -30 give 70,
        // which is then offset against unmatched credit-direction rows.
        DynamicObjectCollection entries = checkLog.getDynamicObjectCollection("entryentity");
        List<AuditRecordRow> deductRecords = new ArrayList<>(entries.size());
        // 凭证不在voucherids内的行
        Set<AuditRecordRow> unMatchRecords = Sets.newHashSetWithExpectedSize(entries.size());
        // 所有records
        List<AuditRecordRow> allRecords = new ArrayList<>(entries.size());
        // 无差额抵销总金额
        BigDecimal diffAmt = BigDecimal.ZERO;
        for (DynamicObject entry : entries) {
            long voucherid = entry.getLong("voucherid");
            AuditRecordRow deductRecord = getDeductInfo(checkLog, entry);
            if (voucherids.contains(voucherid)) {
                diffAmt = diffAmt.add(deductRecord.getDiffAmt());
                deductRecord.setFullDeduct(true);
                deductRecords.add(deductRecord);
            } else {
                unMatchRecords.add(deductRecord);
            }
            allRecords.add(deductRecord);
        }
        // 无差额抵销总金额不为0，则尝试抵扣不匹配的行
        if (diffAmt.compareTo(BigDecimal.ZERO) != 0) {
            deductNoMatchRow(deductRecords, unMatchRecords, diffAmt);
        }
        // 如果扣减后剩余的不匹配行不足两个组织，则处理为全额取消
        Set<Long> orgIdSet = unMatchRecords.stream().map(x -> x.getOrgId()).collect(Collectors.toSet());
        // Counts the orgs among unmatched rows still left after offsetting; partially offset rows
        // stay in the set. If fewer than two orgs remain, the partial result is dropped: every row
        // is flagged full and reAmt undoes any scaling from calculateAmt, so the whole log is
        // cancelled with its original amounts.
        if (orgIdSet.size() < 2) {
            allRecords.forEach(v -> {
                v.setFullDeduct(true);
                // 恢复所有行的原金额
                v.reAmt();
            });
            deductRecords = allRecords;
            return Pair.of(true, deductRecords);
        }
        // false means a partial cancel, and deductRecords then holds the matched rows plus the
        // unmatched rows that were offset.
        return Pair.of(false, deductRecords);
    }

    /**
     * 无差额与正数差额抵销后，负数核销记录被扣减掉
     * 无差额与负数差额抵销后，正数核销记录被扣减掉
     * @param deductRecords
     * @param unMatchRecords
     * @param diffAmt
     */
    private void deductNoMatchRow(List<AuditRecordRow> deductRecords, Set<AuditRecordRow> unMatchRecords, BigDecimal diffAmt) {
        Map<String, List<AuditRecordRow>> dcRecordsMap = unMatchRecords.stream().collect(Collectors.groupingBy(o -> o.getAbsDc()));
        String deductDc = "";
        // 无差额与正数差额抵销后，抵销负数核销记录
        if (diffAmt.compareTo(BigDecimal.ZERO) > 0) {
            deductDc = AuditRecordRow.DC_CREDIT;
        } else {
            // 无差额与负数差额抵销后，抵销正数核销记录
            diffAmt = diffAmt.abs();
            deductDc = AuditRecordRow.DC_DEBIT;
        }
        List<AuditRecordRow> dcRecords = dcRecordsMap.get(deductDc);
        // 按金额从大到小排序
        Collections.sort(dcRecords);
        // Example: diffAmt 150 against rows of 100 and 80. The 100 row is fully offset and removed
        // from unMatchRecords, leaving 50. The 80 row gets deductAmt 50, calculateAmt scales it to
        // 50/80 of its amounts, and the loop stops at zero.
        for (AuditRecordRow dr : dcRecords) {
            BigDecimal deductAmt = BigDecimal.ZERO;
            BigDecimal absAmt = dr.getAbsAmt();
            if (absAmt.compareTo(diffAmt) <= 0) {
                // 核销记录不大于剩余被抵销的金额，则此条被抵销记录将被完全抵销
                deductAmt = absAmt;
                unMatchRecords.remove(dr);
            } else {
                // 否则，剩余的差额将部分抵销此核销记录
                deductAmt = diffAmt;
            }
            // 这里可能会改变核销记录的金额
            dr.calculateAmt(deductAmt, this.curAmtPrecisions);
            // Each offset row is added to deductRecords, so its scaled amounts are what dealRecord
            // returns to the related record.
            deductRecords.add(dr);
            diffAmt = diffAmt.subtract(deductAmt);
            if (diffAmt.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
        }
    }

    /**
     * 循环核销记录，并更新关联记录余额
     *
     * @param dRecords
     */
    private void dealRecord(List<AuditRecordRow> dRecords, CancelCheckRecord recordEntity) {
        // Rows that share a related record id are summed first, so each record is loaded and
        // updated once per call.
        Map<Long, AuditRecord> recordMap = Maps.newHashMapWithExpectedSize(dRecords.size());
        addToRecordMap(recordMap, dRecords);
        // 分到999一批
        List<List<Object>> partList = Lists.partition(new ArrayList<>(recordMap.keySet()), 999);
        for (List<Object> part : partList) {
            QFBuilder idFilterBuilder = new QFBuilder("id", "in", part);
            // 判断状态变更，更新勾稽状态
            DynamicObject[] records = BusinessDataServiceHelper.load(recordEntity.getEntityId(), recordEntity.getSelectFields(), idFilterBuilder.toArray());
            for (DynamicObject record : records) {
                AuditRecord deductRecord = recordMap.get(record.getLong("id"));
                // 更新余额
                BigDecimal newOriBal = record.getBigDecimal(recordEntity.getOriBalFiled()).add(deductRecord.getAmt());
                BigDecimal newLocBal = record.getBigDecimal(recordEntity.getLocBalFiled()).add(deductRecord.getAmtloc());
                record.set(recordEntity.getOriBalFiled(), newOriBal);
                record.set(recordEntity.getLocBalFiled(), newLocBal);
                // Only the ict_relcfrecord entity also restores its converted-amount balance.
                if (recordEntity.getEntityId().equals("ict_relcfrecord")) {
                    BigDecimal convertamtbal = record.getBigDecimal(recordEntity.getConvertamtbal());
                    record.set(recordEntity.getConvertamtbal(), convertamtbal.add(deductRecord.getConvertamt()));
                }
                // 原币金额不应小于未勾稽的金额
                BigDecimal amtloc = record.getBigDecimal(recordEntity.getAmtloc());
                // Compares absolute values, so the check holds for either sign. Throwing here
                // rolls back the whole log's transaction, and the message becomes that log's
                // error.
                if (newLocBal.abs().compareTo(amtloc.abs()) > 0) {
                    LOGGER.info("{}内码：{},未勾稽金额：{},原币金额：{}", recordEntity.getEntityId(), record.get("id"), newLocBal, amtloc);
                    throw new KDBizException(ResManager.loadKDString("原币金额不能小于未勾稽金额。", "CancelCheckOpService_3", "fi-ict-opplugin"));
                }
                // 更新勾稽状态
                BigDecimal locBal = record.getBigDecimal(recordEntity.getLocBalFiled());
                BigDecimal locAmt = record.getBigDecimal(recordEntity.getLocAmountField());
                // locBal reads the value just set. Example: with amount 1000, a balance of 800
                // plus 200 restored gives 1000, so the status becomes none; a balance of 300 plus
                // 200 gives 500, which is partly checked. Both branches stamp the update time.
                if (locBal.compareTo(locAmt) == 0) {
                    // 未勾稽
                    record.set(recordEntity.getStatusFiled(), CheckStatus.NONE.getValue());
                    record.set(recordEntity.getLastupdateTime(), new Date());
                } else {
                    // 部分勾稽
                    record.set(recordEntity.getStatusFiled(), CheckStatus.PART_CHECK.getValue());
                    record.set(recordEntity.getLastupdateTime(), new Date());
                }
            }
            SaveServiceHelper.save(records);
        }
    }

    /**
     * 金额聚合处理
     *
     * @param recordMap
     * @param records
     */
    private void addToRecordMap(Map<Long, AuditRecord> recordMap, List<AuditRecordRow> records) {
        // Null or empty input leaves the map unchanged.
        if (records == null || records.isEmpty()) {
            return;
        }
        for (AuditRecordRow dr : records) {
            AuditRecord deductRecord = recordMap.get(dr.getRecordId());
            // A new AuditRecord starts at zero, so addAmt simply copies in the first row for each
            // record id.
            if (deductRecord == null) {
                deductRecord = new AuditRecord();
                recordMap.put(dr.getRecordId(), deductRecord);
            }
            deductRecord.addAmt(dr);
        }
    }

    /**
     * 关联记录的实体及字段
     */
    public abstract CancelCheckRecord getRecord();

    /**
     * 获取分录的扣减信息
     */
    public abstract AuditRecordRow getDeductInfo(DynamicObject checkLog, DynamicObject entry);

    /**
     * 扣减分录金额
     */
    public abstract void deductEntry(DynamicObject entry, AuditRecordRow deductRecord);

    /**
     * 关联记录实体名称
     */
    protected abstract String relRecordEntityName();
}
