/*
 * Supplies the cash-flow settings for the relation-record pull that AbstractRelRecord drives.
 * These are the ict_relcfrecord form, the CASHFLOW verify type, transaction type "4", and the
 * field names to read from scheme entries and vouchers. getChildNode widens each scheme's
 * cash-flow item to the set of masterids for its whole subtree. dealWithCommonFields fills each
 * pulled record with the book's account table and sets its converted amounts equal to its original
 * ones. saveRelRecords then maps the records to ict_relcfrecord objects, saves them, and logs the
 * pulled amounts. The class is abstract, so a subclass supplies whatever AbstractRelRecord still
 * leaves open.
 */
package kd.fi.ict.business.intertrans.syndata.plugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.bean.RelCFRecord;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.bean.VerifySchemeEntry;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.AbstractRelRecord;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.enums.VerifyType;
import kd.fi.ict.pullcheck.PuchLogFactory;
import kd.fi.ict.util.AccountServiceHelper;

/**
 * 现金流量核销流水
 */
public abstract class CFRelRecord extends AbstractRelRecord {

    public CFRelRecord(FilterParam param, ProgressContext pgsCtx) {
        super(param, pgsCtx);
    }

    @Override
    protected String getFormKey() {
        return "ict_relcfrecord";
    }

    @Override
    protected VerifyType getVerifyType() {
        return VerifyType.CASHFLOW;
    }

    @Override
    protected List<String> getTransactionType() {
        return Collections.singletonList(TransactionType.CASH_FLOW.getTransactionType());
    }

    @Override
    protected String getSchemaItemField() {
        return "cashflowitem";
    }

    @Override
    protected String getVchItemField() {
        return "maincfitem";
    }

    @Override
    protected String getVchItemAssgrpField() {
        return "maincfassgrp";
    }

    @Override
    protected String getLogFormKey() {
        return "ict_pullcfdetaillog";
    }

    @Override
    protected Set<Long> getChildNode(Long orgId, DynamicObject[] verifySchemas) {
        // A set keeps each masterid once, so overlapping subtrees do not add duplicates. For
        // example, one entry on a parent item and another on its child add the child's ids once.
        // An empty verifySchemas array returns an empty set.
        Set<Long> itemIds = new HashSet<>(INIT_CAPACITY);
        for (DynamicObject verifySchema : verifySchemas) {
            for (DynamicObject entry : verifySchema.getDynamicObjectCollection("entryentity")) {
                DynamicObject cfItem = entry.getDynamicObject(getSchemaItemField());
                // An entry with no cash-flow item adds nothing.
                if (cfItem != null) {
                    // includeSelf=true and onlyLeaf=false give the item itself plus every
                    // descendant, leaf or not, all as masterids.
                    itemIds.addAll(AccountServiceHelper.getChildrenIdsByCfItemNumber(orgId, cfItem.getLong("masterid"), true, false));
                }
            }
        }
        return itemIds;
    }

    /**
     * 凭证拉取的流水：科目表取账簿的，不折算，原币即本位币
     */
    @Override
    protected RelRecord dealWithCommonFields(DynamicObject voucher, DynamicObject vchEntry, VerifySchemeEntry schemeEntry,
                                             RelRecord record, AccountBookInfo acctBook) {
        // The base call runs first, so the four assignments below have the last word on these
        // fields.
        super.dealWithCommonFields(voucher, vchEntry, schemeEntry, record, acctBook);
        record.setAccounttable(acctBook.getAccountTableId());
        record.setConcurrency(record.getCurrency());
        // Voucher-pulled cash flow is not converted, so the currency and both amounts are copied
        // as they are. For example, amt 100 and amtbal 60 give convertamt 100 and convertamtbal
        // 60.
        record.setConvertamt(record.getAmt());
        ((RelCFRecord) record).setConvertamtbal(record.getAmtbal());
        return record;
    }

    /**
     * 保存现金流量核销流水，并记录拉取金额
     */
    @Override
    public void saveRelRecords(List<RelRecord> records) {
        // An empty list returns before the metadata lookup, the save and the log.
        if (records.isEmpty()) {
            return;
        }
        DynamicObjectType recordType = EntityMetadataCache.getDataEntityType(getFormKey());
        DynamicObject[] dynRecords = new DynamicObject[records.size()];
        for (int i = 0; i < dynRecords.length; i++) {
            // Every element must be a RelCFRecord, or this cast throws ClassCastException.
            RelCFRecord record = (RelCFRecord) records.get(i);
            // createDynamicObject fills the fields shared with other record types; only the
            // cash-flow fields are set below.
            DynamicObject dynRecord = createDynamicObject(record, recordType);
            dynRecord.set("cashflowitem", record.getCashFlowItem());
            dynRecord.set("accounttable", record.getAccounttable());
            dynRecord.set("amt", record.getAmt());
            dynRecord.set("amtbal", record.getAmtbal());
            dynRecord.set("baldc", record.getBaldc());
            dynRecord.set("concurrency", record.getConcurrency());
            dynRecord.set("isconvert", record.isConvert());
            dynRecord.set("convertamt", record.getConvertamt());
            dynRecord.set("convertamtbal", record.getConvertamtbal());
            dynRecords[i] = dynRecord;
        }
        // The records are saved before the amount log is written from the same array, so a save
        // that throws leaves no log entries.
        SaveServiceHelper.save(dynRecords);
        PuchLogFactory.getPuchLog(getFormKey()).setAddLog(dynRecords, OperationType.PULLDATA);
    }
}
