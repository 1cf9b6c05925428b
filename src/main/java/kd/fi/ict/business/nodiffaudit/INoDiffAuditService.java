/*
 * Contract for a no-difference audit: set the progress context first, then call auditProcess with
 * the parameters.
 */
package kd.fi.ict.business.nodiffaudit;

import kd.fi.ict.business.bean.NoDiffAuditParam;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.handle.ProgressResult;

public interface INoDiffAuditService {
    void setDataSynContext(ProgressContext progressContext);
    ProgressResult auditProcess(NoDiffAuditParam auditParam);
}
