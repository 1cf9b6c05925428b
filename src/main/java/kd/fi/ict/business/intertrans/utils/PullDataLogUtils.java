/*
 * Writes pull detail log rows into the log entity that the caller names. Each insertPullAcctLog
 * overload saves one row. warnLog saves one failed row per already-pulled voucher entry, all in a
 * single batch save. Every row is built by newLog, which sets the creator, the create time and the
 * other common fields.
 */
package kd.fi.ict.business.intertrans.utils;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 拉取核销流水的明细日志
 */
public class PullDataLogUtils {

    /**
     * 记录一条拉取日志
     * @param logFormKey 日志实体
     * @param status 1成功，2失败
     */
    public static void insertPullAcctLog(String logFormKey, Object userId, long orgId, String vchNumber, String execDetail,
                                         String status) {
        // This path always passes a null booked date, which only warnLog fills in.
        SaveServiceHelper.save(new DynamicObject[]{newLog(logFormKey, userId, orgId, vchNumber, null, execDetail, status)});
    }

    /**
     * 记录一条与凭证无关的拉取日志
     */
    public static void insertPullAcctLog(String logFormKey, Object userId, long orgId, String execDetail, String status) {
        // Uses an empty voucher number because the entry concerns no voucher.
        insertPullAcctLog(logFormKey, userId, orgId, "", execDetail, status);
    }

    /**
     * 已生成过核销流水的凭证分录，记录未拉取的日志
     * @param rows 核销流水：voucherentry、bookeddate、org、voucherid、billno
     */
    public static void warnLog(String logFormKey, List<DynamicObject> rows) {
        // Every row in this batch gets the current request user as its creator.
        String userId = RequestContext.get().getUserId();
        DynamicObject[] logs = new DynamicObject[rows.size()];
        for (int i = 0; i < logs.length; i++) {
            DynamicObject row = rows.get(i);
            // The voucher entry id is formatted into the %s of the localized message.
            String detail = ResManager.loadKDString("凭证分录%s已生成过核销流水，不再拉取。", "PullDataLogUtils_0", "fi-ict-business",
                    row.getLong("voucherentry"));
            // billno serves as the voucher number, and status "2" marks each row as not pulled.
            logs[i] = newLog(logFormKey, userId, row.getLong("org"), row.getString("billno"), row.getDate("bookeddate"),
                    detail, "2");
        }
        SaveServiceHelper.save(logs);
    }

    private static DynamicObject newLog(String logFormKey, Object userId, long orgId, String vchNumber, Date bookedDate,
                                        String execDetail, String status) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logFormKey);
        log.set("status", status);
        // userId must print as a decimal number, or Long.valueOf throws NumberFormatException; a
        // null userId throws NullPointerException.
        log.set("creator", Long.valueOf(userId.toString()));
        // The creation time comes from TimeServiceHelper.now(), not from the local clock.
        log.set("createtime", TimeServiceHelper.now());
        log.set("org", orgId);
        log.set("vchnumber", vchNumber);
        log.set("bookeddate", bookedDate);
        log.set("execdetail", execDetail);
        return log;
    }
}
