/*
 * Cash flow relation record: it adds a cash flow item, a converted balance and a convert flag to
 * the shared RelRecord fields.
 */
package kd.fi.ict.business.bean;

import java.math.BigDecimal;

/**
 * 现金流量关联记录
 */
public class RelCFRecord extends RelRecord {

    private Long cashFlowItem;
    private BigDecimal convertamtbal;
    /**
     * A primitive boolean, so it is false until set.
     */
    private boolean convert;

    public Long getCashFlowItem() {
        return cashFlowItem;
    }

    public void setCashFlowItem(Long cashFlowItem) {
        this.cashFlowItem = cashFlowItem;
    }

    public BigDecimal getConvertamtbal() {
        return convertamtbal;
    }

    public void setConvertamtbal(BigDecimal convertamtbal) {
        this.convertamtbal = convertamtbal;
    }

    public boolean isConvert() {
        return convert;
    }

    public void setConvert(boolean convert) {
        this.convert = convert;
    }
}
