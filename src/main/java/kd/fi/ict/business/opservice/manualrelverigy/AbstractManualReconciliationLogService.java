/*
 * Subclasses implement both steps. validate receives the whole loaded selection, while process
 * receives only the ManualReconciliationInfo, which that selection exposes through
 * getManualReconciliationInfo.
 */
package kd.fi.ict.business.opservice.manualrelverigy;

import java.util.Map;

import kd.fi.ict.business.opservice.manualrelverigy.converttomanual.ManualReconciliationConvertToManualReconciliation;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;

/**
 * 手工勾稽服务：先校验所选记录（validate），校验通过后勾稽（process）。
 * 两者都返回 success（Boolean）与失败时的 message。
 */
public abstract class AbstractManualReconciliationLogService {

    public abstract Map<String, Object> process(ManualReconciliationInfo manualReconciliationInfo);

    public abstract Map<String, Object> validate(ManualReconciliationConvertToManualReconciliation obj);
}
