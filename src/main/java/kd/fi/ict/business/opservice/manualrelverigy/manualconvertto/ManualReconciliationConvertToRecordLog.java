/*
 * Builds one check bill of the entity named at construction from a manual cash-flow pick, and
 * returns it unsaved. It merges the own-side and opposite-side selections and loads their related
 * cash-flow records in one query. The header comes from the first selection's record and from the
 * info's orgs. Each selection then adds one entry, in pick order.
 */
package kd.fi.ict.business.opservice.manualrelverigy.manualconvertto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.common.GenBillNoHelper;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationEntityInfo;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;
import kd.fi.ict.util.QFBuilder;

/**
 * 手工现金流量勾稽：生成勾稽记录（核销单），每条所选关联记录一行
 */
public class ManualReconciliationConvertToRecordLog {

    /**
     * Only these fields are loaded: period and reconscheme fill the bill header, and the rest are
     * copied into each entry.
     */
    private static final String RECORD_FIELDS = "org,oporg,period,reconscheme,voucherid,voucherentry,billno,currency,concurrency,"
            + "cashflowitem,assgrp,dc,bookeddate,edescription,amt,amtbal,convertamt,convertamtbal";
    /**
     * 勾稽类型：1 手工勾稽
     */
    private static final String CHECK_TYPE_MANUAL = "1";
    /**
     * 勾稽状态：2 已勾稽
     */
    private static final String CHECK_STATUS_CHECKED = "2";

    /**
     * Entity name passed to newDynamicObject, so it decides which bill type is created.
     */
    private final String checkEntity;

    public ManualReconciliationConvertToRecordLog(String checkEntity) {
        this.checkEntity = checkEntity;
    }

    /**
     * 在关联记录余额更新之后调用：分录的余额取勾稽后的余额
     */
    public DynamicObject convert(ManualReconciliationInfo info) {
        // Own-side selections come first, then the opposite side, so entry seq and ids.get(0)
        // follow that order; with both sides empty, ids.get(0) throws IndexOutOfBoundsException.
        List<ManualReconciliationEntityInfo> entityInfos = new ArrayList<>(info.getBentityInfo());
        entityInfos.addAll(info.getDentityInfo());
        List<Long> ids = entityInfos.stream().map(ManualReconciliationEntityInfo::getId).collect(Collectors.toList());
        Map<Long, DynamicObject> recordMap = Arrays.stream(BusinessDataServiceHelper.load("ict_relcfrecord", RECORD_FIELDS,
                new QFBuilder("id", "in", ids).toArray())).collect(Collectors.toMap(v -> v.getLong("id"), Function.identity()));
        // The bill's period and scheme come from this one record; if its id was not loaded, first
        // is null and the next lines throw NullPointerException.
        DynamicObject first = recordMap.get(ids.get(0));

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(checkEntity);
        // Bill number is the org-based number, then a 14-digit yyyyMMddHHmmss timestamp, then the
        // manual type "1", then a fresh id drawn for t_ict_cf_cross_record.
        bill.set("billno", GenBillNoHelper.genBillNo(info.getOrg()) + DateUtils.formatString(new Date(), "yyyyMMddHHmmss")
                + CHECK_TYPE_MANUAL + DB.genLongId("t_ict_cf_cross_record"));
        bill.set("period", first.getLong("period.id"));
        bill.set("checktype", CHECK_TYPE_MANUAL);
        bill.set("verifyscheme", first.getLong("reconscheme.id"));
        bill.set("curorg", info.getOrg());
        bill.set("oporg", info.getOppoorg());
        bill.set("checkstatus", CHECK_STATUS_CHECKED);
        bill.set("createtime", new Date());
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // Entries are numbered 1, 2, 3… in the order of entityInfos.
        int seq = 1;
        for (ManualReconciliationEntityInfo entityInfo : entityInfos) {
            // A selection whose record was not loaded gives null here and fails on the first field
            // read.
            DynamicObject record = recordMap.get(entityInfo.getId());
            DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
            entry.set("seq", seq++);
            entry.set("relrecordid", entityInfo.getId());
            entry.set("desc", record.getString("edescription"));
            entry.set("org", record.getLong("org.id"));
            entry.set("opporg", record.getLong("oporg.id"));
            entry.set("voucherentry", record.getLong("voucherentry"));
            entry.set("voucherid", record.getLong("voucherid"));
            entry.set("voucherno", record.getString("billno"));
            entry.set("currency", record.getLong("currency.id"));
            entry.set("concurrency", record.getLong("concurrency.id"));
            entry.set("cashflowitem", record.getLong("cashflowitem.id"));
            entry.set("assgrp", record.getLong("assgrp"));
            entry.set("dc", record.getString("dc"));
            entry.set("bookeddate", record.getDate("bookeddate"));
            entry.set("amt", record.getBigDecimal("amt"));
            // The verified amounts come from the pick (original and local currency), while amt,
            // amtbal, convertamt and convertamtbal are taken from the record as loaded.
            entry.set("amtverify", entityInfo.getTaoriamount());
            entry.set("amtbal", record.getBigDecimal("amtbal"));
            entry.set("convertamt", record.getBigDecimal("convertamt"));
            entry.set("convertamtverify", entityInfo.getTlocalcur());
            entry.set("convertamtbal", record.getBigDecimal("convertamtbal"));
            entries.add(entry);
        }
        return bill;
    }
}
