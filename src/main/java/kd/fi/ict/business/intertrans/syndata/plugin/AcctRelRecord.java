/*
 * Account-specific base for pulling relation records. It gives AbstractRelRecord its form key,
 * verify type, transaction type codes, field names and log form. It expands each verify scheme
 * account into child account ids. It saves RelAcctRecord beans as ict_relacctrecord entities and
 * then writes a pull log. Subclasses still supply the remaining abstract parts.
 */
package kd.fi.ict.business.intertrans.syndata.plugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.business.bean.RelAcctRecord;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.AbstractRelRecord;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.enums.VerifyType;
import kd.fi.ict.pullcheck.PuchLogFactory;
import kd.fi.ict.util.AccountServiceHelper;

/**
 * 科目核销流水
 */
public abstract class AcctRelRecord extends AbstractRelRecord {

    public AcctRelRecord(FilterParam param, ProgressContext pgsCtx) {
        super(param, pgsCtx);
    }

    @Override
    protected String getFormKey() {
        return "ict_relacctrecord";
    }

    @Override
    protected VerifyType getVerifyType() {
        return VerifyType.ACCOUNT;
    }

    /**
     * 债权债务、内部往来、损益
     */
    @Override
    protected List<String> getTransactionType() {
        // Returns a new fixed-size list on each call, so callers cannot add codes to it.
        return Arrays.asList("1", "2", "3");
    }

    @Override
    protected String getSchemaItemField() {
        // The scheme entry and the voucher entry both use the field name account.
        return "account";
    }

    @Override
    protected String getVchItemField() {
        return "account";
    }

    @Override
    protected String getVchItemAssgrpField() {
        return "assgrp";
    }

    @Override
    protected String getLogFormKey() {
        return "ict_pullacctdetaillog";
    }

    @Override
    protected Set<Long> getChildNode(Long orgId, DynamicObject[] verifySchemas) {
        // INIT_CAPACITY comes from the base class.
        Set<Long> itemIds = new HashSet<>(INIT_CAPACITY);
        for (DynamicObject verifySchema : verifySchemas) {
            for (DynamicObject entry : verifySchema.getDynamicObjectCollection("entryentity")) {
                DynamicObject account = entry.getDynamicObject(getSchemaItemField());
                // Entries with no account are skipped.
                if (account != null) {
                    // Looks up children by the account's master id. The Set merges ids repeated
                    // across entries and schemes.
                    itemIds.addAll(AccountServiceHelper.getChildrenIdsByAcctNumber(orgId, account.getLong("masterid"), true, false));
                }
            }
        }
        return itemIds;
    }

    /**
     * 保存科目核销流水，并记录拉取金额
     */
    @Override
    public void saveRelRecords(List<RelRecord> records) {
        // An empty list saves nothing and writes no log.
        if (records.isEmpty()) {
            return;
        }
        // The entity type is looked up once and reused for every record.
        DynamicObjectType recordType = EntityMetadataCache.getDataEntityType(getFormKey());
        DynamicObject[] dynRecords = new DynamicObject[records.size()];
        for (int i = 0; i < dynRecords.length; i++) {
            // Every element must be a RelAcctRecord, or the cast throws ClassCastException.
            RelAcctRecord record = (RelAcctRecord) records.get(i);
            // createDynamicObject builds the entity from the record. The lines that follow set the
            // account columns and amounts on it.
            DynamicObject dynRecord = createDynamicObject(record, recordType);
            dynRecord.set("account", record.getAccount());
            dynRecord.set("accounttable", record.getAccounttable());
            dynRecord.set("currencyloc", record.getCurrencyloc());
            dynRecord.set("amt", record.getAmt());
            dynRecord.set("amtloc", record.getAmtloc());
            dynRecord.set("amtbal", record.getAmtbal());
            dynRecord.set("amtballoc", record.getAmtballoc());
            dynRecord.set("localrate", record.getLocalrate());
            dynRecord.set("baldc", record.getBaldc());
            dynRecords[i] = dynRecord;
        }
        // The log is written only after the save returns, using the same array of saved objects.
        SaveServiceHelper.save(dynRecords);
        PuchLogFactory.getPuchLog(getFormKey()).setAddLog(dynRecords, OperationType.PULLDATA);
    }
}
