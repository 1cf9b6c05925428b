/*
 * Turns posted general-ledger vouchers into reconciliation flow records for each permitted
 * accounting org and book type, and also runs an initialisation pass that imports opening
 * balances. Both public entry points go through doOrgBatchExecute, which expands and
 * permission-filters the orgs, takes a distributed lock per org and verification type, and reports
 * progress through the shared ProgressContext. A pull queries voucher ids and works through them
 * in batches of 1000. Each batch is grouped by org-book-period and filtered against the last pull
 * timestamp, then matched to verification-scheme entries, turned into RelRecord objects,
 * de-duplicated against records already stored and passed to saveRelRecords. Pull-log rows are
 * saved once per book after its last batch. Subclasses supply form keys, field names, verification
 * type and the item-tree lookup, and may override the hooks that build, filter and save records.
 */
package kd.fi.ict.business.intertrans.syndata;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.bean.VerifyScheme;
import kd.fi.ict.business.bean.VerifySchemeEntry;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.utils.AssgrpHandler;
import kd.fi.ict.business.intertrans.utils.PullDataLogUtils;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheKey;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.constant.PullDataLogField;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.RecordBillStatus;
import kd.fi.ict.enums.VerifyType;
import kd.fi.ict.lock.LockKey;
import kd.fi.ict.util.AccountServiceHelper;
import kd.fi.ict.util.ICTResManagerUtils;
import kd.fi.ict.util.ICTUtils;
import kd.fi.ict.util.PeriodUtil;
import kd.fi.ict.util.PermissonType;
import kd.fi.ict.util.RelRecordUtils;
import kd.fi.ict.util.VerifySchemaUtils;

/**
 * Instances hold lazily filled caches in plain HashMaps: scheme entries per book, assist types and
 * value sources. These are never cleared, so scheme changes made while an instance is alive are
 * not seen by it.
 */
public abstract class AbstractRelRecord implements IRelRecord{

    /**
     * Used only for error reporting: when a book is skipped or fails, its org name and an error
     * message are stored here under a user-specific key, the message under the same key with an
     * "_error" suffix.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.PUCHDATA);
    protected static final int INIT_CAPACITY = 32;
    //日志对象
    protected static final Log log = LogFactory.getLog(AbstractRelRecord.class);
    //单次最大量
    protected static final int MAX_COUNT = 1000;
    /**
     * Format for org/book keys, e.g. org 100 and book 2 give "100_2"; the distributed lock key
     * reuses it with the verification-type lock key in place of the book id.
     */
    protected static final String orgAndBookTypeKey = "%s_%s";
    //查询字段
    protected static final String selectFields = "id,masterid,transactiontype, entryentity.account account,entryentity.account.masterid acctmasterid,"
            + "entryentity.cashflowitem cashflowitem,entryentity.cashflowitem.masterid cfmasterid,"
            + "entryentity.commonassgrp.fbasedataid commonbasedata, entryentity.interiorassgrp.flexfield interiorassgrp";

    /**
     * Columns read from the record form to find a book's earliest record; isinitrecord equal to
     * "1" marks a record written by initialisation.
     */
    private static final String[] pulllogField = new String[]{"org", "booktype", "ori_period", "isinitrecord"};
    //账簿对应的核销方案分录缓存
    private Map<AccountBookInfo, Map<Long, VerifySchemeEntry>> bookInfoToSchemaEntry = new HashMap<>(32);
    /**基础资料辅助核算类型缓存*/
    private Map<Object, DynamicObject> asstActTypeMap;
    /**核算维度对应取值来源*/
    private Map<String, String> valueSource;
    /**过滤参数*/
    protected FilterParam filterParam;
    /**
     * Progress is keyed by task id: the "wrap" values track whole books, the "all" values are what
     * the user sees.
     */
    protected ProgressContext pgsCtx;

    protected AtomicBoolean isException = new AtomicBoolean(false);

    /**
     * Both arguments are read on almost every step of a run; nothing here checks them for null.
     */
    public AbstractRelRecord(FilterParam param, ProgressContext pgsCtx) {
        this.filterParam = param;
        this.pgsCtx = pgsCtx;
    }

    /**
     * 初始化核销流水
     */
    @Override
    public void initRelRecord() {
        // Passing true makes the driver call importInitBal for each book that has not yet been
        // initialised, instead of pulling vouchers.
        doOrgBatchExecute(true);
    }

    /**
     * 是否已初始化核销流水
     * @param acctBook
     * @return
     */
    private boolean isInitRelRecord(AccountBookInfo acctBook) {
        // Built with the same pattern getEarliestRecord uses for its key, so the containsKey
        // lookup below can match.
        String key = String.format(orgAndBookTypeKey, acctBook.getOrgId(), acctBook.getBookTypeId());
        //确认是否有启用期间，启用期间等于0则表明未开账或连开账都没开
        if(acctBook.getStartPeriodId() == 0)
            return false;
        //当前已拉取过的核销流水的核算组织、账簿向量
        Map<String, Tuple<Long, String>> initDoneRecord = getEarliestRecord(acctBook.getOrgId(), acctBook.getBookTypeId());
        // A book counts as initialised only when its earliest record carries isinitrecord "1"; a
        // book whose earliest record came from an ordinary pull does not.
        return initDoneRecord.containsKey(key) && "1".equals(initDoneRecord.get(key).item2);
    }

    /**
     * 初始化期初余额
     * @param acctBookInfo
     */
    private void importInitBal(AccountBookInfo acctBookInfo) {
        // 获取当日期间所属账套
        Long curAccountTableId = AccountRefUtils.getCurDateAccountTableId(acctBookInfo.getOrgId(), acctBookInfo.getBookTypeId(), filterParam.getBeginBookDate());
        // 获取核销方案
        DynamicObject[] verifySchemaLst = VerifySchemaUtils.getVerifySchema(acctBookInfo.getOrgId(), curAccountTableId, getVerifyType());
        // Schemes are those of the account table valid on the filter's begin date. Every entry of
        // every scheme is passed to importBalance, and its return value is ignored here.
        for (DynamicObject verifySchema : verifySchemaLst) {
            DynamicObjectCollection verifyEntitys = verifySchema.getDynamicObjectCollection("entryentity");
            for (DynamicObject verifyEntiry : verifyEntitys) {
                //导入期初余额
                importBalance(acctBookInfo, verifyEntiry);
            }
        }
    }

    /**
     * 导入初始化余额
     * @param accountBook
     * @param verifyEntiry
     * @return
     */
    protected String importBalance(AccountBookInfo accountBook,DynamicObject verifyEntiry){
        // Default hook does nothing and returns null; subclasses override it to import the opening
        // balance for one scheme entry.
        return null;
    }
    /**
     * 拉取核销流水
     */
    @Override
    public void pullDataRelRecord() {
        // Passing false makes the driver pull vouchers. It skips books whose start period is 0 and
        // books whose initialisation date is after the filter's begin date.
        doOrgBatchExecute(false);
    }

