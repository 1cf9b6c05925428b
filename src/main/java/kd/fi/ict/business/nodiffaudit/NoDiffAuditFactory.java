/*
 * Chooses the audit implementation by transaction type. The cash-flow type gets the cash-flow
 * service, and any other value gets the account service. Each call creates a new instance by
 * reflection, so no state is shared between audits.
 */
package kd.fi.ict.business.nodiffaudit;

import kd.fi.ict.enums.TransactionType;

public class NoDiffAuditFactory {
    private NoDiffAuditFactory() {
        throw new IllegalStateException("Factory class");
    }

    public static INoDiffAuditService getNoDiffAuditService(String type) {
        if (TransactionType.CASH_FLOW.getTransactionType().equals(type)) {
            return getNoDiffAuditCfService();
        } else {
            return getNoDiffAuditAcctService();
        }
    }

    /**
     * Any reflection failure is swallowed, so the caller receives null instead of an exception.
     */
    private static INoDiffAuditService getNoDiffAuditAcctService() {
      INoDiffAuditService accountReconciliation = null;
        try {
            accountReconciliation =
                (INoDiffAuditService)Class.forName("kd.fi.ict.business.nodiffaudit.impl.NoDiffAuditAcctService")
                    .newInstance();
        } catch (Exception e) {
        }
        return accountReconciliation;
    }

    private static INoDiffAuditService getNoDiffAuditCfService() {
      INoDiffAuditService cashItemReconciliation = null;
        try {
            cashItemReconciliation =
                (INoDiffAuditService)Class.forName("kd.fi.ict.business.nodiffaudit.impl.NoDiffAuditCfService")
                    .newInstance();
        } catch (Exception e1) {
        }
        return cashItemReconciliation;
    }
}
