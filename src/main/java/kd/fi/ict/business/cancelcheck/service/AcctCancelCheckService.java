/*
 * Account flavour of cancel-check. It names the ict_relacctrecord entity and its fields for the
 * base service. getDeductInfo turns one check log entry into an AuditRecordRow with a signed
 * verified amount, and deductEntry subtracts a row's original and local verified amounts from an
 * entry.
 */
package kd.fi.ict.business.cancelcheck.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.business.cancelcheck.bean.AuditRecordRow;
import kd.fi.ict.business.cancelcheck.bean.CancelCheckRecord;

/**
 * 科目取消勾稽：勾稽记录 ict_check_record，关联记录 ict_relacctrecord
 */
public class AcctCancelCheckService extends AbstractCancelCheckService {

    private static final String REL_RECORD = "ict_relacctrecord";

    @Override
    public CancelCheckRecord getRecord() {
        // Unlike the cash flow service, it fills the balance and amount slots with the local
        // columns and leaves the two converted-amount slots null.
        return new CancelCheckRecord(REL_RECORD, "status", "amtballoc", "amtbal", "amtloc", "lastupdatetime", "amt", "amtloc", null, null);
    }

    @Override
    public AuditRecordRow getDeductInfo(DynamicObject checkLog, DynamicObject entry) {
        AuditRecordRow row = new AuditRecordRow();
        row.setEntryId(entry.getLong("id"));
        row.setRecordId(entry.getLong("relrecordid"));
        row.setAmt(entry.getBigDecimal("amtverify"));
        row.setAmtloc(entry.getBigDecimal("amtverifyloc"));
        row.setDc(entry.getString("dc"));
        row.setPeriodId(checkLog.getLong("period.id"));
        row.setOrgId(entry.getLong("org.id"));
        row.setCurrencyId(entry.getLong("currency.id"));
        row.setLoccurId(entry.getLong("loccur.id"));
        // 借方为正、贷方为负的勾稽金额
        BigDecimal diffAmt = row.getAmt().multiply(new BigDecimal(row.getDc()));
        row.setDiffAmt(diffAmt);
        row.setAbsAmt(diffAmt.abs());
        // A zero difference counts as debit.
        row.setAbsDc(diffAmt.signum() < 0 ? AuditRecordRow.DC_CREDIT : AuditRecordRow.DC_DEBIT);
        row.setAmtArr();
        return row;
    }

    @Override
    public void deductEntry(DynamicObject entry, AuditRecordRow deductRecord) {
        // Both amounts must be non-null on the entry and on the row, or subtract throws.
        entry.set("amtverify", entry.getBigDecimal("amtverify").subtract(deductRecord.getAmt()));
        entry.set("amtverifyloc", entry.getBigDecimal("amtverifyloc").subtract(deductRecord.getAmtloc()));
    }

    @Override
    protected String relRecordEntityName() {
        return REL_RECORD;
    }
}
