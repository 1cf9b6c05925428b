/*
 * Holds one relation record for manual reconciliation, read from either an account or a cash-flow
 * record. The original and already-reconciled amounts are fixed at construction. The this-time
 * amounts start at the record's open balances and can be changed through the setters. The
 * cash-flow path fills cfitem and cfitemMasterId, the account path fills accountMasterId, and the
 * fields of the other path stay null.
 */
package kd.fi.ict.common.manualrelverigy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 手工勾稽分录：一条关联记录及其本次勾稽金额（默认为未勾稽余额）
 */
public class ManualReconciliationEntityInfo {

    private final Long id;
    private final Long currency;
    private final String billstatus;
    private final String entrydc;
    private final BigDecimal oriamount;
    private final BigDecimal aoriamount;
    /**
     * Only the two this-time amounts are mutable; the other amounts are final.
     */
    private BigDecimal taoriamount;
    private BigDecimal tlocalcur;
    private Long accountMasterId;
    private Long cfitem;
    private Long cfitemMasterId;

    /**
     * @param record 科目关联记录（ict_relacctrecord）或现金流量关联记录（ict_relcfrecord）
     */
    public ManualReconciliationEntityInfo(DynamicObject record) {
        this.id = record.getLong("id");
        this.currency = record.getLong("currency.id");
        this.billstatus = record.getString("billstatus");
        this.entrydc = record.getString("dc");
        this.oriamount = record.getBigDecimal("amt");
        this.taoriamount = record.getBigDecimal("amtbal");
        // Already reconciled = |amt - amtbal|. For example, amt -100 with amtbal -40 gives 60.
        this.aoriamount = oriamount.subtract(taoriamount).abs();
        // The path is chosen by entity name, so any entity other than ict_relcfrecord is read as
        // an account record.
        if ("ict_relcfrecord".equals(record.getDataEntityType().getName())) {
            this.tlocalcur = record.getBigDecimal("convertamtbal");
            this.cfitem = record.getLong("cashflowitem.id");
            this.cfitemMasterId = record.getLong("cashflowitem.masterid");
        } else {
            // On the account path, the second this-time amount comes from amtballoc instead of
            // convertamtbal.
            this.tlocalcur = record.getBigDecimal("amtballoc");
            this.accountMasterId = record.getLong("account.masterid");
        }
    }

    public Long getId() {
        return id;
    }

    public Long getCurrency() {
        return currency;
    }

    /**
     * 单据状态，B：提交转下期
     */
    public String getBillstatus() {
        return billstatus;
    }

    /**
     * 科目记录的借贷方向：1 借，-1 贷
     */
    public String getEntrydc() {
        return entrydc;
    }

    /**
     * 现金流量记录的流向：i 流入，o 流出
     */
    public String getEntryCashDc() {
        // Returns the same dc value as getEntrydc; only the meaning differs by record kind.
        return entrydc;
    }

    /**
     * 原始金额
     */
    public BigDecimal getOriamount() {
        return oriamount;
    }

    /**
     * 已勾稽金额（绝对值）
     */
    public BigDecimal getAoriamount() {
        return aoriamount;
    }

    /**
     * 本次勾稽金额
     */
    public BigDecimal getTaoriamount() {
        return taoriamount;
    }

    public void setTaoriamount(BigDecimal taoriamount) {
        this.taoriamount = taoriamount;
    }

    /**
     * 本次勾稽本位币（科目）或折算币（现金流量）金额
     */
    public BigDecimal getTlocalcur() {
        return tlocalcur;
    }

    public void setTlocalcur(BigDecimal tlocalcur) {
        this.tlocalcur = tlocalcur;
    }

    public Long getAccountMasterId() {
        return accountMasterId;
    }

    public Long getCfitem() {
        return cfitem;
    }

    public Long getCfitemMasterId() {
        return cfitemMasterId;
    }
}
