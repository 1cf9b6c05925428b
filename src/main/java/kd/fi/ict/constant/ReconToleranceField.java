/*
 * Appends ".id" to a field name; for example, "org" gives "org.id".
 */
package kd.fi.ict.constant;

/**
 * 对账容差方案字段
 */
public class ReconToleranceField {

    /**
     * 基础资料字段的id属性名
     */
    public static String id_(String field) {
        return field + ".id";
    }
}
