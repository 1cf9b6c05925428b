/*
 * Builds intercompany cash-flow records from voucher entries for the pull process. Each record
 * takes the entry's main cash-flow item, assist group and amount, and its currency from the parent
 * voucher's local currency. Entries with a zero main cash-flow amount can be filtered out through
 * nonZero.
 */
package kd.fi.ict.business.intertrans.syndata.plugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.bean.RelCFRecord;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.util.PermissonType;

public class PullRelCFRecord extends CFRelRecord {


    public PullRelCFRecord(FilterParam filterParam, ProgressContext dataSynCtx) {
        super(filterParam, dataSynCtx);
    }

    /**
     * 由凭证分录构造关联现金流量记录
     */
    @Override
    protected RelRecord buildSingleRelRecord(AccountBookInfo bookInfo, DynamicObject vchEntry) {
        RelCFRecord record = new RelCFRecord();
        // The currency is read from the parent voucher's localcur, not from the entry itself.
        record.setCurrency(((DynamicObject)vchEntry.getParent()).getLong("localcur.id"));
        record.setCashFlowItem(vchEntry.getLong("maincfitem.id"));
        record.setAssgrp(vchEntry.getLong("maincfassgrp.id"));
        String dc = vchEntry.getString("entrydc");
        BigDecimal cfAmount = vchEntry.getBigDecimal("maincfamount");
        record.setAmt(cfAmount);
        record.setAmtbal(cfAmount);
        // The same sign rule applies as for account records. Example: a maincfamount of 50 on a
        // credit entry (dc -1) gives -50, which yields "-1"; a zero amount also yields "-1".
        if (record.getAmt().multiply(new BigDecimal(dc)).compareTo(BigDecimal.ZERO) > 0) {
            record.setBaldc("1");
        } else {
            record.setBaldc("-1");
        }
        // dc holds the cash-flow item's configured direction, while baldc reflects the signed
        // entry amount, so the two fields can differ.
        record.setDc(vchEntry.getDynamicObject("maincfitem").getString("direction"));
        return record;
    }


    @Override
    protected boolean nonZero(DynamicObject vchEntry) {
        // Only the main cash-flow amount decides whether the entry is kept.
        return vchEntry.getBigDecimal("maincfamount").compareTo(BigDecimal.ZERO) != 0;
    }

    @Override
    protected PermissonType getPermissonType() {
        return PermissonType.JTNBJYPULL;
    }
}