    /**
     * 拉取核销流水
     * @param bookInfo
     */
    private void pullDataRelRecord(AccountBookInfo bookInfo) {

        // Pull-log rows keyed "org-book-period" are gathered over every batch of this book and
        // saved once at the end; a later batch with the same key replaces the earlier row.
        Map<String, DynamicObject> pullLogMap = new HashMap<>(INIT_CAPACITY);

        // Schemes are loaded by org here, not by account table as on the init path; they feed the
        // item list used in the voucher filter.
        DynamicObject[] verifySchemaByOrgLst = VerifySchemaUtils.getVerifySchemaByOrg(bookInfo.getOrgId(), getVerifyType());

        QFilter[] qfVoucher = buildQfilter(bookInfo, verifySchemaByOrgLst);
        // buildQfilter returns a one-element array, so index 0 is the whole filter.
        log.info("- pulldata - 凭证过滤条件:{}", qfVoucher[0].toString());
        List<Long> voucherIds = new ArrayList<>(INIT_CAPACITY);
        // Only ids are read at this stage; full vouchers with entries are loaded one batch at a
        // time in vouchersGroupMap.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", "id", qfVoucher, null)) {
            while (dataSet.hasNext()) {
                voucherIds.add(dataSet.next().getLong("id"));
            }
        }
        // 凭证ID数量
        int totalCount = voucherIds.size();

        // 向上取整
        int batchCount = (int)Math.ceil(totalCount * 1.0 / MAX_COUNT);
        // The batch count is rounded up, e.g. 2,500 ids give 3 batches of 1000, 1000 and 500. No
        // ids give no batches, and only an empty pull-log save follows.
        for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
            // Cancellation is checked before each batch. Returning here also skips saving the pull
            // logs, so the timestamps do not advance; on the next run, the de-duplication by
            // voucher entry keeps records that were already saved from being stored twice.
            boolean cancel = pgsCtx.isCancel(pgsCtx.getTaskId());
            if(cancel){
                log.info("- pulldata - isCancle: true {} {}", bookInfo.getOrgId(), bookInfo.getOrgName());
                return;
            }
            // 每一批取MAX_COUNT条
            int formIndex = MAX_COUNT * batchIndex;
            // 合集凭证中的最后一批取止索引
            int toIndex = Math.min(MAX_COUNT * (batchIndex + 1), totalCount);
            // For batchIndex 2 of 2,500 ids this is the view over indexes 2000 to 2500; toIndex is
            // capped at totalCount.
            List<Long> batchVchIds = voucherIds.subList(formIndex, toIndex);
            // 核销流水保存
            batchSaveRelRecords(bookInfo, batchVchIds, pullLogMap);

