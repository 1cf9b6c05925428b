/*
 * CASHFLOW maps to the cash-flow lock in LockKey, and any other value maps to ACCOUNT.
 */
package kd.fi.ict.enums;

/**
 * 核对类型：1 科目，2 现金流量
 */
public enum VerifyType {

    ACCOUNT("1"),
    CASHFLOW("2");

    private final String value;

    VerifyType(String value) {
        this.value = value;
    }

    public String getVerifyTypeValue() {
        return value;
    }
}
