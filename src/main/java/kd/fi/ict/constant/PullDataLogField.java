/*
 * Appends "_id", with an underscore rather than a dot; for example, "org" gives "org_id".
 */
package kd.fi.ict.constant;

/**
 * 拉取日志字段
 */
public class PullDataLogField {

    /**
     * 基础资料字段的id属性名
     */
    public static String id_(String field) {
        return field + "_id";
    }
}
