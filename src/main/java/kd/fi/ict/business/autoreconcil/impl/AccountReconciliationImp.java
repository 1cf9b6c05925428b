/*
 * Reconciles account records: it loads rows of t_ict_relacctrecord through the "fi" route into
 * RelAcctRecord beans, groups voucher entry ids by remaining balance, and pairs two records when
 * their account rule and signed balances agree. Matched records become entries of an
 * "ict_check_record" bill whose verified amounts take the old balances while the balances are set
 * to zero. updateRecordSql gives the statement that marks the same source rows with status '2' and
 * zero balances. The inherited AbstractReconciliation drives the order of these calls, and
 * buildRecEntity adds voucher ids to the inherited checkVchIds collection.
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
import kd.fi.ict.business.bean.RelAcctRecord;
import kd.fi.ict.business.bean.RelRecord;

/**
 *科目对账
 */
public class AccountReconciliationImp extends AbstractReconciliation {

    private static final Log logger = LogFactory.getLog(AccountReconciliationImp.class);

    @Override
    protected void queryAmtGroup(RelRecord relRecord, HashMap<BigDecimal, List<Long>> amtGroup) {
        RelAcctRecord relAcctRecord = (RelAcctRecord)relRecord;
        // Keys are BigDecimal, and HashMap compares them with equals, which counts scale, so
        // balances 10.0 and 10.00 land in separate buckets.
        List<Long> vchEntryIds = amtGroup.get(relAcctRecord.getAmtbal());
        if(Objects.nonNull(vchEntryIds)){
            vchEntryIds.add(relRecord.getVoucherEntryId());
        }else {
            // A bucket is created only on the first entry id seen for a balance, so every key maps
            // to a non-empty list.
            vchEntryIds = new ArrayList<Long>(1);
            vchEntryIds.add(relRecord.getVoucherEntryId());
            amtGroup.put(relAcctRecord.getAmtbal(), vchEntryIds);
        }
    }

    /**
     * Runs the SQL built by the inherited getBatchExecSql on the "fi" route and maps every row to
     * one RelAcctRecord; an SQLException is rethrown as KDException with the sQL error code.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List<RelRecord> queryRelRecord(List<Object> relRecordIds) {
        //直接传dbroute，调用DB.query查询
        return DB.query(DBRoute.of("fi"), getBatchExecSql(relRecordIds), rs -> {
            List<RelRecord> records = new ArrayList<RelRecord>();
            try {
                while (rs.next()) {
                    RelAcctRecord record = new RelAcctRecord();
                    // fid is read as a string and parsed, so a null or non-numeric value throws
                    // NumberFormatException.
                    record.setId(toLongByString(rs.getString("fid")));
                    record.setVoucherEntryId(rs.getLong("fvoucherentry"));
                    record.setVoucherId(rs.getLong("fvoucherid"));
                    record.setBillno(rs.getString("fnumber"));
                    record.setAccount(rs.getLong("faccountid"));
                    record.setAccounttable(rs.getLong("faccounttableid"));
                    record.setAssgrp(rs.getLong("fassgrpid"));
                    record.setCommonAssgrp(rs.getString("fcommonassgrp"));
                    record.setAmt(rs.getBigDecimal("famt"));
                    record.setAmtloc(rs.getBigDecimal("famtloc"));
                    record.setAmtbal(rs.getBigDecimal("famtbal"));
                    record.setAmtballoc(rs.getBigDecimal("famtballoc"));
                    record.setCurrency(rs.getLong("fcurrencyid"));
                    record.setCurrencyloc(rs.getLong("fcurrencylocid"));
                    record.setPeriod(rs.getLong("fperiodid"));
                    record.setOrg(rs.getLong("forgid"));
                    record.setOporg(rs.getLong("foporgid"));
                    record.setDc(rs.getString("fdc"));
                    record.setBaldc(rs.getString("fbaldc"));
                    record.setBookedate(rs.getDate("fbookeddate"));
                    record.setEdescription(rs.getString("fedescription"));
                    record.setReconscheme(rs.getLong("fschemeid"));

                    // The business date is stored twice: as the date itself and as the long from
                    // toLongByDate.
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


    private Long toLongByString(String str){
        return Long.valueOf(str);
    }

    /**
     * Records of the same org pair only when their account ids are equal; records of different
     * orgs always pass this check.
     */
    @Override
    public boolean checkSingle(RelRecord thisDyObj, RelRecord oppoDyObj) {
        if(thisDyObj.getOrg().equals(oppoDyObj.getOrg())){//同一组织时要求科目一致
            return ((RelAcctRecord)thisDyObj).getAccount().equals(((RelAcctRecord)oppoDyObj).getAccount());
        }else{
            return true;
        }
    }

