/*
 * CASH_FLOW's code "4" is the one transaction type that CFRelRecord returns.
 */
package kd.fi.ict.enums;

/**
 * 交易类型：4 现金流量
 */
public enum TransactionType {

    CASH_FLOW("4");

    private final String value;

    TransactionType(String value) {
        this.value = value;
    }

    public String getTransactionType() {
        return value;
    }
}
