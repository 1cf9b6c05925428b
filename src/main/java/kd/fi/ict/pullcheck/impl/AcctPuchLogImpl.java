/*
 * Turns changes to related account records into signed debit and credit rows in
 * T_ICT_ACCTPUCHAMT_LOG and then recalculates amounts for each affected org and book type. Each
 * public set method loads ict_relacctrecord rows, either straight from the given ids or through
 * check record entries or audit rows that supply verified amounts. addAcctPuchLog turns each row
 * into a key and a log in a LogList, and storeAcctLog batch-inserts them. getInsertParams records
 * every org and book pair it writes in a thread cache set, which the no-argument updateAmt later
 * reads, so storing has to come before updateAmt on the same thread.
 */
package kd.fi.ict.pullcheck.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.business.cancelcheck.bean.AuditRecordRow;
import kd.fi.ict.enums.LogCalculated;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.BookKey;
import kd.fi.ict.pullcheck.ICalculatorPuchAmt;
import kd.fi.ict.pullcheck.IPuchAmtLog;
import kd.fi.ict.pullcheck.Key;
import kd.fi.ict.pullcheck.Log;
import kd.fi.ict.pullcheck.LogList;
import kd.fi.ict.pullcheck.acct.AcctCalculatorCheckAmt;
import kd.fi.ict.pullcheck.acct.AcctCalculatorNoCheckAmt;
import kd.fi.ict.pullcheck.acct.AcctCalculatorPullAmt;
import kd.fi.ict.pullcheck.acct.AcctPuchAmtLog;
import kd.fi.ict.pullcheck.acct.AcctPuchAmtLogKey;

public class AcctPuchLogImpl implements IPuchAmtLog {
    /**
     * ThreadCache key for the set of BookKey values touched by stored logs. getInsertParams
     * creates and fills the set, and updateAmt(operation) reads it. Nothing in this class removes
     * it, so the set keeps growing across calls made on the same thread.
     */
    private static final String ACCT_PUCH_LOG_BOOK = "ACCT_PUCH_LOG_BOOK";
    private static final String ACCT_RECORD_SELECT ="id,reconscheme,org,booktype,ori_period,period,accounttable,oporg,account.masterid,assgrp,amt,amtloc,amtbal,amtballoc,currency,dc";
    /**
     * The twenty placeholders must match the order built in getInsertParams: the id, then the key
     * values for FSCHEMEID through FOPORGID, then four amounts, the operation, two calculated
     * flags and the create time. That is 1 + 11 + 4 + 1 + 2 + 1 = 20, so getKeyValues has to
     * return exactly eleven values in column order.
     */
    private static final String INSERT_ACCT_PUCH_LOG_SQL=
            "INSERT INTO T_ICT_ACCTPUCHAMT_LOG (FID,FSCHEMEID,FRELRECORDID,FORGID,FBOOKTYPEID,FORIPERIODID,FPERIODID,FACCOUNTTABLEID,FACCOUNTID,FCURRENCYID,FASSGRPID,FOPORGID,FDEBITFOR,FDEBITLOCAL,FCREDITFOR,FCREDITLOCAL,FOPERATION,FPULLAMTCALED,FCHECKAMTCALED,FCREATETIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
    /**
     * entryentity.relrecordid links each check entry to an ict_relacctrecord id. It becomes the
     * checkMap key that addAcctPuchLog looks up.
     */
    private static final String ACCT_CHECK_RECORD_SELECT ="period.id,entryentity.dc,entryentity.relrecordid,entryentity.amtverify,entryentity.amtverifyloc";

