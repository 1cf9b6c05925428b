/*
 * Reads cash flow balances straight from the gl database for one org, book type and period. Only
 * items whose master id is in the given set are read. It joins the assist table to get each
 * balance's value for the interior assist dimension, and sums current and year amounts per item,
 * currency and that value. The rows are returned as maps, with the dimension's flexfield name as
 * the key of the assist value.
 */
package kd.fi.ict.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 核销流水初始化工具
 */
public class RelTransInitUtils {

    private static final String CF_BALANCE_SQL = "SELECT b.fcfitemid, b.fcurrencyid, a.fassval, SUM(b.famount), SUM(b.fyearamount)"
            + " FROM t_gl_cashflowbal b INNER JOIN t_gl_cashflowitem i ON i.fid = b.fcfitemid"
            + " INNER JOIN t_gl_assist_bd a ON a.fhg = b.fassgrpid AND a.fasstype = ?"
            + " WHERE b.forgid = ? AND b.fbooktypeid = ? AND b.fperiodid = ? AND i.fmasterid IN (%s)"
            + " GROUP BY b.fcfitemid, b.fcurrencyid, a.fassval";

    /**
     * 现金流量项目在期间的余额，按项目、币别、交互辅助核算值汇总
     * @param interiorAssgrp 交互辅助核算类型
     * @return 行：cfitem、currency、amount（本期）、yearamount（本年累计）、交互核算维度flexfield -> 核算值
     */
    public static List<Map<String, Object>> queryCFBalance(long orgId, long bookTypeId, long periodId, Set<Long> cfMasterIds,
                                                           DynamicObject interiorAssgrp) {
        String flexField = interiorAssgrp.getString("flexfield");
        List<Object> params = new ArrayList<>();
        // Order must match the placeholders in CF_BALANCE_SQL: the flexfield for fasstype first,
        // then org, book type and period, then one value per master id.
        Collections.addAll(params, flexField, orgId, bookTypeId, periodId);
        params.addAll(cfMasterIds);
        // Builds one placeholder per master id; three ids give "?,?,?".
        String sql = String.format(CF_BALANCE_SQL, String.join(",", Collections.nCopies(cfMasterIds.size(), "?")));
        return DB.query(DBRoute.of("gl"), sql, params.toArray(), rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                // The capacity of 8 holds the five entries without resizing.
                Map<String, Object> row = new HashMap<>(8);
                row.put("cfitem", rs.getLong(1));
                row.put("currency", rs.getLong(2));
                // The key changes with the assist group, so callers must look the value up by the
                // same flexfield name.
                row.put(flexField, rs.getLong(3));
                row.put("amount", rs.getBigDecimal(4));
                row.put("yearamount", rs.getBigDecimal(5));
                rows.add(row);
            }
            return rows;
        });
    }
}
