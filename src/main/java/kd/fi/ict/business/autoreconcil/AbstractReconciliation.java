/*
 * Runs automatic reconciliation between an organization and its opposite organization for one
 * scheme, period and currency. reconcile stores the condition and then reads it through three
 * steps in order: query, match, save. queryOpenRecords first fetches matching voucher ids, then
 * loads full records in chunks of 1000 and sorts them. matchPairs groups records by the subclass's
 * balance key and pairs each unused record with one partner, preferring the other organization.
 * saveCheckRecords runs inside a new transaction and builds one bill per pair, marks the records
 * in chunks of 999, and writes a check log. Subclasses supply the SQL, grouping, pairing tests and
 * bill building. setDataSynContext must be called before reconcile, which writes its finished tip
 * to that context.
 */
package kd.fi.ict.business.autoreconcil;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.business.autoreconcil.impl.CashItemReconciliationImp;
import kd.fi.ict.business.autoreconcil.util.BuildCrossRecordUtils;
import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.handle.ProgressResult;
import kd.fi.ict.common.GenBillNoHelper;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.enums.RecordBillStatus;
import kd.fi.ict.pullcheck.PuchLogFactory;
import kd.fi.ict.util.ICTResManagerUtils;

/**
 * 自动对账：查出两组织间未核销的关联记录，按余额分组两两匹配，每对生成一张对账单并核销
 */
public abstract class AbstractReconciliation {

    /**
     * Maximum number of voucher ids in one IN list when loading records.
     */
    private static final int BATCH_SIZE = 1000;

    /** 本次对账单涉及的凭证 */
    protected Set<Long> checkVchIds = new HashSet<Long>(16);

    /**
     * Set only through setDataSynContext. reconcile dereferences it at the end, so it must be set
     * first.
     */
    protected ProgressContext pgsCtx;

    /**
     * Replaced at the start of each reconcile call. The query, condition and save steps of that
     * call all read it.
     */
    private AutoCondition condition;

    public void setDataSynContext(ProgressContext progressContext) {
        this.pgsCtx = progressContext;
    }

    public ProgressResult reconcile(AutoCondition autoCondition) {
        this.condition = autoCondition;
        // Reset so that voucher ids from an earlier call on the same instance do not carry over.
        checkVchIds.clear();
        // The scheme is read only for its name in the final message.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(autoCondition.getSchemeId(), "ict_verifyscheme");
        // Querying and matching run before the transaction opens, so only the writes are inside
        // it.
        List<List<RelRecord>> pairs = matchPairs(queryOpenRecords());
        // requiresNew opens a transaction of its own. The bill save, record updates and check log
        // in saveCheckRecords all commit or roll back together.
        try (TXHandle tx = TX.requiresNew("autoReconciliation")) {
            try {
                saveCheckRecords(pairs);
            } catch (RuntimeException e) {
                // Marks the transaction for rollback before rethrowing, so closing the handle
                // discards any bills or updates that were already written.
                tx.markRollback();
                throw e;
            }
        }
        // Built even when no pair matched, because saveCheckRecords then returns without writing
        // anything.
        String msg = String.format(ICTResManagerUtils.getPgsAutoReconFinished(), scheme.getString("name"),
                getOrgName(autoCondition.getOrgId()), getOrgName(autoCondition.getOpOrgId()));
        pgsCtx.setAllProgressTip(pgsCtx.getTaskId(), msg);
        // Reports success whenever no exception escaped, including when zero bills were made.
        return new ProgressResult(true, msg);
    }

