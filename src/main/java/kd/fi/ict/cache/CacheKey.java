/*
 * Joins ids with underscores into cache keys. For example, org 1 and book type 2 give "1_2", and
 * user 5 then gives "5_1_2". A null id appears as "null".
 */
package kd.fi.ict.cache;

import kd.bos.context.RequestContext;

/**
 * 缓存键
 */
public class CacheKey {

    /**
     * 组织、账簿的键
     */
    public static String getKey(Long orgId, Long bookTypeId) {
        return orgId + "_" + bookTypeId;
    }

    /**
     * 当前用户在组织、账簿上的键
     */
    public static String getUserKey(Long orgId, Long bookTypeId) {
        return RequestContext.get().getUserId() + "_" + getKey(orgId, bookTypeId);
    }
}
