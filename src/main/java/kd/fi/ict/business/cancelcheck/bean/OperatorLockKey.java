/*
 * Builds a lock identity from a lock-key prefix, an org pair, a currency and a scheme, either read
 * from a record object or given directly. getLockKey renders these as one dash-joined string, and
 * equals and hashCode both delegate to it. Two keys are therefore equal exactly when their strings
 * match, which includes keys whose two orgs are swapped.
 */
package kd.fi.ict.business.cancelcheck.bean;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ict.constant.GLField;
import kd.fi.ict.constant.RelRecordField;
import kd.fi.ict.lock.LockKey;

public class OperatorLockKey {

    private final LockKey prefixLocKey;
    private final long orgId;
    private final long opOrgId;
    private final long currencyId;
    private final long schemeId;

    public OperatorLockKey(DynamicObject dynObj) {
        this.prefixLocKey = LockKey.getLockKeyByDynamicObjectType(dynObj);
        // The two related-record entity types hold org, counterpart org, currency and
        // reconciliation scheme on the header. Any other type reads them from its first
        // entryentity row, with the scheme taken from the header, so it needs at least one entry.
        if (Arrays.asList("ict_relacctrecord", "ict_relcfrecord").contains(dynObj.getDataEntityType().getName())) {
            this.orgId = dynObj.getLong(RelRecordField.id("org"));
            this.opOrgId = dynObj.getLong(RelRecordField.id("oporg"));
            this.currencyId = dynObj.getLong(RelRecordField.id("currency"));
            this.schemeId = dynObj.getLong(RelRecordField.id("reconscheme"));
        } else {
            DynamicObjectCollection entries = dynObj.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entries.get(0);
            this.orgId = entry.getLong(GLField.id_("org"));
            this.opOrgId = entry.getLong(GLField.id_("opporg"));
            this.currencyId = entry.getLong(GLField.id_("currency"));
            this.schemeId = dynObj.getLong(GLField.id_("verifyscheme"));
        }
    }

    /**
     * The parameters are Long but the fields are long, so a null argument throws on unboxing.
     */
    public OperatorLockKey(LockKey prefixLocKey, Long orgId, Long opOrgId, Long currencyId, Long schemeId) {
        this.prefixLocKey = prefixLocKey;
        this.orgId = orgId;
        this.opOrgId = opOrgId;
        this.currencyId = currencyId;
        this.schemeId = schemeId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getOpOrgId() {
        return opOrgId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public String getLockKey() {
        // 为了保证两个组织颠倒顺序后，锁对象是一致的，所以需要按顺序排列
        String orgPairKey = this.orgId >= this.opOrgId ?
            StringUtils.join(new Long[]{this.opOrgId, this.orgId}, "-") :
            StringUtils.join(new Long[]{this.orgId, this.opOrgId}, "-");
        // Example: org 7 with counterpart 3 gives the pair "3-7", and so does org 3 with
        // counterpart 7. With currency 1 and scheme 2, the key is the prefix name followed by
        // -3-7-1-2.
        return StringUtils.join(
            new Object[]{this.prefixLocKey.name(), orgPairKey, this.currencyId, this.schemeId}, "-");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OperatorLockKey that = (OperatorLockKey) o;
        return Objects.equals(this.getLockKey(), that.getLockKey());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getLockKey());
    }
}
