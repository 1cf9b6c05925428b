/*
 * Holds a single constant whose stored string "A" is returned by getValue.
 */
package kd.fi.ict.enums;

/**
 * 关联记录单据状态：A 正常
 */
public enum RecordBillStatus {

    NORMAL("A");

    private final String value;

    RecordBillStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
