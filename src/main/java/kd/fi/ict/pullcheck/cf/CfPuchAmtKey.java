/*
 * Adds a cash-flow item id to the base Key's scheme, currency, assgrp and counterparty org
 * dimensions, for use as a hash key when summing amounts.
 */
package kd.fi.ict.pullcheck.cf;

import kd.fi.ict.pullcheck.Key;

/**
 * 现金流量拉取核对金额的维度：方案、现金流量项目、币别、核算维度、对方组织
 */
public class CfPuchAmtKey extends Key {
    private long cfItemId;

    public CfPuchAmtKey(long reconSchemeId, long cfItemId, long currencyId, long assgrpId, long opOrgId) {
        super(reconSchemeId, currencyId, assgrpId, opOrgId);
        this.cfItemId = cfItemId;
    }

    public long getCfItemId() {
        return cfItemId;
    }

    @Override
    public long[] getKeyValues() {
        // The order is scheme, item, currency, assgrp, counterparty org, so any caller reading by
        // position depends on it.
        return new long[]{getReconSchemeId(), cfItemId, getCurrencyId(), getAssgrpId(), getOpOrgId()};
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does and mixes it into the
        // base hash, so equal keys hash alike.
        return 31 * super.hashCode() + (int) (cfItemId ^ (cfItemId >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // The item id is compared only after the base fields have matched.
        return cfItemId == ((CfPuchAmtKey) obj).cfItemId;
    }

    @Override
    public String toString() {
        return "cfItemId:" + cfItemId + "," + super.toString();
    }
}
