/*
 * Supplies the localised progress and result texts for background tasks: data pulling per item,
 * overall pull completion, automatic reconciliation, and no-difference audit per reconciliation
 * scheme. Each getter asks ResManager for the text under its own resource id in the fi-ict-common
 * project, with the Chinese text as the default. The returned templates keep their %s
 * placeholders, and callers fill them in order with String.format.
 */
package kd.fi.ict.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 后台任务进度与结果的多语言提示
 */
public class ICTResManagerUtils {

    private static final String PROJECT = "fi-ict-common";

    public static String getPgsDataPulldataing() {
        // Begins with a comma and has no subject, so it reads as a suffix appended to another
        // progress text, with two placeholders for processed and total vouchers.
        return ResManager.loadKDString("，已处理凭证%s/%s", "ICTResManagerUtils_0", PROJECT);
    }

    public static String getPgsDataPullStarted() {
        return ResManager.loadKDString("正在拉取%s的数据（%s/%s）", "ICTResManagerUtils_1", PROJECT);
    }

    public static String getPgsDataPullFinished() {
        return ResManager.loadKDString("%s的数据拉取完成（%s/%s）", "ICTResManagerUtils_2", PROJECT);
    }

    public static String getPgsDataPullCompleted() {
        return ResManager.loadKDString("数据拉取完成（%s/%s）", "ICTResManagerUtils_3", PROJECT);
    }

    public static String getPgsAutoReconFinished() {
        return ResManager.loadKDString("对账方案%s：%s与%s自动对账完成。", "ICTResManagerUtils_4", PROJECT);
    }

    public static String getPgsNoDiffAuditNotData() {
        return ResManager.loadKDString("对账方案%s：%s与%s没有可审核的数据。", "ICTResManagerUtils_5", PROJECT);
    }

    public static String getPgsNoDiffAuditAmtNE() {
        return ResManager.loadKDString("对账方案%s：%s与%s的余额合计不为0，不能无差额审核。", "ICTResManagerUtils_6", PROJECT);
    }

    public static String getPgsNoDiffAuditFinished() {
        return ResManager.loadKDString("对账方案%s：%s与%s无差额审核完成。", "ICTResManagerUtils_7", PROJECT);
    }

    public static String getPgsNoDiffAuditError() {
        // Has a fourth placeholder, after the scheme and the two parties, for the failure message.
        return ResManager.loadKDString("对账方案%s：%s与%s无差额审核失败：%s", "ICTResManagerUtils_8", PROJECT);
    }
}