    @Override
    public void setDeductLog(DynamicObject[] relcord, OperationType operation){
        LogList logList = new LogList();
        List<Long> ids = Arrays.stream(relcord).map(v -> v.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id","in",ids);
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"ict_relacctrecord",ACCT_RECORD_SELECT,new QFilter[]{filter},null)) {
            while(ds.hasNext()){
                Row row= ds.next();
                // A null checkMap makes addAcctPuchLog take the row's own amt and amtloc.
                addAcctPuchLog(-1,logList,row,operation,null);
            }
        }
        this.storeLog(logList,operation);
        this.updateAmt(operation);
    }

    @Override
    public void setAddLog(DynamicObject[] relcord, OperationType operation){
        LogList<AcctPuchAmtLogKey> logList = new LogList<>();
        List<Long> ids = Arrays.stream(relcord).map(v -> v.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id","in",ids);
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"ict_relacctrecord",ACCT_RECORD_SELECT,new QFilter[]{filter},null)) {
            while(ds.hasNext()){
                Row row= ds.next();
                addAcctPuchLog(1,logList,row,operation,null);
            }
        }
        this.storeLog(logList,operation);
        this.updateAmt(operation);
    }

    @Override
    public void setDeductCheckLog(DynamicObject[] relcord, OperationType operation){
        LogList<AcctPuchAmtLogKey> logList = new LogList<>();
        List<Long> ids = Arrays.stream(relcord).map(v -> v.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id","in",ids);
        try(DataSet dsCheck = QueryServiceHelper.queryDataSet(this.getClass().getName(),"ict_check_record",ACCT_CHECK_RECORD_SELECT,new QFilter[]{filter},null)) {
            Map<Long,Object[]> checkMap = new HashMap<Long,Object[]>(16);
            while(dsCheck.hasNext()){
                Row rowCheck= dsCheck.next();
                checkMap.put(rowCheck.getLong("entryentity.relrecordid"),
                        new Object[]{rowCheck.getString("entryentity.dc"),rowCheck.getBigDecimal("entryentity.amtverify"),rowCheck.getBigDecimal("entryentity.amtverifyloc"),rowCheck.getLong("period.id")});
                // query the related records in batches of 999 ids
                if(checkMap.size() == 999 || !dsCheck.hasNext()) {
                    // The map is flushed when it reaches 999 keys or the check rows run out. For
                    // example, 2,000 distinct entries are processed in batches of 999, 999 and 2.
                    filter = new QFilter("id", "in", checkMap.keySet());
                    try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ict_relacctrecord", ACCT_RECORD_SELECT, new QFilter[]{filter}, null)) {
                        while (ds.hasNext()) {
                            Row row = ds.next();
                            addAcctPuchLog(-1, logList, row, operation, checkMap);
                        }
                    }
                    // Clearing matters because addAcctPuchLog looks up amounts only in the current
                    // batch, and the next flush must query only new ids.
                    checkMap.clear();
                }
            }
        }
        this.storeLog(logList,operation);
        this.updateAmt(operation);
    }

    @Override
    public void setDeductCheckLog(List<AuditRecordRow> records, OperationType operation){
        LogList<AcctPuchAmtLogKey> logList = new LogList<>();
        Map<Long,Object[]> checkMap = new HashMap<Long,Object[]>(16);
        for(int i=0; i<records.size();i++) {
            AuditRecordRow dr = records.get(i);
            checkMap.put(dr.getRecordId(), new Object[]{dr.getDc(), dr.getAmt(), dr.getAmtloc(),dr.getPeriodId()});
            // The i == size - 1 test flushes the last partial batch. For 1,000 rows, that gives
            // one batch of 999 and one of 1.
            if(checkMap.size() == 999 || i==records.size()-1){
                QFilter filter = new QFilter("id","in",checkMap.keySet());
                try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"ict_relacctrecord",ACCT_RECORD_SELECT,new QFilter[]{filter},null)) {
                    while(ds.hasNext()){
                        Row row= ds.next();
                        addAcctPuchLog(-1,logList,row,operation,checkMap);
                    }
                }
                checkMap.clear();
            }
        }
        this.storeLog(logList,operation);
    }

    @Override
    public void setAddCheckLog(DynamicObject[] checkRecord, OperationType operation){
        LogList<AcctPuchAmtLogKey> logList = new LogList<>();
        List<Long> ids = Arrays.stream(checkRecord).map(v -> v.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id","in",ids);
        try(DataSet dsCheck = QueryServiceHelper.queryDataSet(this.getClass().getName(),"ict_check_record",ACCT_CHECK_RECORD_SELECT,new QFilter[]{filter},null)) {
            Map<Long,Object[]> checkMap = new HashMap<Long,Object[]>(16);
            while(dsCheck.hasNext()){
                Row rowCheck= dsCheck.next();
                checkMap.put(rowCheck.getLong("entryentity.relrecordid"),
                        new Object[]{rowCheck.getString("entryentity.dc"),rowCheck.getBigDecimal("entryentity.amtverify"),rowCheck.getBigDecimal("entryentity.amtverifyloc"),rowCheck.getLong("period.id")});
                if(checkMap.size() == 999 || !dsCheck.hasNext()){
                    filter = new QFilter("id","in",checkMap.keySet());
                    try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"ict_relacctrecord",ACCT_RECORD_SELECT,new QFilter[]{filter},null)) {
                        while(ds.hasNext()){
                            Row row= ds.next();
                            addAcctPuchLog(1,logList,row,operation,checkMap);
                        }
                    }
                    checkMap.clear();
                }
            }
        }
        this.storeLog(logList,operation);
        this.updateAmt(operation);
    }

    @Override
    public List<Object> setAddDisableCheckLog(List<AuditRecordRow> records, OperationType operation) {
        LogList<AcctPuchAmtLogKey> logList = new LogList<>();
        Map<Long,Object[]> checkMap = new HashMap<Long,Object[]>(16);
        for(int i=0; i<records.size();i++) {
            AuditRecordRow dr = records.get(i);
            checkMap.put(dr.getRecordId(), new Object[]{dr.getDc(), dr.getAmt(), dr.getAmtloc(),dr.getPeriodId()});
            if(checkMap.size() == 999 || i==records.size()-1) {
                QFilter filter = new QFilter("id", "in", checkMap.keySet());
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ict_relacctrecord", ACCT_RECORD_SELECT, new QFilter[]{filter}, null)) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        addAcctPuchLog(1, logList, row, operation, checkMap);
                    }
                }
                checkMap.clear();
            }
        }
        return this.storeLog(logList,operation,false);
    }

    @Override
    public void storeLog(LogList logList, OperationType operation) {
        storeAcctLog(logList,operation,true);
    }

    private List<Object> storeLog(LogList logList, OperationType operation,boolean isEnable) {
        return storeAcctLog(logList,operation,isEnable);
    }

    @Override
    public void updateAmt(OperationType operation) {
        ICalculatorPuchAmt calculator;
        if(this.isUpdatePullAmt(operation)){
            calculator = new AcctCalculatorPullAmt(operation);
        }else if(this.isNextPeriod(operation)){
            calculator = new AcctCalculatorNoCheckAmt(operation);
        }else {
            calculator = new AcctCalculatorCheckAmt(operation);
        }
        Set<BookKey> bookSet = (Set<BookKey>)ThreadCache.get(ACCT_PUCH_LOG_BOOK);
        if(Objects.nonNull(bookSet)) {
            bookSet.forEach(v -> calculator.calculate(v.getOrgId(), v.getBookTypeId()));
        }
    }

    @Override
    public void updateAmt(Set<BookKey> bookSet, OperationType operation) {
        ICalculatorPuchAmt calculator;
        if(this.isUpdatePullAmt(operation)){
            calculator = new AcctCalculatorPullAmt(operation);
        }else if(this.isNextPeriod(operation)){
            calculator = new AcctCalculatorNoCheckAmt(operation);
        }else {
            calculator = new AcctCalculatorCheckAmt(operation);
        }
        if(Objects.nonNull(bookSet)) {
            bookSet.forEach(v -> calculator.calculate(v.getOrgId(), v.getBookTypeId()));
        }
    }

    /**
     * negate is -1 for deductions and 1 for additions. The dc value "1" routes the amounts to the
     * debit setters, and any other value routes them to the credit setters.
     */
    private void addAcctPuchLog(int negate,LogList logList, Row row, OperationType operation,Map<Long,Object[]> checkMap) {
        AcctPuchAmtLogKey key = new AcctPuchAmtLogKey(row);
        AcctPuchAmtLog log =new AcctPuchAmtLog();
        // period carry-over uses the remaining balance amounts
        if(OperationType.CFRNEXTPERIOD==operation || OperationType.CANNEXTPERIOD==operation){
            if("1".equals(row.getString("dc"))){
                log.setDebitFor(row.getBigDecimal("amtbal"));
                log.setDebitLocal(row.getBigDecimal("amtballoc"));
            }else {
                log.setCreditFor(row.getBigDecimal("amtbal"));
                log.setCreditLocal(row.getBigDecimal("amtballoc"));
            }
        }else{
            if(checkMap!=null){
                // Verified amounts from the check entry replace the record amounts. The check's
                // period also replaces the row's period in the key, so the log is grouped under
                // the period in which verification happened.
                Object[] checkVal = checkMap.get(key.getRelRecordId());
                if("1".equals(checkVal[0])){
                    log.setDebitFor((BigDecimal)checkVal[1]);
                    log.setDebitLocal((BigDecimal)checkVal[2]);
                }else {
                    log.setCreditFor((BigDecimal)checkVal[1]);
                    log.setCreditLocal((BigDecimal)checkVal[2]);
                }
                key.setPeriodId((Long)checkVal[3]);
            }else{
                if("1".equals(row.getString("dc"))){
                    log.setDebitFor(row.getBigDecimal("amt"));
                    log.setDebitLocal(row.getBigDecimal("amtloc"));
                }else {
                    log.setCreditFor(row.getBigDecimal("amt"));
                    log.setCreditLocal(row.getBigDecimal("amtloc"));
                }
            }
            // Multiplying by -1 only when deducting lets one insert path serve both directions.
            // For example, a debit of 100 deducted is stored as -100.
            if(negate==-1){
                log.negate();
            }
        }
        logList.add(key,log);
    }

    private List<Object> storeAcctLog(LogList logList,OperationType operation,boolean isEnable) {
        // A null or empty list returns an empty id list without touching the database or the book
        // cache.
        if(logList ==null || logList.isEmpty()){
            return new ArrayList<>(1);
        }
        List<Object[]> params = getInsertParams(logList,operation.name(),isEnable);
        // This can be empty even when the list is not, because every entry was zero.
        if(params.isEmpty()){
            return new ArrayList<>(1);
        }
        DB.executeBatch(DBRoute.of("fi"),INSERT_ACCT_PUCH_LOG_SQL,params);
        // x[0] is the generated FID, so the returned list holds the inserted log ids in insert
        // order.
        return params.stream().map(x -> x[0]).collect(Collectors.toList());
    }

    private List<Object[]> getInsertParams(LogList logList, String action,boolean isEnable) {
        List<Object[]> result = new ArrayList<>(logList.getData().size());
        Set<BookKey> bookSet = (Set<BookKey>)ThreadCache.get(ACCT_PUCH_LOG_BOOK);
        // The first call on a thread creates the shared set, so that later calls and updateAmt see
        // the same instance.
        if(bookSet == null){
            bookSet = new HashSet<>(1);
            ThreadCache.put(ACCT_PUCH_LOG_BOOK,bookSet);
        }

        Map<? extends Key, Log> puchMap = logList.getData();
        // One id is reserved for every entry, including zero entries that are skipped later. The
        // index advances only for rows that are written. With three entries and a zero middle one,
        // ids[0] and ids[1] are used and ids[2] is left over.
        long[] puchLogIds = DB.genLongIds("t_ict_acctpuchamt_log", puchMap.size());
        int puchLogIdIndex = 0;
        for (Map.Entry<? extends Key, Log> entry : puchMap.entrySet()) {
            AcctPuchAmtLog log = (AcctPuchAmtLog)entry.getValue();
            // Zero logs are neither inserted nor added to the book set, so they never trigger a
            // recalculation.
            if(log.isZero()){
                continue;
            }
            bookSet.add(new BookKey((AcctPuchAmtLogKey) entry.getKey()));
            long[] groupKey = entry.getKey().getKeyValues();

            // 9 covers the id, four amounts, the operation, two flags and the time. With eleven
            // key values, the list holds twenty parameters.
            int size = 9 + groupKey.length;
            List<Object> params = new ArrayList(size);

            params.add(puchLogIds[puchLogIdIndex++]);
            for (long filedValue : groupKey) {
                params.add(filedValue);
            }
            params.add(log.getDebitFor());
            params.add(log.getDebitLocal());
            params.add(log.getCreditFor());
            params.add(log.getCreditLocal());
            params.add(action);
            // The same flag goes into both the FPULLAMTCALED and FCHECKAMTCALED columns.
            if(isEnable) {
                params.add(LogCalculated.NOTCALCULATE.getValue());
                params.add(LogCalculated.NOTCALCULATE.getValue());
            }else{
                params.add(LogCalculated.NOTEFFECTIVE.getValue());
                params.add(LogCalculated.NOTEFFECTIVE.getValue());
            }
            params.add(new Date());

            result.add(params.toArray());
        }
        return result;
    }



}
