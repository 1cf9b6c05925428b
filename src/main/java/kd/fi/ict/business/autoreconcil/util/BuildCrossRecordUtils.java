/*
 * Static helpers for building reconciliation bills: a date-to-integer conversion, a direction
 * string to BigDecimal, and a bill header filled from an AutoCondition with an empty entry list.
 */
package kd.fi.ict.business.autoreconcil.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.business.bean.AutoCondition;

/**
 * 构建对账单（交叉记录）的工具
 */
public class BuildCrossRecordUtils {

    /** 自动对账 */
    public static final String CHECKTYPE_AUTO = "2";

    /** 日期转 yyyyMMdd 整数 */
    public static Long toLongByDate(Date date) {
        // Formats as yyyyMMdd and reads the result as a number, so later days give larger values.
        // A null date gives null. A new formatter is made on each call instead of sharing one
        // SimpleDateFormat.
        return date == null ? null : Long.valueOf(new SimpleDateFormat("yyyyMMdd").format(date));
    }

    /** 借贷方向 "1"/"-1" 转系数 */
    public static BigDecimal toBigDecimalByDc(String dc) {
        // The string must be numeric: null throws NullPointerException and other text throws
        // NumberFormatException.
        return new BigDecimal(dc);
    }

    /** 新建对账单单据头，分录为空 */
    public static DynamicObject buildHead(String entity, AutoCondition condition, String billNo) {
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject(entity);
        head.set("billno", billNo);
        head.set("period", condition.getPeriodId());
        // Uses the same auto check type that AbstractReconciliation appends to its bill number
        // prefix.
        head.set("checktype", CHECKTYPE_AUTO);
        head.set("verifyscheme", condition.getSchemeId());
        head.set("curorg", condition.getOrgId());
        head.set("oporg", condition.getOpOrgId());
        head.set("checkstatus", "2");
        head.set("remark", " ");
        // Set when the head is built, not when it is saved.
        head.set("createtime", new Date());
        return head;
    }
}
