/*
 * Finds, for each org and book type pair, the latest booked date of the initial records in a given
 * verification record entity. Pairs without initial records are absent from the returned map.
 */
package kd.fi.ict.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.cache.CacheKey;

/**
 * 核销流水工具
 */
public class RelRecordUtils {

    /**
     * 组织、账簿的初始化核销流水记账日期（取最晚）
     * @param formKey 核销流水实体
     * @return CacheKey.getKey(组织, 账簿) -> 记账日期
     */
    public static Map<String, Date> getOrgInitDate(String formKey, Set<Long> orgIds, Set<Long> bookTypeIds) {
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("booktype", "in", bookTypeIds));
        filter.and(new QFilter("isinitrecord", "=", "1"));
        Map<String, Date> initDates = new HashMap<>(orgIds.size());
        for (DynamicObject row : QueryServiceHelper.query(formKey, "org,booktype,bookeddate", filter.toArray())) {
            // When a pair has several initial records, the later date is kept; dates d1 before d2
            // keep d2.
            initDates.merge(CacheKey.getKey(row.getLong("org"), row.getLong("booktype")), row.getDate("bookeddate"),
                    (a, b) -> a.after(b) ? a : b);
        }
        return initDates;
    }
}
