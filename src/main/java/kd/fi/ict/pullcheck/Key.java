/*
 * Composite hash key of reconciliation scheme, currency, assgrpId and opOrgId. LogList uses it to
 * merge logs that share all four ids.
 */
package kd.fi.ict.pullcheck;

public class Key {
    private long reconSchemeId;
	private long currencyId;
    private long assgrpId;
    private long opOrgId;

    public Key(long reconSchemeId, long currencyId, long assgrpId, long opOrgId) {
        this.reconSchemeId = reconSchemeId;
        this.currencyId = currencyId;
        this.assgrpId = assgrpId;
        this.opOrgId = opOrgId;
    }

    public long getReconSchemeId() {
        return reconSchemeId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public long getOpOrgId() {
        return opOrgId;
    }

    /**
     * Returns a fresh array in the order scheme, currency, assgrpId, opOrgId, so changing it
     * leaves the key untouched.
     */
    public long[] getKeyValues() {
        return new long[]{reconSchemeId, currencyId, assgrpId, opOrgId};
    }

    /**
     * Mixes the fields in the order scheme, assgrpId, currency, opOrgId, which differs from the
     * getKeyValues order. Only agreement with equals matters here, and that holds because both use
     * all four fields.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (reconSchemeId ^ (reconSchemeId >>> 32));
        result = prime * result + (int) (assgrpId ^ (assgrpId >>> 32));
        result = prime * result + (int) (currencyId ^ (currencyId >>> 32));
        return prime * result + (int) (opOrgId ^ (opOrgId >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // The exact class check means a subclass instance never equals a plain Key with the same
        // ids, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Key other = (Key) obj;
        if (assgrpId != other.assgrpId) {
            return false;
        }
        if (currencyId != other.currencyId) {
            return false;
        }
        return opOrgId == other.opOrgId && reconSchemeId == other.reconSchemeId;
    }

    /**
     * reconSchemeId is left out of the text, so two keys that differ only by scheme print alike.
     */
    @Override
    public String toString() {
        return "Key{" +
                "currencyId=" + currencyId +
                ", assgrpId=" + assgrpId +
                ", opOrgId=" + opOrgId +
                '}';
    }
}
