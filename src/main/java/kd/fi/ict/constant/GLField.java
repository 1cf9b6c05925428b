/*
 * Appends ".id" to a field name; for example, "org" gives "org.id".
 */
package kd.fi.ict.constant;

/**
 * 勾稽记录（核销单）字段
 */
public class GLField {

    /**
     * 基础资料字段的id属性名
     */
    public static String id_(String field) {
        return field + ".id";
    }
}
