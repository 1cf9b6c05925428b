/*
 * ManualReconciliationConvertToRecord writes PART_CHECK's "1" for any record whose balance is not
 * zero.
 */
package kd.fi.ict.enums;

/**
 * 核销状态：0 未核销，1 部分核销（全部核销为 '2'）
 */
public enum CheckStatus {

    NONE("0"),
    PART_CHECK("1");

    private final String value;

    CheckStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