    /** 按凭证分批查出本方与对方未核销的关联记录 */
    private List<RelRecord> queryOpenRecords() {
        // The first pass selects only voucher ids. getIdSqlSelect must therefore expose an
        // fvoucherid column, which is read below.
        SqlBuilder idSql = new SqlBuilder();
        idSql.append(getIdSqlSelect());
        appendCondition(idSql);
        List<Object> vchIds = DB.query(DBRoute.of("fi"), idSql, rs -> {
            List<Object> ids = new ArrayList<Object>(16);
            while (rs.next()) {
                ids.add(rs.getLong("fvoucherid"));
            }
            return ids;
        });
        List<RelRecord> records = new ArrayList<RelRecord>(vchIds.size());
        // With 2,500 voucher ids the partitions hold 1000, 1000 and 500 ids, so queryRelRecord
        // runs three times.
        for (List<Object> part : Lists.partition(vchIds, BATCH_SIZE)) {
            records.addAll(queryRelRecord(part));
        }
        // The sort gives a fixed order that decides which record matchPairs tries first. All three
        // keys must be non-null, or the comparator throws.
        records.sort(Comparator.comparing(RelRecord::getVoucherId).thenComparing(RelRecord::getVoucherEntryId)
                .thenComparing(RelRecord::getId));
        return records;
    }