    @Override
    public boolean compareAmt(RelRecord thisDyObj, RelRecord oppoDyObj) {
        long thisCurrencyId = thisDyObj.getCurrency();
        BigDecimal thisAmt = thisDyObj.getAmtbal();
        long oppoCurrencyId = oppoDyObj.getCurrency();
        BigDecimal oppoAmt = oppoDyObj.getAmtbal();

        // Each balance is multiplied by the factor toBigDecimalByDc gives for its dc. If the
        // factors are 1 and -1, balances 100 and 100 give 100 + (-100) = 0, a match; with equal
        // factors they give 200 and fail. compareTo ignores scale, so 100.00 and -100 also sum to
        // zero.
        BigDecimal thisBal = thisAmt.multiply(BuildCrossRecordUtils.toBigDecimalByDc(thisDyObj.getDc()));
        BigDecimal oppoBal = oppoAmt.multiply(BuildCrossRecordUtils.toBigDecimalByDc(oppoDyObj.getDc()));
        //币别一致
        if(thisCurrencyId == oppoCurrencyId &&
                //核销金额不等于0
                thisBal.compareTo(BigDecimal.ZERO) != 0
                &&
                //金额总计等于0
                thisBal.add(oppoBal).compareTo(BigDecimal.ZERO) == 0
        ){
            return true;
        }

        return false;
    }

    @Override
    protected String getIdSqlSelect(){
        // Gives the distinct voucher ids held in the account record table.
        return "select distinct fvoucherid from t_ict_relacctrecord";
    }

    @Override
    protected String getSqlSelect() {
        // The column names must stay in step with the names read in queryRelRecord. The trailing
        // space keeps any appended clause apart from the table name.
        return "select fid,fvoucherentry,fvoucherid,fnumber,faccountid,faccounttableid,fassgrpid,fcommonassgrp,famt,famtloc,famtbal," +
                "famtballoc,fcurrencyid,fcurrencylocid,fperiodid,forgid,foporgid,fdc,fbaldc,fbookeddate,fbizdate,fedescription,fschemeid" +
                " from t_ict_relacctrecord ";
    }

    //更新源记录核销金额的SQL
    @Override
    protected String updateRecordSql(String ids) {
        // ids is placed into the IN list as given, so it must already be a comma-separated id
        // list; the single placeholder is flastupdatetime, which the caller binds.
        return String.format("update t_ict_relacctrecord set fstatus = '2', flastupdatetime= ?, famtbal=0, famtballoc=0 where fid in (%s)", ids);
    }

    @Override
    public String getNotifyRelationTable() {
        return "t_gl_acnotice_logentry";
    }

    @Override
    public String getOppNotifyRelationTable() {
        return "t_gl_acnotice_oplogentry";
    }

    /**
     * Builds the bill head with buildHead and adds one entry per record in list order. Each
     * record's id goes to recordParam, so the caller learns which rows the bill used.
     */
    @Override//对账记录的动态对象
    protected DynamicObject buildRecEntity(List<RelRecord> record, String billNo, AutoCondition autoCondition, List<Long> recordParam) {
        DynamicObject dt = BuildCrossRecordUtils.buildHead("ict_check_record", autoCondition, billNo);
        DynamicObjectCollection entries = dt.getDynamicObjectCollection("entryentity");
        DynamicObjectType entryType = entries.getDynamicObjectType();
        for (int i = 0; i < record.size(); i++) {
            RelAcctRecord re = (RelAcctRecord)record.get(i);
            DynamicObject entry = new DynamicObject(entryType);
            entry.set("relrecordid", re.getId());
            entry.set("desc",re.getEdescription());
            entry.set("org",re.getOrg());
            entry.set("voucherentry",re.getVoucherEntryId());
            entry.set("voucherid",re.getVoucherId());
            checkVchIds.add(re.getVoucherId());
            entry.set("voucherno",re.getBillno());
            entry.set("currency",re.getCurrency());
            entry.set("account",re.getAccount());
            entry.set("amt",re.getAmt());
            entry.set("amtloc",re.getAmtloc());
            entry.set("assgrp",re.getAssgrp());
            entry.set("dc",re.getDc());
            entry.set("bookeddate",re.getBookedate());
            entry.set("opporg",re.getOporg());
            entry.set("loccur",re.getCurrencyloc());
            // Balances are zeroed and the former balances move to amtverify and amtverifyloc,
            // matching the zero balances that updateRecordSql writes to the source rows.
            entry.set("amtbal", BigDecimal.ZERO);
            entry.set("amtballoc",BigDecimal.ZERO);
            entry.set("amtverify",re.getAmtbal());
            entry.set("amtverifyloc",re.getAmtballoc());

            entries.add(entry);
            //记录使用的行
            recordParam.add(re.getId());
        }
        return dt;
    }


}