            // Adds this book's share, scaled by the fraction of ids done, to the progress of
            // finished books; e.g. base 40, share 20, 1000 of 2500 done gives 40 + 20*1000/2500 =
            // 48. Multiplying before dividing keeps integer precision.
            int percent = pgsCtx.getWrapProgress(pgsCtx.getTaskId()) + pgsCtx.getWrapSingleProgress(pgsCtx.getTaskId()) * toIndex / totalCount;
            // 进度条提示
            String tipMsg = pgsCtx.getWrapProgressTip(pgsCtx.getTaskId()) + String.format(ICTResManagerUtils.getPgsDataPulldataing(), toIndex, totalCount);
            pgsCtx.setAllProgress(pgsCtx.getTaskId(), percent).setAllProgressTip(pgsCtx.getTaskId(), tipMsg);
        }
        // Saved only after all batches finish, so each period's stored timestamp marks this run;
        // vouchers modified after it are picked up again on the next pull.
        SaveServiceHelper.save(pullLogMap.values().toArray(new DynamicObject[0]));
        if(isException.get() && !filterParam.isIntellSchema()){
        }
    }

    /**
     * Shared driver for init and pull: orgs × book types, each under a lock, with progress
     * updates.
     */
    private void doOrgBatchExecute(boolean isInit){
        // 获取核算组织
        Set<Long> allSupOrg = ICTUtils.getChildOrgId(new HashSet<>(filterParam.getOrgIdLst()), true);
        String entityId = getFormKey();
        PermissonType perType = getPermissonType();
        // Intelligent-scheme runs check permission against the auto-pull entity and permission
        // instead of the subclass's own.
        if(filterParam.isIntellSchema()){
            // 智能拉取使用自动拉取的权限
            entityId = "ict_autopulldata";
            perType = PermissonType.JTNBJYPULL;
        }
        HasPermOrgResult permOrgResult = AccSysUtil.getAllPermOrgs(entityId,
                perType.getPermId());
        //是否有全部核算组织权限
        if (!permOrgResult.hasAllOrgPerm()) {
            // Narrows the org set in place to the orgs the user is permitted to use.
            allSupOrg.retainAll(permOrgResult.getHasPermOrgs());
        }

        List<Long> booktypeIdLst = filterParam.getBooktypeIdLst();

        // With no orgs or no book types left, the task is marked finished at 100% without doing
        // any work.
        if (!allSupOrg.isEmpty() && !booktypeIdLst.isEmpty()) {
            //组织、账簿的初始化核销流水日期
            Map<String, Date> orgInitDate = new HashMap<>(0);
            // Initialisation dates are loaded only for a pull; on the init path the map stays
            // empty, so the date check below never fires.
            if (!isInit) {
                //正常拉取核销流水日期不能早于初始化核销流水日期
                orgInitDate = RelRecordUtils.getOrgInitDate(getFormKey(), allSupOrg,
                        new HashSet<>(booktypeIdLst));
            }
            int totalCount = allSupOrg.size() * booktypeIdLst.size();
            int finishCount = 0;
            // Each book's share is integer division, e.g. 3 books give 33. The check above
            // guarantees totalCount is not 0.
            pgsCtx.setWrapSingleProgress(pgsCtx.getTaskId(), 100/totalCount);
            for (Long bookTypeId : booktypeIdLst) {
                List<AccountBookInfo> bookInfos = AccountBookInfo.of(allSupOrg, bookTypeId);
                // 每个账簿
                for (AccountBookInfo bookInfo : bookInfos) {
                    // Cancellation is checked before each book; returning here leaves the task
                    // without the finished flags that the end of this method sets.
                    boolean cancel = pgsCtx.isCancel(pgsCtx.getTaskId());
                    if(cancel){
                        log.info("- pulldata - isCancle: true {} {}", bookInfo.getOrgId(), bookInfo.getOrgName());
                        return;
                    }
                    String cacheKey = CacheKey.getUserKey(bookInfo.getOrgId(), bookInfo.getBookTypeId());
                    //初始化核销流水日期
                    String initOrgKey = CacheKey.getKey(bookInfo.getOrgId(), bookInfo.getBookTypeId());
                    // 初始化记账日期晚于拉取开始日期时，记录错误并跳过该账簿
                    if (!isInit && Objects.nonNull(orgInitDate.get(initOrgKey)) && orgInitDate.get(initOrgKey)
                                                                                               .after(
                                                                                                       filterParam.getBeginBookDate())) {
                        // The book is skipped because it was initialised after the requested begin
                        // date. Its org name and a localized message go to the cache. Since
                        // continue bypasses the finishCount increment, the book is not counted in
                        // progress.
                        cache.put(cacheKey, bookInfo.getOrgName());
                        cache.put(cacheKey + "_error", String.format(
                                ResManager.loadKDString("[%1$s]已抽取过总账业务数据，初始化记账日期不能大于总账业务日期。", "AbstractRelRecord_0", "fi-ict-business", new Object[0]),
                                bookInfo.getOrgName()));
                        continue;
                    }
                    //需要标注 当前拉取的类型，拉取的核算组织，拉取的账簿
                    pgsCtx.setWrapProgressTip(pgsCtx.getTaskId(), String.format(ICTResManagerUtils.getPgsDataPullStarted(), bookInfo.getOrgName(), finishCount, totalCount));
                    // The key uses the org id and the verification-type lock key, not the book
                    // type, so all books of one org are serialised for the same verification type
                    // across processes.
                    String key = String.format(orgAndBookTypeKey, bookInfo.getOrgId(), LockKey.getLockKeyByVerifyType(getVerifyType()));
                    // fastMode lock; tryLock returns at once instead of waiting, and
                    // try-with-resources releases the lock.
                    try(DLock dLock = DLock.create(key).fastMode()){
                        // If another run holds the lock, the book is only logged, yet it is still
                        // counted as finished below.
                        if (dLock.tryLock()) {
                            if (isInit) {
                                // On the init path, only books not already initialised have their
                                // balances imported.
                                if (!isInitRelRecord(bookInfo)) importInitBal(bookInfo);
                            }
                            //启用期间大于0时才拉取核销流水
                            else if (bookInfo.getStartPeriodId() > 0) pullDataRelRecord(bookInfo);
                        } else
                            log.info("- pulldata - 【数据抽取】:组织{}-{}正在抽取数据，请稍后再试！", bookInfo.getOrgId(), bookInfo.getOrgName());
                    } catch (Exception e) {
                        // Any failure records the org name and message in the cache, then is
                        // rethrown with error code "000", which stops all remaining books. The
                        // lock has already been closed before the catch block runs.
                        cache.put(cacheKey, bookInfo.getOrgName());
                        cache.put(cacheKey + "_error", e.getMessage());
                        log.error(e);
                        throw new KDBizException(e, new ErrorCode("000", e.getMessage()));
                    }
                    finishCount = finishCount + 1;
                    // 更新进度
                    pgsCtx.setWrapProgress(pgsCtx.getTaskId(), finishCount * 100/totalCount);
                    pgsCtx.setWrapProgressTip(pgsCtx.getTaskId(), String.format(ICTResManagerUtils.getPgsDataPullFinished(), bookInfo.getOrgName(), finishCount, totalCount));
                    pgsCtx.setAllProgress(pgsCtx.getTaskId(), pgsCtx.getWrapProgress(pgsCtx.getTaskId())).setAllProgressTip(pgsCtx.getTaskId(), pgsCtx.getWrapProgressTip(pgsCtx.getTaskId()));
                }
            }
            // The final tip reports totalCount of totalCount, even when some books were skipped.
            pgsCtx.setWrapProgressTip(pgsCtx.getTaskId(), String.format(ICTResManagerUtils.getPgsDataPullCompleted(), totalCount, totalCount));
            pgsCtx.setAllProgress(pgsCtx.getTaskId(), 100).setAllProgressTip(pgsCtx.getTaskId(), pgsCtx.getWrapProgressTip(pgsCtx.getTaskId()))
                    .setFinished(pgsCtx.getTaskId(), true).setCompleted(pgsCtx.getTaskId(), true);
        }else{
            // Same finished state as a completed run, reached when there was nothing to process.
            pgsCtx.setAllProgress(pgsCtx.getTaskId(), 100).setAllProgressTip(pgsCtx.getTaskId(), pgsCtx.getWrapProgressTip(pgsCtx.getTaskId()))
                    .setFinished(pgsCtx.getTaskId(), true).setCompleted(pgsCtx.getTaskId(), true);
        }
    }


    /**
     *
     * @param acctBook
     * @param voucherIds
     * @param pullLogMap
     */
    private void batchSaveRelRecords(AccountBookInfo acctBook, List<Long> voucherIds, Map<String, DynamicObject> pullLogMap) {
        // Builds records for this batch and fills pullLogMap with one row per org-book-period
        // group that had changed vouchers.
        List<RelRecord> records = buildRelRecords(acctBook, voucherIds, pullLogMap);
        // No matching records: a pull-account log entry with the localized "no voucher data
        // matched" message is written for the org, and the batch ends.
        if (records.size() == 0) {
            String msg = ResManager.loadKDString("没有匹配到凭证数据", "AbstractRelRecord_1", "fi-ict-business", new Object[0]);
            PullDataLogUtils.insertPullAcctLog(getLogFormKey(), RequestContext.get().getUserId(), acctBook.getOrgId(), "", msg, "2");
            return;
        }
        Set<Long> entryIds = new HashSet<>(INIT_CAPACITY);
        for (RelRecord record : records) {
            entryIds.add(record.getVoucherEntryId());
        }
        // Looks up records already stored for these voucher entries; the filter is built from the
        // full set before any ids are removed.
        QFilter fQntryIds = new QFilter("voucherentry", "in", entryIds);
        //已生成过核销流水的凭证分录记录警告日志，并从待保存的分录中排除
        List<DynamicObject> values = new ArrayList<>(INIT_CAPACITY);
        List<Long> voucherentry = new ArrayList<>(INIT_CAPACITY);
        // Existing rows are handled in chunks of MAX_COUNT: each chunk is warn-logged and its
        // entry ids removed from entryIds. E.g. 2,300 existing rows give chunks of 1000, 1000 and
        // then 300 in the block below.
        QueryServiceHelper.query(getFormKey(), "voucherentry,bookeddate,org,voucherid,billno",
                new QFilter[]{fQntryIds})
                .forEach(vaule -> {
                    values.add(vaule);
                    voucherentry.add(vaule.getLong("voucherentry"));
                    if (values.size() == MAX_COUNT) {
                        PullDataLogUtils.warnLog(getLogFormKey(), values);
                        entryIds.removeAll(voucherentry);
                        values.clear();
                        voucherentry.clear();
                    }
                });
        // Flushes the last partial chunk, which the loop above leaves behind when the count is not
        // a multiple of 1000.
        if (values.size() > 0) {
            PullDataLogUtils.warnLog(getLogFormKey(), values);
            entryIds.removeAll(voucherentry);
            values.clear();
            voucherentry.clear();
        }
        //只保留尚未生成核销流水的凭证分录流水
        records.removeIf(next -> !entryIds.contains(next.getVoucherEntryId()));
        //保存核销流水
        saveRelRecords(records);
    }

    /**
     *
     * @param acctBook
     * @param voucherIds
     * @param pullLogMap
     * @return
     */
    private List<RelRecord> buildRelRecords(AccountBookInfo acctBook, List<Long> voucherIds, Map<String, DynamicObject> pullLogMap) {
        // The order matters: grouping drops vouchers not modified since the last pull, and both
        // the pull-log rows and the records are built from those same groups.
        Map<String, List<DynamicObject>> vouchersGroupMap = vouchersGroupMap(acctBook, voucherIds);
        buildPullLog(vouchersGroupMap, pullLogMap);
        return buildRelRecords(acctBook, vouchersGroupMap);
    }

    /**
     *
     * @param acctBook
     * @param voucherIds
     * @return
     */
    private Map<String, List<DynamicObject>> vouchersGroupMap(AccountBookInfo acctBook, List<Long> voucherIds) {
        // Latest pull timestamp per period of this book, keyed the same way as the groups built
        // below.
        Map<String, Long> lastPullRecordMap = lastPullRecord(acctBook);
        Map<String, List<DynamicObject>> vchGroupMap = new HashMap<>(INIT_CAPACITY);
        // Loads full vouchers, entries included, for this batch only.
        DynamicObject[] voucherList = BusinessDataServiceHelper.load(voucherIds.toArray(new Long[0]),
                                                                     EntityMetadataCache.getDataEntityType("gl_voucher"));
        // 按单据的组织ID、账簿ID、期间ID分组
        for (DynamicObject voucher : voucherList) {
            Long orgId = voucher.getLong("org.id");
            Long bookTypeId = voucher.getLong("booktype.id");
            Long periodId = voucher.getLong("period.id");
            // Group key such as "100-2-305" for org 100, book 2, period 305. buildPullLog splits
            // it back into ids, and lastPullRecord uses the same format.
            String key = String.format("%s-%s-%s", orgId, bookTypeId, periodId);
            Long timestamp = lastPullRecordMap.get(key);
            // A voucher is included when its period was never pulled or when it was modified after
            // the last pull; a modify time exactly equal to the timestamp is excluded.
            if (Objects.isNull(timestamp) || voucher.getDate("modifytime").getTime() > timestamp) {
                List<DynamicObject> vouchers = vchGroupMap.computeIfAbsent(key, k -> new ArrayList<>(INIT_CAPACITY));
                vouchers.add(voucher);
            }
        }
        log.info(" - pulldata - voucherList:{}", voucherIds);
        log.info(" - pulldata - lastPullRecordMap:{} ", lastPullRecordMap);
        log.info(" - pulldata - vchGroupMap:{} ", vchGroupMap.keySet());
        return vchGroupMap;
    }

    /**
     *
     * @param vchGroupMap
     * @param pullLogMap
     */
    private void buildPullLog(Map<String, List<DynamicObject>> vchGroupMap, Map<String, DynamicObject> pullLogMap) {
        // One empty pull-log object is built, then cloned for each group so each row is a separate
        // object.
        DynamicObject pulldatalog = BusinessDataServiceHelper.newDynamicObject("ict_pulldatalog");
        CloneUtils cloneUtils = new CloneUtils(false, true);
        for (String key : vchGroupMap.keySet()) {
            // Splits the key back into ids, e.g. "100-2-305" gives org 100, book 2, period 305.
            String[] strs = key.split("-");
            DynamicObject pulllog = (DynamicObject)cloneUtils.clone(pulldatalog.getDynamicObjectType(), pulldatalog);
            pulllog.set("type", getVerifyType().getVerifyTypeValue());
            pulllog.set(PullDataLogField.id_("org"), Long.parseLong(strs[0]));
            pulllog.set(PullDataLogField.id_("booktype"), Long.parseLong(strs[1]));
            pulllog.set(PullDataLogField.id_("period"), Long.parseLong(strs[2]));
            // The timestamp is taken when the batch is built, before its records are saved.
            pulllog.set("timestamp", TimeServiceHelper.getTimeStamp());
            pulllog.set("billstatus", "C");
            // Replaces any row a previous batch made for the same org-book-period.
            pullLogMap.put(key, pulllog);
        }
    }

    /**
     *
     * @param acctBook
     * @param vchGroupMap
     * @return
     */
    private List<RelRecord> buildRelRecords(AccountBookInfo acctBook, Map<String, List<DynamicObject>> vchGroupMap) {
        // Flattens the records of all groups into one list; the group keys are not used here.
        List<RelRecord> relRecords = new ArrayList<>(INIT_CAPACITY);
        for (Map.Entry<String, List<DynamicObject>> entry : vchGroupMap.entrySet()) {
            List<DynamicObject> vouchers = entry.getValue();
            relRecords.addAll(buildRecords(acctBook, vouchers));
        }
        return relRecords;
    }

    /**
     *
     * @param acctBook
     * @param vouchers
     * @return
     */
    private List<RelRecord> buildRecords(AccountBookInfo acctBook, List<DynamicObject> vouchers) {
        // Scheme entries are loaded once per book and kept for the life of this instance.
        Map<Long, VerifySchemeEntry> itemMap = bookInfoToSchemaEntry.get(acctBook);
        if (Objects.isNull(itemMap)) {
            itemMap = loadSchemeEntryInfo(acctBook);
            bookInfoToSchemaEntry.put(acctBook, itemMap);
        }
        // Master ids are read so they match the scheme-entry keys, which are account or
        // cash-flow-item master ids.
        String itemFieldName = getVchItemField() + ".masterid";
        // Assist-group id of the entry; 0 means the entry has no assist values.
        String itemAssgrpFieldName = getVchItemAssgrpField() + ".id";
        List<RelRecord> relRecords = new ArrayList<>();
        log.info("- pulldata - 同步凭证数:" + vouchers.size());
        for (DynamicObject voucher : vouchers) {
            // 凭证子项
            DynamicObjectCollection vchEntries = voucher.getDynamicObjectCollection("entries");
            // 每个凭证子项分录都需要判断
            for (DynamicObject vchEntry : vchEntries) {
                // 科目或现金流量项目ID
                Long itemId = vchEntry.getLong(itemFieldName);
                // 无辅助项则为0
                long assgrpId = vchEntry.getLong(itemAssgrpFieldName);
                // 子项所属科目方案分录类型
                VerifySchemeEntry schemeEntry = null;
                // Direct hit when the entry's item is the scheme item itself. Otherwise every
                // entry's child-item set is searched; with no break, the last matching entry in
                // map order is used.
                if(Objects.nonNull(itemMap.get(itemId))){
                    schemeEntry = itemMap.get(itemId);
                }else{
                    // 遍历所有核销方案分录
                    for (Map.Entry<Long, VerifySchemeEntry> item : itemMap.entrySet()) {
                        if (item.getValue().getChildItemIds().contains(itemId)) {
                            schemeEntry = item.getValue();
                        }
                    }
                }
                // 无辅助项、科目/现金流量项目没有在方案中配置，则跳过
                if (assgrpId != 0 && schemeEntry != null && nonZero(vchEntry)) {
                    // 生成核销流水，只填入关联关系字段
                    RelRecord record = buildSingleRelRecord(acctBook, vchEntry);
                    // 填充核销流水公共字段
                    record = dealWithCommonFields(voucher, vchEntry, schemeEntry, record, acctBook);
                    // Reached only when the entry has an assist group, matched a scheme entry and
                    // passed nonZero. Subclasses must return a record from buildSingleRelRecord,
                    // since dealWithCommonFields sets fields on it directly.
                    relRecords.add(record);
                }
            }
        }
        //处理核销流水的辅助核算
        new AssgrpHandler().handle(relRecords);
        // Assist values are resolved for all records of these vouchers in one pass before they are
        // returned.
        return relRecords;
    }

    /**
     * 凭证分录金额判断，默认返回true
     * @param vchEntry
     * @return
     */
    protected boolean nonZero(DynamicObject vchEntry){
        // Default accepts every entry; subclasses override it to skip entries by amount.
        return true;
    }

    /**
     *
     * @param acctBook
     * @param vchEntry
     * @return
     */
    protected RelRecord buildSingleRelRecord(AccountBookInfo acctBook, DynamicObject vchEntry){
        // Default returns null; subclasses must override it to build the record's own relation
        // fields.
        return null;
    }

    /**
     *
     * @param records
     */
    public void saveRelRecords(List<RelRecord> records){}

    /**
     *
     * @param record
     * @param recordType
     * @return
     */
    protected DynamicObject createDynamicObject(RelRecord record, DynamicObjectType recordType){
        // Only the common fields are copied here; subclass-specific fields must be set on the
        // returned object by the caller.
        DynamicObject dynRecord = new DynamicObject(recordType);
        buildCommonFields(record, dynRecord);
        return dynRecord;
    }

    /**
     *
     * @param voucher
     * @param vchEntry
     * @param schemeEntry
     * @param record
     * @param acctBook
     */
    protected RelRecord dealWithCommonFields(DynamicObject voucher, DynamicObject vchEntry,
                                            VerifySchemeEntry schemeEntry, RelRecord record, AccountBookInfo acctBook){
        // The entry id set here is what batchSaveRelRecords uses to detect entries that already
        // have a record.
        record.setVoucherId(voucher.getLong("id"));
        record.setVoucherEntryId(vchEntry.getLong("id"));
        record.setOrg(acctBook.getOrgId());
        record.setBooktype(acctBook.getBookTypeId());
        // Both the period and the original period start as the voucher's period.
        record.setPeriod(voucher.getLong("period.id"));
        record.setOri_period(voucher.getLong("period.id"));
        // A single time value is used, so the create and last-update times are equal on new
        // records.
        Date createTime = TimeServiceHelper.now();
        // 创建时间为当前时间
        record.setCreatetime(createTime);
        // 最后更新时间为当前时间
        record.setLastupdatetime(createTime);
        // 记账日期
        record.setBookedate(voucher.getDate("bookeddate"));
        // 业务日期
        record.setBizdate(voucher.getDate("bizdate"));
        // 关联方类型
        record.setRelevanceType(schemeEntry.getTransactionType());
        // 核销方案
        record.setReconscheme(schemeEntry.getScheme().getMasterId());
        // 摘要
        record.setEdescription(vchEntry.getString("edescription"));
        // 凭证号
        record.setBillno(voucher.getString("billno"));
        // 凭证来源业务
        record.setSourcetype(voucher.getString("sourcetype"));
        // 凭证来源系统
        record.setSourcesys("83bfebc8000017ac");
        // 凭证字
        record.setVouchertype(voucher.getLong("vouchertype.id"));
        // 凭证制单人
        record.setVchcreator(voucher.getLong("creator.id"));
        //状态为未核销
        record.setStatus(CheckStatus.NONE.getValue());
        // JSON object mapping flex field to value id. When it is empty, the opposite-side and
        // common-assist fields are left unset.
        String assgrpVal = vchEntry.getString(getVchItemAssgrpField() + ".value");
        if (!StringUtils.isEmpty(assgrpVal)) {
            // fastjson's JSONObject is a Map, so it can be passed straight to buildAssgrpVals.
            Map<String, Object> assgrpVals = JSONObject.parseObject(assgrpVal);
            buildAssgrpVals(schemeEntry, record, assgrpVals);
        }
        //关联类型
        record.setRelevanceType(schemeEntry.getTransactionType());
        return record;
    }

    /**
     * 构建辅助核算项值，包括交互辅助核算项、公共辅助核算项
     * @param schemeEntry
     * @param record
     * @param assgrpVals  辅助核算项JSON集合
     */
    protected void buildAssgrpVals(VerifySchemeEntry schemeEntry, RelRecord record, Map<String, Object> assgrpVals) {
        List<String> commonAssgrpVals = new ArrayList<>(INIT_CAPACITY);
        // Flex-field to value-source map, loaded once per instance and shared with
        // getCommonAssgrpValue.
        if (Objects.isNull(valueSource)) {
            valueSource = queryFlexFieldAndValSource();
        }
        for (Map.Entry<String, Object> assgrpEntry : assgrpVals.entrySet()) {
            String flexField = assgrpEntry.getKey();
            Object flexId = assgrpEntry.getValue();
            // The scheme's interior assist field identifies the counterparty side of the
            // transaction.
            if (flexField.equals(schemeEntry.getInteriorAssgrp())) {
                String valSource = valueSource.get(flexField);
                // 如果取值来源为空，则跳过
                if(StringUtils.isEmpty(valSource)){
                    // Flex fields absent from valueSource, i.e. not among the sources
                    // AccountServiceHelper lists, are ignored.
                    continue;
                }
                // 交互辅助核算项字段
                record.setOppValueSource(valSource);
                // 交互辅助核算项值
                record.setOppFlexItemId(flexId);
                // 对方单位
                if("bos_org".equals(valSource)){
                    // With the org value source, the assist value is itself the counterparty org
                    // id.
                    record.setOporg(Long.parseLong(flexId.toString()));
                }
            }
            // 公共辅助核算项
            else if (schemeEntry.getCommonAssgrps().contains(flexField)) {
                // Map.Entry.toString gives "key=value", e.g. two common fields give "f1=55,f2=7"
                // after the join below; none give an empty string.
                commonAssgrpVals.add(assgrpEntry.toString());
            }
        }
        // 公共辅助核算项可能有多个辅助核算维度，拼装成一起
        record.setCommonAssgrp(String.join(",", commonAssgrpVals));
    }

    /**
     * 根据账簿加载方案分录信息
     * @param acctBook
     */
    public Map<Long, VerifySchemeEntry> loadSchemeEntryInfo(AccountBookInfo acctBook) {
        // 基础资料辅助核算类型 ID --> DynamicObject
        if(Objects.isNull(asstActTypeMap)){
            // A null filter loads every assist-type record, keyed by id, once per instance.
            asstActTypeMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", null);
        }
        // 数据过滤条件
        List<QFilter> filters = new ArrayList<>(INIT_CAPACITY);
        // Keeps schemes visible to the org, of this subclass's transaction types and enabled.
        filters.add(BaseDataServiceHelper.getBaseDataFilter("ict_verifyscheme", acctBook.getOrgId()));
        filters.add(new QFilter("transactiontype", "in", getTransactionType()));
        filters.add(new QFilter("enable", "=", "1"));

        // Keyed by account master id for account records, or by cash-flow-item master id
        // otherwise.
        Map<Long, VerifySchemeEntry> schemaEntry = new HashMap<>(INIT_CAPACITY);

        // 查询核销方案分录
        try (DataSet schemaDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ict_verifyscheme", selectFields,
                filters.toArray(new QFilter[0]), null)) {
            // The select joins the multi-valued common assist, so a scheme entry with several
            // common assists arrives as several rows.
            for (Row row : schemaDs) {
                // 核销方案
                VerifyScheme verifyScheme = new VerifyScheme();
                // 方案ID
                verifyScheme.setId(row.getLong("id"));
                // 方案MasterID
                verifyScheme.setMasterId(row.getLong("masterid"));
                // 关联方类型
                verifyScheme.setTransactionType(row.getString("transactiontype"));

                // 核销方案分录
                VerifySchemeEntry verifySchemeEntry = new VerifySchemeEntry();
                // 方案
                verifySchemeEntry.setScheme(verifyScheme);
                // 科目MasterId
                verifySchemeEntry.setAccountId(row.getLong("acctmasterid"));
                // 现金流量项目MasterId
                verifySchemeEntry.setCashflowitemId(row.getLong("cfmasterid"));
                // 公共辅助核算项ID
                Long commonBaseDataId = row.getLong("commonbasedata");
                // With no matching assist type, the empty string is still added to the set.
                String commonAssgrp = "";
                DynamicObject baseData = asstActTypeMap.get(commonBaseDataId);
                if (baseData != null) {
                    commonAssgrp = baseData.getString("flexfield");
                }
                // 公共辅助核算项列表
                Set<String> commonAssgrps = new HashSet<>(1);
                commonAssgrps.add(commonAssgrp);
                //公共辅助核算项
                verifySchemeEntry.setCommonAssgrps(commonAssgrps);
                // 交互辅助核算项
                verifySchemeEntry.setInteriorAssgrp(row.getString("interiorassgrp"));
                log.info("-verifySchemeEntry:{}", verifySchemeEntry);
                // 多个公共辅助核算项逐行返回，并入已加载的同一方案分录
                VerifySchemeEntry loaded = schemaEntry.get(isAccountVerify() ? verifySchemeEntry.getAccountId()
                        : verifySchemeEntry.getCashflowitemId());
                if (loaded != null && loaded.getScheme().getId().equals(verifyScheme.getId())) {
                    loaded.getCommonAssgrps().add(commonAssgrp);
                }
                //取科目ID 或 现金流量项目ID 做为MAP的Key
                Set<Long> childrenIds = null;
                Long key;
                if (isAccountVerify()) {
                    key = verifySchemeEntry.getAccountId();
                    //验证是否之前有添加过的科目
                    if (!Objects.isNull(schemaEntry.get(key)) || key <= 0) {
                        continue;
                    }
                    childrenIds = AccountServiceHelper.getChildrenIdsByAcctNumber(acctBook.getOrgId(),
                                                                                  verifySchemeEntry.getAccountId(),
                                                                                  true, false);
                } else {
                    key = verifySchemeEntry.getCashflowitemId();
                    //验证是否之前有添加过的现金流量项目
                    if (!Objects.isNull(schemaEntry.get(key)) || key <= 0) {
                        continue;
                    }
                    childrenIds = AccountServiceHelper.getChildrenIdsByCfItemNumber(acctBook.getOrgId()
                            , verifySchemeEntry.getCashflowitemId(), true, false);
                }
                // An entry is stored only when its child-item lookup returned a set; buildRecords
                // searches that set for sub-items.
                if (Objects.nonNull(childrenIds)) {
                    verifySchemeEntry.setChildItemIds(childrenIds);
                    schemaEntry.put(key, verifySchemeEntry);
                }
            }
        }
        return schemaEntry;
    }

    /**
     * 接口RelRecord对象转核销流水DynamicObject对象
     * @param record
     * @param dynRecord
     */
    private void buildCommonFields(RelRecord record, DynamicObject dynRecord) {
        // 凭证ID
        dynRecord.set("voucherid", record.getVoucherId());
        // This column is what batchSaveRelRecords queries to find entries already recorded.
        dynRecord.set("voucherentry", record.getVoucherEntryId());
        // 辅助核算
        dynRecord.set("assgrp", record.getAssgrp());
        // 核算组织
        dynRecord.set("org", record.getOrg());
        // 核算账簿
        dynRecord.set("booktype", record.getBooktype());
        // 对方单位
        dynRecord.set("oporg", record.getOporg());
        // 创建时间
        dynRecord.set("createtime", record.getCreatetime());
        // 最后更新时间
        dynRecord.set("lastupdatetime", record.getLastupdatetime());
        // 公共辅助核算项
        dynRecord.set("commonassgrp", record.getCommonAssgrp());
        // 方向
        dynRecord.set("dc", record.getDc());
        // 所属期间
        dynRecord.set("period", record.getPeriod());
        // 状态
        dynRecord.set("status", record.getStatus());
        // 币别
        dynRecord.set("currency", record.getCurrency());
        // 是否初始化流水
        dynRecord.set("isinitrecord", record.getIsinitrecord());
        // 关联类型(接口属性)
        dynRecord.set("relevancetype", record.getRelevanceType());
        // 关联方案
        dynRecord.set("reconscheme", record.getReconscheme());
        // 记账日期
        dynRecord.set("bookeddate", record.getBookedate());
        // 原始期间
        dynRecord.set("ori_period", record.getOri_period());
        // 业务日期
        dynRecord.set("bizdate", record.getBizdate());
        // 摘要
        dynRecord.set("edescription", record.getEdescription());
        // 凭证号
        dynRecord.set("billno", record.getBillno());
        // 凭证来源业务
        dynRecord.set("sourcetype", record.getSourcetype());
        // 凭证来源系统
        dynRecord.set("sourcesys", record.getSourcesys());
        // 凭证字
        dynRecord.set("vouchertype", record.getVouchertype());
        // 凭证制单人
        dynRecord.set("vchcreator", record.getVchcreator());
        //单据状态为创建
        dynRecord.set("billstatus", RecordBillStatus.NORMAL.getValue());
    }

    /**
     * 获取组织、账簿下原始期间最早的核销流水记录
     * @param orgId
     * @param bookTypeId
     * @return
     */
    protected Map<String, Tuple<Long, String>> getEarliestRecord(Long orgId, Long bookTypeId) {
        // Holds at most one entry, keyed "org_book".
        Map<String, Tuple<Long, String>> recordMap = new HashMap<>(INIT_CAPACITY);
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("booktype", "=", bookTypeId);
        // Sorted by original period ascending; only the first row is read, so the result is the
        // earliest record or an empty map.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), getFormKey(),
                                                               StringUtils.join(pulllogField, ','),
                                                               new QFilter[] {filter}, "ori_period asc");) {
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                String key = String.format(orgAndBookTypeKey, next.getLong("org"), next.getLong("booktype"));
                recordMap.put(key, Tuple.create(next.getLong("ori_period"), next.getString("isinitrecord")));
            }
        }
        return recordMap;
    }

    /**
     * 设置对方核算组织
     * @param relRecord
     * @param row 单据分录
     * @param verifyEntiry 核销方案分录
     */
    protected void setOpOrg(RelRecord relRecord, Map<String, Object> row, DynamicObject verifyEntiry) {
        // 交互辅助
        long inteItemId = Long.parseLong(verifyEntiry.get("interiorassgrp" + "." + "id").toString());
        // 取值来源 --> 字段
        Tuple<String, String> flexFieldAndValueSource = getFlexFieldAndValue(inteItemId);
        // 记录的辅助核算值
        Object assgrpValue = row.get(flexFieldAndValueSource.item2);
        // The row maps flex field to assist value; the tuple's item2 is the flex field and item1
        // its value source.
        if (assgrpValue != null) {
            long flexId = Long.parseLong(assgrpValue.toString());
            // 对方单位，此处获取的是辅助核算项内的值
            if ("bos_org".equals(flexFieldAndValueSource.item1)) {
                relRecord.setOporg(flexId);
                return;
            }
            // 判断是否为供应商、客户、业务伙伴
            Long interCompany = getInterCompany(flexFieldAndValueSource.item1, flexId);
            // 0 means no internal company was found, so the counterparty org is left unchanged.
            if (0L != interCompany)
                relRecord.setOporg(interCompany);
        }
    }

    /**
     * 从供应商、客户、业务伙伴中取内部公司组织
     * @param baseDataNo 基础资料辅助核算类型的编码，如供应商：bd_supplier
     * @param baseDataId
     */
    protected static Long getInterCompany(String baseDataNo, Long baseDataId) {
        // Only customer, supplier and business-partner sources can map to an internal company; the
        // list is rebuilt on each call.
        List<String> valueSource = getValueSource();
        if (valueSource.contains(baseDataNo)) {
            // Loads just the internal_company field of that base-data record from cache.
            DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache(baseDataId,
                baseDataNo, "internal_company");
            if (Objects.nonNull(company)) {
                return company.getLong("internal_company_id");
            }
        }
        // 0 signals either a source outside the list or a record that was not found.
        return 0L;
    }

    /**
     * 可取内部公司的取值来源
     */
    private static List<String> getValueSource() {
        return new ArrayList<>(Arrays.asList("bd_customer", "bd_supplier", "bd_bizpartner"));
    }

    /**
     * 根据日期获取对应期间，没有则为0
     * @param acctBook 账簿
     * @return periodId
     */
    protected Long getPeriodByDate(AccountBookInfo acctBook) {
        // Period of the filter's begin date within the book's period type; 0 when there is none.
        DynamicObject periodByDate = PeriodUtil.getPeriodByDate(filterParam.getBeginBookDate(), acctBook.getPeriodTypeId());
        if (Objects.nonNull(periodByDate)) {
            return periodByDate.getLong("id");
        }
        return 0L;
    }

    /**
     * 查询基础资料核算类型与取值来源
     * @return
     */
    public Map<String, String> queryFlexFieldAndValSource() {
        // Flex field to value source for assist types whose source is one of those
        // AccountServiceHelper lists; a repeated flex field keeps the last row.
        Map<String, String> map = new HashMap<>(INIT_CAPACITY);
        // 查看核算维度对应的取值来源
        List<String> valSource = AccountServiceHelper.getValueSource();
        try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "bd_asstacttype", "valuesource,flexfield",
            new QFilter[] {new QFilter("valuesource", "in", valSource)}, null)) {
            for (Row row : dSet) {
                map.put(row.getString("flexfield"), row.getString("valuesource"));
            }
        }
        return map;
    }

    /**
     * 根据核算类型Id返回取值来源与核算类型
     * @param assgrpId 核算类型Id
     * @return ValueSource、FlexField
     */
    protected Tuple<String, String> getFlexFieldAndValue(Long assgrpId) {
        QFilter fassType = new QFilter("id", "=", assgrpId);
        DynamicObject assTypeCol = QueryServiceHelper.queryOne("bd_asstacttype",
                "flexfield,valuesource", fassType.toArray());
        // 核算维度对应的取值来源
        String valuesource = assTypeCol.getString("valuesource");
        String flexField = assTypeCol.getString("flexfield");
        // Returned as (valuesource, flexfield); setOpOrg relies on this order.
        return new Tuple<>(valuesource, flexField );
    }

    /**
     * 从辅助核算项中获取核算类型与核算值
     * @param assgrpId 核算类型HG字段值
     * @return Map
     */
    protected Map<String, Long> getAssgrpMap(Long assgrpId) {
        // Assist type to value for the given assist-group id; a repeated type keeps the last row.
        Map<String, Long> assgrpValue = new HashMap<>(INIT_CAPACITY);
        QFilter[] fhg = new QFilter[] {new QFilter("hg", "=", assgrpId)};
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_assist_bd",
                                                          "asstype,assval", fhg, null)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                assgrpValue.put(next.getString("asstype"), next.getLong("assval"));
            }
        }
        return assgrpValue;
    }

    /**
     * 获取当前账簿各期间最近一次拉取的时间戳
     * @param acctBook
     * @return 下次增量加工的起始点
     */
    private Map<String, Long> lastPullRecord(AccountBookInfo acctBook) {
        // Keys use this book's ids plus each period, matching the group keys built in
        // vouchersGroupMap.
        Map<String, Long> result = new HashMap<>(INIT_CAPACITY);
        QFilter fOrg = new QFilter("org", "=", acctBook.getOrgId());
        QFilter fBooktype = new QFilter("booktype", "=", acctBook.getBookTypeId());
        QFilter ftype = new QFilter("type", "=", getVerifyType().getVerifyTypeValue());
        // Grouped by org, book and period, keeping the highest timestamp, so each period maps to
        // its latest pull.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ict_pulldatalog",
                "org,booktype,period,timestamp", new QFilter[] {fOrg, fBooktype, ftype}, null)
                .groupBy(new String[] {"org", "booktype", "period"})
                .max("timestamp").finish();) {
            while (ds.hasNext()) {
                Row next = ds.next();
                String key = String.format("%s-%s-%s", acctBook.getOrgId(), acctBook.getBookTypeId(), next.getLong("period"));
                result.put(key, next.getLong("timestamp"));
            }
        }
        return result;
    }

    /**
     *
     * @param bookInfo
     * @param verifySchemas
     * @return
     */
    protected QFilter[] buildQfilter(AccountBookInfo bookInfo, DynamicObject[] verifySchemas) {
        // Every filter starts with this org and book.
        QFilter qFilter = new QFilter("org", "=", bookInfo.getOrgId());
        qFilter.and(new QFilter("booktype", "=", bookInfo.getBookTypeId()));
        // Intelligent runs select by modify time in [begin, end). Other runs with a begin date
        // select by the periods in range and a booked date in [begin, end); with no begin date
        // there is no date limit.
        if (filterParam.isIntellSchema()) {
            qFilter.and(new QFilter("modifytime", ">=", filterParam.getBeginBookDate()));
            qFilter.and(new QFilter("modifytime", "<", filterParam.getEndBookDate()));
        } else if (Objects.nonNull(filterParam.getBeginBookDate())) {
            qFilter.and(new QFilter("period", "in",
                                    PeriodUtil.getPeriodIdSet(bookInfo.getPeriodTypeId(),
                                                              filterParam.getBeginBookDate(),
                                                              filterParam.getEndBookDate())));
            qFilter.and(new QFilter("bookeddate", ">=", filterParam.getBeginBookDate()));
            qFilter.and(new QFilter("bookeddate", "<", filterParam.getEndBookDate()));
        }
        // Only vouchers in status "C" are taken, excluding source types "1" and "2".
        qFilter.and(new QFilter("billstatus", "=", "C"));
        qFilter.and(new QFilter("sourcetype", "not in", Arrays.asList("1", "2")));
        // 原始期间大于等于账簿的初始化期间
        Long oriperiodId = getInitPeriod(bookInfo.getOrgId(), bookInfo.getBookTypeId());
        // Once a book has been initialised, vouchers from before its earliest init record's period
        // are excluded.
        if(Objects.nonNull(oriperiodId)){
            qFilter.and(new QFilter("oriperiod", ">=", oriperiodId));
        }
        Set<Long> itemLst = getChildNode(bookInfo.getOrgId(), verifySchemas);
        // A voucher matches when at least one of its entries has an item master id in the
        // subclass-supplied set.
        qFilter.and(new QFilter("entries." + getVchItemField() + ".masterid", "in", itemLst));

        // A single-element array; callers read only index 0.
        return Collections.singletonList(qFilter).toArray(new QFilter[0]);
    }

    private Long getInitPeriod(Long orgId, Long bookTypeId){
        //当前已拉取过的核销流水的核算组织、账簿向量
        Map<String, Tuple<Long, String>> initDoneRecord = getEarliestRecord(orgId, bookTypeId);
        String key = String.format(orgAndBookTypeKey, orgId, bookTypeId);
        // Original period of the earliest record when that record is an init record, otherwise
        // null.
        return initDoneRecord.containsKey(key) && "1".equals(initDoneRecord.get(key).item2)
                ? initDoneRecord.get(key).item1 : null;
    }

    /**
     * 获取公共辅助核算项值
     * @param assgrpId
     * @param verifyEntiry
     * @return
     */
    protected String getCommonAssgrpValue(Long assgrpId, DynamicObject verifyEntiry) {
        // Same lazily loaded map as in buildAssgrpVals.
        if (Objects.isNull(valueSource)) {
            valueSource = queryFlexFieldAndValSource();
        }
        Map<String, Long> assgrpVals = getAssgrpMap(assgrpId);
        List<String> commonAssgrpVals = new ArrayList<>();
        // For each assist type and value, adds "type=value" when the scheme entry has a common
        // assist with that flex field and a known value source; the result is comma-joined, or
        // empty when nothing matches.
        for (Map.Entry<String, Long> assgrpEntry : assgrpVals.entrySet()) {
            DynamicObjectCollection commonassgrpDyn = verifyEntiry.getDynamicObjectCollection("commonassgrp");
            commonassgrpDyn.forEach(value -> {
                // FBasedataId is the base-data reference inside the multi-value common-assist
                // collection.
                String flexfield = value.getDynamicObject("FBasedataId").getString("flexfield");
                if (flexfield.equals(assgrpEntry.getKey()) && valueSource.containsKey(flexfield)) {
                    commonAssgrpVals.add(assgrpEntry.toString());
                }
            });
        }
        return String.join(",", commonAssgrpVals);
    }

    private boolean isAccountVerify() {
        // Decides whether scheme entries are keyed by account or by cash flow item in
        // loadSchemeEntryInfo.
        return "ict_relacctrecord".equals(getFormKey());
    }

    /**
     * 获取核销流水实体标识
     * @return
     */
    protected abstract String getFormKey();

    /**
     * 获取核销方案类型
     * @return
     */
    protected abstract VerifyType getVerifyType();

    /**
     * 获取核销方案关联方类型
     * @return
     */
    protected abstract List<String> getTransactionType();

    /**
     * 获取核销方案分录科目、现金流量栏位标识
     * @return
     */
    protected abstract String getSchemaItemField();

    /**
     * 获取凭证子项科目、现金流量栏位标识
     * @return
     */
    protected abstract String getVchItemField();

    /**
     * 获取凭证子项科目、现金流量对应核算栏位标识
     * @return
     */
    protected abstract String getVchItemAssgrpField();

    /**
     * 获取拉取日志实体标识
     * @return
     */
    protected abstract String getLogFormKey();

    /**
     * 获取核算科目、现金流量的所有子节点
     * @param orgId
     * @param verifySchemas
     * @return
     */
    protected abstract Set<Long> getChildNode(Long orgId, DynamicObject[] verifySchemas);

    /**
     * permission
     * @return
     */
    protected abstract PermissonType getPermissonType();
}
