/*
 * Cash flow flavour of cancel-check. It names the ict_relcfrecord entity and its fields for the
 * base service, and it signs verified amounts by inflow or outflow. It uses the converted amount
 * as the signed figure. Because cash flow entries have no separate local amount, the local amount
 * and local currency reuse the original ones.
 */
package kd.fi.ict.business.cancelcheck.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.business.cancelcheck.bean.AuditRecordRow;
import kd.fi.ict.business.cancelcheck.bean.CancelCheckRecord;

/**
 * 现金流量取消勾稽：勾稽记录 ict_check_cash_record，关联记录 ict_relcfrecord
 */
public class CfCancelCheckService extends AbstractCancelCheckService {

    private static final String REL_RECORD = "ict_relcfrecord";

    @Override
    public CancelCheckRecord getRecord() {
        // Unlike the account service, it passes plain amt columns for the local slots and supplies
        // the two converted-amount column names.
        return new CancelCheckRecord(REL_RECORD, "status", "amtbal", "amtbal", "amt", "lastupdatetime", "amt", "amt", "convertamt", "convertamtbal");
    }

    @Override
    public AuditRecordRow getDeductInfo(DynamicObject checkLog, DynamicObject entry) {
        AuditRecordRow row = new AuditRecordRow();
        row.setEntryId(entry.getLong("id"));
        row.setRecordId(entry.getLong("relrecordid"));
        row.setAmt(entry.getBigDecimal("amtverify"));
        // Copies amtverify, because the entry has no separate local verified amount. loccur is
        // filled from currency for the same reason.
        row.setAmtloc(entry.getBigDecimal("amtverify"));
        row.setConvertamt(entry.getBigDecimal("convertamtverify"));
        row.setDc(entry.getString("dc"));
        row.setPeriodId(checkLog.getLong("period.id"));
        row.setOrgId(entry.getLong("org.id"));
        row.setCurrencyId(entry.getLong("currency.id"));
        row.setLoccurId(entry.getLong("currency.id"));
        row.setConcurrencyId(entry.getLong("concurrency.id"));
        // 流入为正、流出为负的折算勾稽金额
        BigDecimal diffAmt = row.getConvertamt().multiply(cashDc(row.getDc()));
        row.setDiffAmt(diffAmt);
        row.setAbsAmt(diffAmt.abs());
        row.setAbsDc(diffAmt.signum() < 0 ? AuditRecordRow.DC_CREDIT : AuditRecordRow.DC_DEBIT);
        row.setAmtArr();
        return row;
    }

    /**
     * "i" gives 1 and "o" gives -1. Any other value, including null, gives 0, so diffAmt becomes 0
     * and the row is marked debit.
     */
    private static BigDecimal cashDc(String dc) {
        if ("i".equals(dc)) {
            return BigDecimal.ONE;
        }
        return "o".equals(dc) ? BigDecimal.ONE.negate() : BigDecimal.ZERO;
    }

    @Override
    public void deductEntry(DynamicObject entry, AuditRecordRow deductRecord) {
        entry.set("amtverify", entry.getBigDecimal("amtverify").subtract(deductRecord.getAmt()));
        // amtverifyloc is not touched, since the local amount here is the same amtverify value.
        entry.set("convertamtverify", entry.getBigDecimal("convertamtverify").subtract(deductRecord.getConvertamt()));
    }

    @Override
    protected String relRecordEntityName() {
        return REL_RECORD;
    }
}
