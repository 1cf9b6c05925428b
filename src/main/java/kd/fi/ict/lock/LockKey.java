/*
 * Chooses the account or cash-flow lock group from a verify type or from a data object's entity
 * name.
 */
package kd.fi.ict.lock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.enums.VerifyType;

/**
 * 操作锁前缀：科目与现金流量各一把
 */
public enum LockKey {
    ACCOUNT,
    CASHFLOW;

    public static LockKey getLockKeyByVerifyType(VerifyType verifyType) {
        // Any verify type other than CASHFLOW, including null, maps to ACCOUNT.
        return verifyType == VerifyType.CASHFLOW ? CASHFLOW : ACCOUNT;
    }

    public static LockKey getLockKeyByDynamicObjectType(DynamicObject dynObj) {
        String entity = dynObj.getDataEntityType().getName();
        // Only these two entity names give CASHFLOW; every other entity falls to ACCOUNT.
        return "ict_relcfrecord".equals(entity) || "ict_check_cash_record".equals(entity) ? CASHFLOW : ACCOUNT;
    }
}
