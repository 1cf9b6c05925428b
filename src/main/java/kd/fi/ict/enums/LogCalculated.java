/*
 * Maps each calculation flag to the string that getValue returns for storage with amount logs.
 */
package kd.fi.ict.enums;

/**
 * 金额日志计算标记：0 未计算，2 未生效（计算后为 '1'）
 */
public enum LogCalculated {

    NOTCALCULATE("0"),
    NOTEFFECTIVE("2");

    private final String value;

    LogCalculated(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
