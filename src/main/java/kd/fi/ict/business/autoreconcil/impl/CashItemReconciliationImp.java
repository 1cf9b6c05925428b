/*
 * Reconciles cash flow records: it loads rows of t_ict_relcfrecord through the "fi" route into
 * RelCFRecord beans, groups voucher entry ids by converted balance, and pairs records whose cash
 * flow item rule, converted currency and signed converted balances agree. Matched records become
 * entries of an "ict_check_cash_record" bill, where the converted and original balances move to
 * the verify fields and are set to zero. updateRecordSql gives the statement that zeroes those
 * balances on the source rows and sets status '2'. The inherited AbstractReconciliation decides
 * the call order, and buildRecEntity feeds voucher ids into the inherited checkVchIds collection.
 */
package kd.fi.ict.business.autoreconcil.impl;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ict.business.autoreconcil.AbstractReconciliation;
import kd.fi.ict.business.autoreconcil.util.BuildCrossRecordUtils;
import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.business.bean.RelCFRecord;
import kd.fi.ict.business.bean.RelRecord;

/**
 * 现金流量对账实现类
 */
public class CashItemReconciliationImp extends AbstractReconciliation {
    private static final Log logger = LogFactory.getLog(CashItemReconciliationImp.class);
    @Override
    protected void queryAmtGroup(RelRecord relRecord, HashMap<BigDecimal, List<Long>> amtGroup) {
        RelCFRecord relCfRecord = (RelCFRecord)relRecord;
        // Grouping uses the converted balance, not amtbal, and BigDecimal equals counts scale, so
        // 5.0 and 5.00 form two buckets.
        List<Long> vchEntryIds = amtGroup.get(relCfRecord.getConvertamtbal());
        if(Objects.nonNull(vchEntryIds)){
            vchEntryIds.add(relRecord.getVoucherEntryId());
        }else {
            // A new bucket is made only for a first-seen converted balance, so no key holds an
            // empty list.
            vchEntryIds = new ArrayList<Long>(1);
            vchEntryIds.add(relRecord.getVoucherEntryId());
            amtGroup.put(relCfRecord.getConvertamtbal(), vchEntryIds);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<RelRecord> queryRelRecord(List<Object> relRecordIds) {
        // Maps each row of the batch query to a RelCFRecord; an SQLException becomes a KDException
        // with the sQL error code.
        return DB.query(DBRoute.of("fi"), getBatchExecSql(relRecordIds), rs -> {
            List<RelRecord> records = new ArrayList<RelRecord>();
            try {
                while (rs.next()) {
                    RelCFRecord record = new RelCFRecord();
                    // Unlike the account version, fid is read directly as a long.
                    record.setId(rs.getLong("fid"));
                    record.setVoucherEntryId(rs.getLong("fvoucherentry"));
                    record.setVoucherId(rs.getLong("fvoucherid"));
                    record.setBillno(rs.getString("fnumber"));
                    record.setCashFlowItem(rs.getLong("fcashflowitemid"));
                    record.setAccounttable(rs.getLong("faccounttableid"));
                    record.setAssgrp(rs.getLong("fassgrpid"));
                    record.setCommonAssgrp(rs.getString("fcommonassgrp"));
                    record.setConvertamt(rs.getBigDecimal("fconvertamt"));
                    record.setConvertamtbal(rs.getBigDecimal("fconvertamtbal"));
                    record.setConcurrency(rs.getLong("fconcurrencyid"));
                    record.setCurrency(rs.getLong("fcurrencyid"));
                    record.setAmt(rs.getBigDecimal("famt"));
                    record.setAmtbal(rs.getBigDecimal("famtbal"));
                    record.setPeriod(rs.getLong("fperiodid"));
                    record.setOrg(rs.getLong("forgid"));
                    record.setOporg(rs.getLong("foporgid"));
                    record.setDc(rs.getString("fdc"));
                    record.setBaldc(rs.getString("fbaldc"));
                    record.setBookedate(rs.getDate("fbookeddate"));
                    record.setEdescription(rs.getString("fedescription"));
                    record.setReconscheme(rs.getLong("fschemeid"));

                    // The business date is kept both as a date and as the long from toLongByDate.
                    Date date = rs.getDate("fbizdate");
                    record.setBizdate(date);
                    record.setBizDateInt(BuildCrossRecordUtils.toLongByDate(date));

                    records.add(record);
                }
                return records;
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s" , e.getMessage()));
            }
        });
    }


    /**
     * Within one org the two records must share the cash flow item id; across orgs this check
     * always passes.
     */
    @Override
    public boolean checkSingle(RelRecord thisDyObj, RelRecord oppoDyObj) {
        if(thisDyObj.getOrg().equals(oppoDyObj.getOrg())){//同一组织时要求现金流量项目一致
            return ((RelCFRecord)thisDyObj).getCashFlowItem().equals(((RelCFRecord)oppoDyObj).getCashFlowItem());
        }else{
            return true;
        }
    }

    @Override
    public boolean compareAmt(RelRecord thisDyObj, RelRecord oppoDyObj) {
        long thisConCurrencyId = thisDyObj.getConcurrency();
        BigDecimal thisConAmt = ((RelCFRecord)thisDyObj).getConvertamtbal();
        // The direction is taken from getDc, not the balance direction; "i" becomes "1" and "o"
        // becomes "-1", and any other value goes on unchanged.
        String thisBalDc = thisDyObj.getDc();
        if ("i".equals(thisBalDc)) {
            thisBalDc = "1";
        } else if ("o".equals(thisBalDc)) {
            thisBalDc = "-1";
        }

        long oppoConCurrencyId = oppoDyObj.getConcurrency();
        BigDecimal oppoConAmt = ((RelCFRecord)oppoDyObj).getConvertamtbal();
        String oppoBalDc = oppoDyObj.getDc();
        if ("i".equals(oppoBalDc)) {
            oppoBalDc = "1";
        }
        if ("o".equals(oppoBalDc)) {
            oppoBalDc = "-1";
        }
        // Two "b" records are forced to opposite signs: converted balances 50 and 50 give 50 +
        // (-50) = 0, a match. If only one side is "b" the pair is rejected before any amount is
        // compared.
        if("b".equals(thisBalDc)&&"b".equals(oppoBalDc)){
            //双方方向都是“b”时，按一正一负比较
            thisBalDc = "1";
            oppoBalDc = "-1";
        }else if("b".equals(thisBalDc)||"b".equals(oppoBalDc)){
            //仅一方方向为“b”时不匹配
            return false;
        }

        // Signs come from toBigDecimalByDc on the mapped strings. A match needs the same converted
        // currency, a non-zero signed balance on this side and a zero sum; compareTo ignores
        // scale.
        BigDecimal thisConBal = thisConAmt.multiply(BuildCrossRecordUtils.toBigDecimalByDc(thisBalDc));
        BigDecimal oppoConBal = oppoConAmt.multiply(BuildCrossRecordUtils.toBigDecimalByDc(oppoBalDc));

        //折算币别一致
        if(thisConCurrencyId == oppoConCurrencyId &&
                //核销金额不等于0
                thisConBal.compareTo(BigDecimal.ZERO) != 0
                &&
                //金额总计等于0
                thisConBal.add(oppoConBal).compareTo(BigDecimal.ZERO) == 0
        ){
            return true;
        }

        return false;
    }

    @Override
    protected String getIdSqlSelect(){
        // Gives the distinct voucher ids held in the cash flow record table.
        return "select distinct fvoucherid from t_ict_relcfrecord";
    }

    @Override
    protected String getSqlSelect() {
        // The columns must match the names read in queryRelRecord; the trailing space keeps any
        // appended clause separate from the table name.
        return "select fid,fvoucherentry,fvoucherid,fnumber,fcashflowitemid ,faccounttableid,fassgrpid,fcommonassgrp,fconvertamt,fconvertamtbal,fconcurrencyid," +
                "famt,famtbal,fcurrencyid,fperiodid,forgid,foporgid,fdc,fbaldc,fbookeddate,fbizdate,fedescription,fschemeid" +
                " from t_ict_relcfrecord ";
    }

    @Override
    protected String updateRecordSql(String ids) {
        // ids goes into the IN list as given and must be a comma-separated id list. Both famtbal
        // and fconvertamtbal are zeroed, and the one placeholder is flastupdatetime.
        return String.format("update t_ict_relcfrecord set fstatus = '2', flastupdatetime=?, famtbal=0, fconvertamtbal=0 where fid in (%s)", ids);
    }

    @Override
    public String getNotifyRelationTable() {
        return "t_gl_cfnotice_logentry";
    }

    @Override
    public String getOppNotifyRelationTable() {
        return "t_gl_cfnotice_oplogentry";
    }

    /**
     * Builds the bill head with buildHead and adds one entry per record in list order, adding each
     * record id to recordParam and each voucher id to checkVchIds.
     */
    @Override
    protected DynamicObject buildRecEntity(List<RelRecord> record, String billNo, AutoCondition autoCondition, List<Long> recordParam) {
        DynamicObject dt = BuildCrossRecordUtils.buildHead("ict_check_cash_record", autoCondition, billNo);
        DynamicObjectCollection entries = dt.getDynamicObjectCollection("entryentity");
        DynamicObjectType entryType = entries.getDynamicObjectType();
        for (int i = 0; i < record.size(); i++) {
            RelCFRecord re = (RelCFRecord)record.get(i);
            DynamicObject entry = new DynamicObject(entryType);
            entry.set("relrecordid", re.getId());
            entry.set("desc",re.getEdescription());
            entry.set("org",re.getOrg());
            entry.set("voucherentry",re.getVoucherEntryId());
            entry.set("voucherid",re.getVoucherId());
            checkVchIds.add(re.getVoucherId());
            entry.set("voucherno",re.getBillno());
            entry.set("concurrency",re.getConcurrency());
            entry.set("cashflowitem",re.getCashFlowItem());
            entry.set("convertamt",re.getConvertamt());
            entry.set("assgrp",re.getAssgrp());
            entry.set("dc",re.getDc());
            entry.set("bookeddate",re.getBookedate());
            entry.set("opporg",re.getOporg());
            // The remaining converted balance becomes the verified amount and the balance is
            // zeroed, in step with the zeroing done by updateRecordSql.
            entry.set("convertamtverify",re.getConvertamtbal());
            entry.set("convertamtbal", BigDecimal.ZERO);
            // Original-currency amounts follow the same rule: amtbal moves to amtverify and amtbal
            // is set to zero.
            entry.set("amtverify",re.getAmtbal());
            entry.set("amt",re.getAmt());
            entry.set("amtbal",BigDecimal.ZERO);
            entry.set("currency",re.getCurrency());
            entries.add(entry);
            recordParam.add(re.getId());
        }
        return dt;
    }
}
