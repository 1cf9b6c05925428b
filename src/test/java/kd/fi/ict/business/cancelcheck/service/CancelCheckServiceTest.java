package kd.fi.ict.business.cancelcheck.service;

import static kd.fi.ict.TestDb.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.TestDb;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.business.opservice.manualrelverigy.ManualReconciliationCashService;
import kd.fi.ict.business.opservice.manualrelverigy.converttomanual.ManualReconciliationConvertToManualReconciliation;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.PuchLogFactory;

/** Cancelling reconciliations, and the operation lock key (data: manualcheck.sql). */
public class CancelCheckServiceTest {
    /**
     * Status and balance of records 2011 to 2014 in id order, such as "0:100". The cast to int
     * drops any decimals.
     */
    private static final String RECORDS = "select listagg(fstatus || ':' || cast(famtbal as int), ',') within group (order by fid)"
            + " from t_ict_relacctrecord where fid between 2011 and 2014";

    @Before
    public void setUp() throws Exception {
        TestDb.open("manualcheck.sql");
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }

    /** the no-difference bill 3001 of manualcheck.sql, its checked amounts logged first */
    private static Map<Object, String> cancelAcct(List<Long> voucherIds) {
        DynamicObject bill = load("ict_check_record", 3001L);
        // The checked amounts are logged before cancelling so the cancel's deductions bring the
        // totals back to zero.
        PuchLogFactory.getPuchLog("ict_relacctrecord").setAddCheckLog(new DynamicObject[]{bill}, OperationType.AUTOCHECK);
        return new AcctCancelCheckService().cancelCheck("ict_check_record", new DynamicObject[]{bill}, voucherIds);
    }

    /** the cancel is refused while another holds the lock named */
    private static void refusedWhileLocked(String lockName, Runnable cancel) {
        DLock lock = DLock.create(lockName);
        // The lock must be held here while the cancel runs; close in finally releases it even when
        // assertions fail.
        assertTrue(lock.tryLock());
        try {
            cancel.run();
            // Reached only if the cancel returns without throwing.
            fail();
        } catch (KDBizException e) {
            assertEquals("申请网络互斥锁失败，请稍后再试。", e.getMessage());
        } finally {
            lock.close();
        }
    }

    /** cash flow: a manual check bill is deleted, balances and status restored, checked amounts taken out */
    @Test
    public void cancelCashFlowBill() {
        new ManualReconciliationCashService().process(new ManualReconciliationConvertToManualReconciliation(
                "ict_relcfrecord", Arrays.asList(1001L), Arrays.asList(1002L)).getManualReconciliationInfo());
        // The single manual check just processed is the only cross record, so one id is parsed.
        DynamicObject bill = load("ict_check_cash_record", Long.parseLong(query("select fid from t_ict_cf_cross_record")));
        Map<Object, String> errors = new CfCancelCheckService().cancelCheck("ict_check_cash_record",
                new DynamicObject[]{bill}, Collections.emptyList());
        assertTrue(errors.isEmpty());
        // Both the bill and its entries are deleted.
        assertEquals("0 0", query("select count(*), (select count(*) from t_ict_cf_cross_entry) from t_ict_cf_cross_record"));
        // Both records are back in status 0 with their balances restored to 200 in total.
        assertEquals("0 200 200", query("select max(fstatus), sum(famtbal), sum(fconvertamtbal) from t_ict_relcfrecord where fid in (1001,1002)"));
        assertEquals("0", query("select sum(fcamount) from t_ict_cfpuchamt"));
    }

    /** account: a full cancel of a no-difference bill */
    @Test
    public void cancelAccountBill() {
        assertTrue(cancelAcct(Collections.emptyList()).isEmpty());
        assertEquals("0", query("select count(*) from t_ict_cross_record"));
        assertEquals("0 260 260", query("select max(fstatus), sum(famtbal), sum(famtballoc) from t_ict_relacctrecord where fid between 2011 and 2014"));
        assertEquals("0", query("select sum(fcdebitfor - fccreditfor) from t_ict_acctpuchamt"));
    }

    /** a no-difference bill with voucher ids: only those rows are cancelled, the opposite rows offset largest first */
    @Test
    public void noDiffBillWithVoucherIdsCancelsPart() {
        assertTrue(cancelAcct(Arrays.asList(91L)).isEmpty());
        // 2011 (+100, voucher 91) back in full; offset: 2013 (-70) in full, then 30 of 2012 (-60)
        assertEquals("0:100,1:30,0:70,2:0", query(RECORDS));
        // The part cancel leaves bill 3001 with entries 3012 and 3014 at 30 each.
        assertEquals("3012 30,3014 30", query("select fentryid, famtverify from t_ict_cross_entry where fid = 3001 order by fentryid"));
    }

    @Test
    public void lockedRecordIsRefused() {
        // The lock name is the entity followed by the record id, here one record of bill 3001.
        refusedWhileLocked("ict_relacctrecord_2012", () -> cancelAcct(Collections.emptyList()));
        // The refused cancel changed nothing: the bill remains and record 2011 is still status 2.
        assertEquals("1 2", query("select count(*), (select fstatus from t_ict_relacctrecord where fid = 2011) from t_ict_cross_record"));
    }

    /** a lock held on a later bill's record: the bill before it stays cancelled and its checked amounts are taken out */
    @Test
    public void lockOnLaterBillKeepsEarlierCancelled() {
        // Two manual bills: 1001 with 1002, and 1003 with 1004.
        for (long own : new long[]{1001L, 1003L}) {
            new ManualReconciliationCashService().process(new ManualReconciliationConvertToManualReconciliation(
                    "ict_relcfrecord", Arrays.asList(own), Arrays.asList(own + 1)).getManualReconciliationInfo());
        }
        // An empty filter array loads every cash check bill, both of them.
        DynamicObject[] bills = BusinessDataServiceHelper.load("ict_check_cash_record", "id,checktype,period,entryentity",
                new QFilter[0]);
        // 1004 belongs to the second bill, so only the first bill's cancel can go through.
        refusedWhileLocked("ict_relcfrecord_1004",
                () -> new CfCancelCheckService().cancelCheck("ict_check_cash_record", bills, Collections.emptyList()));
        // One bill remains, and the cash-flow total reflects only the first bill's removal.
        assertEquals("1 98", query("select count(*), (select sum(fcamount) from t_ict_cfpuchamt) from t_ict_cf_cross_record"));
    }

    /** the same key for a record and for a bill of the same orgs (in either order), currency and scheme */
    @Test
    public void lockKeyOfRecordAndBill() {
        // Record and bill keys share the form prefix-orgs-currency-scheme, so equal orgs, currency
        // and scheme give the same lock.
        assertEquals("CASHFLOW-101-102-1-9", new OperatorLockKey(load("ict_relcfrecord", 1002L)).getLockKey());
        assertEquals("ACCOUNT-101-102-1-9", new OperatorLockKey(load("ict_check_record", 3001L)).getLockKey());
    }
}