    /**
     * Builds the record query for one chunk: the subclass select, then the shared where clause,
     * then the voucher id IN list.
     */
    protected SqlBuilder getBatchExecSql(List<Object> vchIds) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(getSqlSelect());
        appendCondition(sql);
        sql.appendIn(" and fvoucherid ", vchIds);
        return sql;
    }

    private void appendCondition(SqlBuilder sql) {
        Long org = condition.getOrgId();
        Long opOrg = condition.getOpOrgId();
        // Each append binds its parameters in order, so the clauses must stay in the same sequence
        // as their values.
        sql.append(" where fperiodid = ?", condition.getPeriodId());
        sql.append(" and fschemeid = ?", condition.getSchemeId());
        sql.append(" and fbillstatus = ?", RecordBillStatus.NORMAL.getValue());
        // Only records that are unchecked or partly checked are candidates.
        sql.appendIn(" and fstatus ", new String[] {CheckStatus.NONE.getValue(), CheckStatus.PART_CHECK.getValue()});
        // Takes records booked by either side against the other, so both organizations' records
        // come back in one query.
        sql.append(" and ((forgid = ? and foporgid = ?) or (forgid = ? and foporgid = ?))", org, opOrg, opOrg, org);
        // Cash flow reconciliation filters on the converted currency column, and account
        // reconciliation filters on the record currency column.
        sql.append(isCashFlow() ? " and fconcurrencyid = ?" : " and fcurrencyid = ?", condition.getCurrencyId());
    }

    /** 余额相同的记录为一组，组内先找对方组织、再找本组织的记录配对，每条记录只用一次 */
    private List<List<RelRecord>> matchPairs(List<RelRecord> records) {
        // LinkedHashMap keeps groups in first-seen order, which follows the sorted records.
        HashMap<BigDecimal, List<Long>> amtGroup = new LinkedHashMap<BigDecimal, List<Long>>(16);
        // Maps an entry id to the records on that entry. Groups hold entry ids, and this map turns
        // them back into records.
        Map<Long, List<RelRecord>> entryRecords = new HashMap<Long, List<RelRecord>>(16);
        for (RelRecord record : records) {
            queryAmtGroup(record, amtGroup);
            entryRecords.computeIfAbsent(record.getVoucherEntryId(), k -> new ArrayList<RelRecord>(1)).add(record);
        }
        List<List<RelRecord>> pairs = new ArrayList<List<RelRecord>>(16);
        // Shared across all groups, so a record is paired at most once even if it appears in
        // several groups.
        Set<Long> used = new HashSet<Long>(16);
        for (List<Long> vchEntryIds : amtGroup.values()) {
            // LinkedHashSet keeps the sorted order and drops a record listed twice when a group
            // names the same entry id more than once.
            Set<RelRecord> group = new LinkedHashSet<RelRecord>(vchEntryIds.size());
            vchEntryIds.forEach(id -> group.addAll(entryRecords.get(id)));
            for (RelRecord record : group) {
                // Skips a record that was already taken as the partner of an earlier record.
                if (used.contains(record.getId())) {
                    continue;
                }
                // Boolean false sorts before true, so records of the other organization come
                // first, and the stable sort keeps their order within each side. For example, if A
                // is from org 1 and the candidates are B (org 1) and C (org 2), C is tried before
                // B. The first candidate passing checkSingle and compareAmt is taken.
                group.stream().filter(o -> o != record && !used.contains(o.getId()))
                        .sorted(Comparator.comparing(o -> o.getOrg().equals(record.getOrg())))
                        .filter(o -> checkSingle(record, o) && compareAmt(record, o))
                        .findFirst().ifPresent(o -> {
                            used.add(record.getId());
                            used.add(o.getId());
                            // The driving record is always first in the pair. A record that finds
                            // no partner stays unused and can still be chosen later as someone
                            // else's partner.
                            pairs.add(Lists.newArrayList(record, o));
                        });
            }
        }
        return pairs;
    }

    /** 每对生成一张对账单，核销关联记录，记录核销金额日志并更新余额 */
    private void saveCheckRecords(List<List<RelRecord>> pairs) {
        // With no pairs there is no bill number, no update and no log.
        if (pairs.isEmpty()) {
            return;
        }
        // The prefix is the organization's bill number, then the current time to the second, then
        // the auto check type. The index suffix is padded to at least two digits, so the first
        // bill ends in 01 and the twelfth in 12.
        String billNoPrefix = GenBillNoHelper.genBillNo(condition.getOrgId())
                + DateUtils.formatString(new Date(), "yyyyMMddHHmmss") + BuildCrossRecordUtils.CHECKTYPE_AUTO;
        // buildRecEntity fills this with the record ids of each pair, so capacity is two per pair.
        List<Long> recordParam = new ArrayList<Long>(pairs.size() * 2);
        DynamicObject[] bills = new DynamicObject[pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            bills[i] = buildRecEntity(pairs.get(i), billNoPrefix + String.format("%02d", i + 1), condition, recordParam);
        }
        // Bills are saved before the records are marked, both inside the caller's transaction.
        SaveServiceHelper.save(bills);
        // Ids are joined into the SQL text in chunks of 999, and the only bound parameter is the
        // update time. 2,100 ids give chunks of 999, 999 and 102.
        for (List<Long> part : Lists.partition(recordParam, 999)) {
            DB.execute(DBRoute.of("fi"), updateRecordSql(StringUtils.join(part.toArray(), ",")), new Object[] {new Date()});
        }
        PuchLogFactory.getPuchLog(isCashFlow() ? "ict_relcfrecord" : "ict_relacctrecord")
                .setAddCheckLog(bills, OperationType.AUTOCHECK);
    }

    private boolean isCashFlow() {
        // Only the cash flow implementation counts as cash flow. Any other subclass uses the
        // account tables and columns.
        return this instanceof CashItemReconciliationImp;
    }

    private String getOrgName(Long orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name",
                new QFilter("id", "=", orgId).toArray()).getString("name");
    }

    /** 按余额分组：余额 -> 凭证分录id */
    protected abstract void queryAmtGroup(RelRecord relRecord, HashMap<BigDecimal, List<Long>> amtGroup);

    /** 按凭证id查询关联记录 */
    protected abstract List<RelRecord> queryRelRecord(List<Object> vchIds);

    /** 同一组织的两条记录能否配对 */
    public abstract boolean checkSingle(RelRecord thisDyObj, RelRecord oppoDyObj);

    /** 两条记录金额是否相抵 */
    public abstract boolean compareAmt(RelRecord thisDyObj, RelRecord oppoDyObj);

    /**
     * Select part of the id-only first pass. It must yield fvoucherid.
     */
    protected abstract String getIdSqlSelect();

    /**
     * Select part placed before the shared where clause in getBatchExecSql.
     */
    protected abstract String getSqlSelect();

    /** 核销关联记录的SQL：一个参数（最后更新时间），ids 为逗号分隔的记录id */
    protected abstract String updateRecordSql(String ids);

    public abstract String getNotifyRelationTable();

    public abstract String getOppNotifyRelationTable();

    /** 由一对记录构建对账单，记录id加入 recordParam */
    protected abstract DynamicObject buildRecEntity(List<RelRecord> record, String billNo, AutoCondition autoCondition,
            List<Long> recordParam);
}
