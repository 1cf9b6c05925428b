/*
 * Converts one voucher entry into an intercompany account record for the pull process. It fills
 * both local and original amounts from the side the entry is booked on and derives a balance
 * direction from the sign. nonZero lets entries whose local debit and credit are both zero be left
 * out, and the pull permission type is reported.
 */
package kd.fi.ict.business.intertrans.syndata.plugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.bean.RelAcctRecord;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.util.PermissonType;

public class PullRelAcctRecord extends AcctRelRecord {

    public PullRelAcctRecord(FilterParam filterParam, ProgressContext dataSynCtx) {
        super(filterParam, dataSynCtx);
    }

    @Override
    protected RelRecord buildSingleRelRecord(AccountBookInfo bookInfo, DynamicObject vchEntry) {
        RelAcctRecord record = new RelAcctRecord();
        record.setCurrencyloc(bookInfo.getBaseCurrencyId());
        record.setCurrency(vchEntry.getLong("currency.id"));
        record.setAccount(vchEntry.getLong("account.id"));
        record.setAssgrp(vchEntry.getLong("assgrp.id"));
        record.setAccounttable(bookInfo.getAccountTableId());
        record.setDc(vchEntry.getString("entrydc"));
        String dc = vchEntry.getString("entrydc");
        // An entrydc of "-1" marks a credit entry, so the credit columns fill the amounts and
        // balances. Any other value uses the debit columns.
        if ("-1".equals(dc)) {
            BigDecimal creditAmtLocal = vchEntry.getBigDecimal("creditlocal");
            record.setAmtloc(creditAmtLocal);
            record.setAmtballoc(creditAmtLocal);
            BigDecimal creditAmt = vchEntry.getBigDecimal("creditori");
            record.setAmt(creditAmt);
            record.setAmtbal(creditAmt);
        } else {
            BigDecimal debitAmtLocal = vchEntry.getBigDecimal("debitlocal");
            record.setAmtloc(debitAmtLocal);
            record.setAmtballoc(debitAmtLocal);
            BigDecimal debitAmt = vchEntry.getBigDecimal("debitori");
            record.setAmt(debitAmt);
            record.setAmtbal(debitAmt);
        }
        // The direction is the sign of the local amount times dc, so dc must be a numeric string.
        // Example: a credit of 100 gives -100, which yields "-1", while a credit of -100 gives
        // 100, which yields "1". A zero product also falls to "-1".
        if (record.getAmtloc().multiply(new BigDecimal(dc)).compareTo(BigDecimal.ZERO) > 0) {
            record.setBaldc("1");
        } else {
            record.setBaldc("-1");
        }
        record.setLocalrate(vchEntry.getBigDecimal("localrate"));
        return record;
    }

    @Override
    protected boolean nonZero(DynamicObject vchEntry) {
        // An entry counts as nonzero when either local column is nonzero. The original-currency
        // columns are not checked.
        return vchEntry.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) != 0
                || vchEntry.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) != 0;
    }


    @Override
    protected PermissonType getPermissonType() {
        return PermissonType.JTNBJYPULL;
    }
}
