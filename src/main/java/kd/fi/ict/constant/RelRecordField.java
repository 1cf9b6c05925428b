/*
 * Appends ".id" to a field name; for example, "org" gives "org.id".
 */
package kd.fi.ict.constant;

/**
 * 关联记录字段
 */
public class RelRecordField {

    /**
     * 基础资料字段的id属性名
     */
    public static String id(String field) {
        return field + ".id";
    }
}
