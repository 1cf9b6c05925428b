/*
 * Reads period data: the distinct balance end periods of a table for some orgs, the bd_period row
 * that contains a date, and the period ids overlapping a date range. Period ids pack type, year
 * and period number into one long, so ids of one period type sort in time order. MAX_PERIOD marks
 * a balance row that is still open.
 */
package kd.fi.ict.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间工具：期间id = 期间类型 * 100000000 + 年 * 10000 + 期
 */
public class PeriodUtil {
    /**
     * Multiplier that leaves the last four digits of a period id for the period number, e.g. year
     * Y, period 3 gives Y * 10000 + 3 before the type part is added.
     */
    public static final Long YEAR_PERIOD_L = 10000L;
    /** 最新一条余额的结束期间 */
    public static final long MAX_PERIOD = 99999999999L;
    private static final String PERIOD_ENTITY = "bd_period";

    /**
     * 机构在期间periodId仍有效（或恰在该期结束）的余额结束期间，总含MAX_PERIOD
     */
    public static List<Long> getAvailableEndPeriodIds(String table, String op, long periodId, Long[] orgIds) {
        SqlBuilder sql = new SqlBuilder();
        // The table name and comparison operator are pasted into the SQL text; only periodId is
        // bound as a parameter.
        sql.append("SELECT DISTINCT FENDPERIODID FROM " + table + " WHERE ")
                .appendIn("FORGID", orgIds)
                .append(" AND FENDPERIODID " + op + " ?", periodId);
        List<Long> ids = new ArrayList<>();
        // Added first and skipped in the loop, so MAX_PERIOD is listed exactly once and first,
        // whether or not any row has it.
        ids.add(MAX_PERIOD);
        try (DataSet ds = DB.queryDataSet(PeriodUtil.class.getName(), DBRoute.of("fi"), sql)) {
            for (Row row : ds) {
                long id = row.getLong("FENDPERIODID");
                if (id != MAX_PERIOD) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * 日期所在的期间，没有则为null
     */
    public static DynamicObject getPeriodByDate(Date date, Long periodTypeId) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId);
        filter.and(new QFilter("begindate", "<=", date));
        filter.and(new QFilter("enddate", ">=", date));
        // Only the listed fields are filled in the returned object.
        return QueryServiceHelper.queryOne(PERIOD_ENTITY, "id,name,number,begindate,enddate,periodyear,periodnumber",
                filter.toArray());
    }

    /**
     * 与日期区间[from, to)相交的期间id
     */
    public static Collection<Long> getPeriodIdSet(Long periodTypeId, Date from, Date to) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId);
        // A period ending on the start date still counts, so the range start is inclusive.
        filter.and(new QFilter("enddate", ">=", from));
        // A period beginning on the end date is excluded, so the range end is exclusive; with
        // periods covering days 1 to 30 and 31 to 60, the range from day 30 to day 31 yields only
        // the first.
        filter.and(new QFilter("begindate", "<", to));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject period : QueryServiceHelper.query(PERIOD_ENTITY, "id", filter.toArray())) {
            ids.add(period.getLong("id"));
        }
        return ids;
    }

    public static DynamicObject getCurrentPeriod(long periodId) {
        // Loads the full period object by id, unlike the queries above, which fill only selected
        // fields.
        return BusinessDataServiceHelper.loadSingle(periodId, PERIOD_ENTITY);
    }
}
