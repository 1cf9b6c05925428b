/*
 * Builds opening cash-flow balance records for intercompany reconciliation from the cash-flow
 * balances of one account book. importBalance finds the book's period for the filter's begin date.
 * It then collects the leaf cash-flow items under the verify entry's item, queries their balances
 * and passes the rows to buildCFRecord. buildCFRecord turns each usable row into an initial record
 * and saves the records in batches of MAX_COUNT. importBalance returns an empty string when there
 * is nothing to query, a logged message when no balances exist, and null once records are built.
 */
package kd.fi.ict.business.intertrans.syndata.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.bean.RelCFRecord;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.business.intertrans.utils.PullDataLogUtils;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.util.AccountServiceHelper;
import kd.fi.ict.util.PeriodUtil;
import kd.fi.ict.util.PermissonType;
import kd.fi.ict.util.RelTransInitUtils;

/**
 * 期初现金流量初始化
 */
public class InitRelCFRecord extends CFRelRecord {

    public InitRelCFRecord(FilterParam filterParam, ProgressContext dataSynCtx) {
        super(filterParam, dataSynCtx);
    }


    @Override
    protected String importBalance(AccountBookInfo acctBook, DynamicObject verifyEntiry) {
        long orgId = acctBook.getOrgId();
        long bookstypeId = acctBook.getBookTypeId();
        // A period id of 0 means the book has no period at the begin date. That case becomes a
        // business error naming the organization and the begin date, formatted in the current
        // user's date format.
        long curPeriodId = getPeriodByDate(acctBook);
        if (curPeriodId == 0) {
            String beginBookdate = FormatFactory.get(FormatTypes.Date)
                    .getFormat(InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId())).format(filterParam.getBeginBookDate());
            throw new KDBizException(ResManager.loadKDString("%1$s账簿在%2$s未启用。", "InitRelCFRecord_2", "fi-ict-business", acctBook.getOrgName(), beginBookdate));
        }
        DynamicObject item = verifyEntiry.getDynamicObject(getSchemaItemField());
        if (Objects.isNull(item)) {
            return "";
        }
        //获取下属所有子项目id
        Set<Long> masterIds = getChildrenIdsByCfItemNumber(orgId,item.getLong("masterid"));
        if (masterIds.isEmpty()) {
            return "";
        }
        //现金流量科目核算维度设置
        DynamicObject interiorassgrp = verifyEntiry.getDynamicObject("interiorassgrp");
        //通过账簿,当前期间获取现金流量数据
        List<Map<String, Object>> rows = RelTransInitUtils.queryCFBalance(orgId, bookstypeId, curPeriodId, masterIds,interiorassgrp);
        // No balance rows is logged to the pull-data log with status "2", and the same message is
        // returned. The caller therefore gets a non-empty text, unlike the two silent skips above.
        if (rows == null || rows.isEmpty()) {
            String msg = ResManager.loadKDString("[%s]现金流量当前期间下，该现金流量项目余额为0。", "InitRelCFRecord_0", "fi-ict-business",  item.getString("name"));
            PullDataLogUtils.insertPullAcctLog(getLogFormKey(), Long.valueOf(RequestContext.get().getUserId()), orgId, msg, "2");
            return msg;
        }
        buildCFRecord(rows, acctBook, curPeriodId, verifyEntiry);
        return null;
    }


    /**
     * 获取现金流量的子项目
     */
    public static Set<Long> getChildrenIdsByCfItemNumber(long orgId, long cfItemId) {
        // Matches every item whose longnumber starts with the given item's longnumber, including
        // the item itself, within the base data visible to the organization. Only leaves are kept,
        // so a leaf item yields just its own masterid.
        Set<Long> cfItemIds = new HashSet<>(0);
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(cfItemId, "gl_cashflowitem");
        QFilter filters = new QFilter("longnumber", "like", dyn.getString("longnumber") + "%");
        filters.and(BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId));
        DynamicObjectCollection dynColl = QueryServiceHelper.query(AccountServiceHelper.class.getName(), "gl_cashflowitem",
                "longnumber,masterid,isleaf", filters.toArray(), null);
        dynColl.forEach(v -> {
            if (v.getBoolean("isleaf")) {
                cfItemIds.add(v.getLong("masterid"));
            }
        });
        return cfItemIds;
    }

    /**
     * 生成关联现金流量余额
     */
    private void buildCFRecord(List<Map<String, Object>> cfBalLst, AccountBookInfo bookInfo,
                                 Long curPeriodId, DynamicObject verifyEntiry) {
        List<RelRecord> recordLst = new ArrayList<>(INIT_CAPACITY);
        // The entry's parent supplies the transaction type and masterid that are copied onto every
        // record below.
        DynamicObject verifySchema = (DynamicObject)verifyEntiry.getParent();
        Date createTime = TimeServiceHelper.now();
        DynamicObject item = verifyEntiry.getDynamicObject("cashflowitem");
        long orgId = bookInfo.getOrgId();
        DynamicObject orgDyn = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        long bookTypeId = bookInfo.getBookTypeId();
        long acctTableId = bookInfo.getAccountTableId();
        DynamicObject curPeriodDyn = PeriodUtil.getCurrentPeriod(curPeriodId);
        // One id is generated per balance row, and each record uses its id as both voucher id and
        // voucher entry id. The index advances before the zero and same-organization checks, so
        // skipped rows leave their ids unused.
        long[] ids = DB.genLongIds("t_ict_relcfrecord", cfBalLst.size());
        int index = 0;
        for (Map<String, Object> row : cfBalLst) {
            RelCFRecord record = new RelCFRecord();
            //构造现金流量科目余额
            long vchId = ids[index];
            record.setVoucherId(vchId);
            record.setVoucherEntryId(vchId);
            index++;
            BigDecimal yearAmount = new BigDecimal(row.get("yearamount").toString());
            BigDecimal amount = new BigDecimal(row.get("amount").toString());
            //现金流量借方年初数 = 本年借方累计 - 借方发生额
            BigDecimal beginAmt = yearAmount.subtract(amount);
            if (beginAmt.compareTo(BigDecimal.ZERO)  == 0) {
                continue;
            }
            // The debit/credit direction comes from the cash-flow item's own direction setting,
            // not from the sign of the amount.
            record.setDc(BusinessDataServiceHelper.loadSingleFromCache(row.get("cfitem"), "gl_cashflowitem").getString("direction"));
            record.setAmt(beginAmt);
            record.setAmtbal(beginAmt);
            record.setConcurrency(Long.parseLong(row.get("currency").toString()));
            // Because the record is marked as not converted, the converted amount and converted
            // balance simply repeat the opening amount.
            record.setConvert(false);
            record.setConvertamt(beginAmt);
            record.setConvertamtbal(beginAmt);
            record.setOrg(orgId);
            record.setBooktype(bookTypeId);
            record.setCreatetime(createTime);
            record.setAccounttable(acctTableId);
            record.setCurrency(Long.parseLong(row.get("currency").toString()));
            record.setCashFlowItem(Long.valueOf(row.get("cfitem").toString()));
            record.setPeriod(curPeriodId);
            record.setOri_period(curPeriodId);
            // Both the booking date and the business date are set to the begin date of the current
            // period.
            Date date = curPeriodDyn.getDate("begindate");
            record.setBookedate(date);
            record.setBizdate(date);
            record.setStatus(CheckStatus.NONE.getValue());
            record.setIsinitrecord("1");
            //交易时类型
            record.setRelevanceType(verifySchema.getString("transactiontype"));
            //交易方案
            record.setReconscheme(verifySchema.getLong("masterid"));
            setOpOrg(record, row, verifyEntiry);
            // setOpOrg fills the counterparty organization from the row and the entry. A record
            // whose counterparty is its own organization is dropped before its description is
            // built.
            if (record.getOrg().equals(record.getOporg())) {
                continue;
            }
            String description = ResManager.loadKDString("%1$s组织%2$s期间对账初始余额", "InitRelCFRecord_1", "fi-ict-business",
                    orgDyn.getString("name"), curPeriodDyn.getString("name"));
            record.setEdescription(description);
            recordLst.add(record);
            // The records are saved whenever the list reaches a multiple of MAX_COUNT. The list is
            // cleared after each save so the same records are not saved again, and the remainder
            // is saved after the loop.
            if (recordLst.size() % MAX_COUNT == 0) {
                //批量新增金额数据到现金流量余额表
                saveRelRecords(recordLst);
                recordLst.clear();
            }
        }
        if (!recordLst.isEmpty()) {
            saveRelRecords(recordLst);
            recordLst.clear();
        }

    }

    @Override
    protected PermissonType getPermissonType() {
        // Tags this plugin with the initialization permission type, whereas both pull plugins use
        // the pull type.
        return PermissonType.JTNBJYINIT;
    }
}
