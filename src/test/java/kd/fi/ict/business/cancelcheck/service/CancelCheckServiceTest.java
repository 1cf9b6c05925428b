package kd.fi.ict.business.cancelcheck.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.business.opservice.manualrelverigy.ManualReconciliationCashService;
import kd.fi.ict.business.opservice.manualrelverigy.converttomanual.ManualReconciliationConvertToManualReconciliation;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.PuchLogFactory;

public class CancelCheckServiceTest {

    @Before
    public void setUp() throws Exception {
        System.setProperty("kd.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        Launcher.load("src/test/resources/manualcheck.sql");
    }

    private static String query(String sql) {
        return DB.query(DBRoute.of("fi"), sql, new Object[0], rs -> rs.next() ? rs.getString(1) : null);
    }

    private static DynamicObject bill(String entity, long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }

    private static long manualCash(long own, long opp) {
        ManualReconciliationConvertToManualReconciliation pick = new ManualReconciliationConvertToManualReconciliation(
                "ict_relcfrecord", Arrays.asList(own), Arrays.asList(opp));
        new ManualReconciliationCashService().process(pick.getManualReconciliationInfo());
        return Long.parseLong(query("select max(fid) from t_ict_cf_cross_record"));
    }

    private static Map<Object, String> cancelAcct(List<Long> voucherIds) {
        DynamicObject bill = bill("ict_check_record", 3001L);
        PuchLogFactory.getPuchLog("ict_relacctrecord").setAddCheckLog(new DynamicObject[]{bill}, OperationType.AUTOCHECK);
        return new AcctCancelCheckService().cancelCheck("ict_check_record", new DynamicObject[]{bill}, voucherIds);
    }

    /** job 13, cash flow: a bill of job 11 is deleted, balances and status restored, checked amounts taken out */
    @Test
    public void cancelCashFlowBill() {
        long billId = manualCash(1001L, 1002L);
        Map<Object, String> errors = new CfCancelCheckService().cancelCheck("ict_check_cash_record",
                new DynamicObject[]{bill("ict_check_cash_record", billId)}, Collections.emptyList());
        assertTrue(errors.isEmpty());
        assertEquals("0:0", query("select count(*) || ':' || (select count(*) from t_ict_cf_cross_entry) from t_ict_cf_cross_record"));
        assertEquals("0:200.0000000000:200.0000000000", query("select max(fstatus) || ':' || sum(famtbal) || ':' || sum(fconvertamtbal) "
                + "from t_ict_relcfrecord where fid in (1001,1002)"));
        assertEquals("0", query("select cast(sum(fcamount) as int) from t_ict_cfpuchamt"));
    }

    /** job 13, account: a full cancel of a no-difference bill */
    @Test
    public void cancelAccountBill() {
        assertTrue(cancelAcct(Collections.emptyList()).isEmpty());
        assertEquals("0", query("select count(*) from t_ict_cross_record"));
        assertEquals("0:260.0000000000", query("select max(fstatus) || ':' || sum(famtballoc) from t_ict_relacctrecord where fid between 2011 and 2014"));
        assertEquals("0", query("select cast(sum(fcdebitfor - fccreditfor) as int) from t_ict_acctpuchamt"));
    }

    /** a no-difference bill with voucher ids: only those rows are cancelled, the opposite rows offset largest first */
    @Test
    public void noDiffBillWithVoucherIdsCancelsPart() {
        assertTrue(cancelAcct(Arrays.asList(91L)).isEmpty());
        // 2011 (+100, voucher 91) back in full; offset: 2013 (-70) in full, then 30 of 2012 (-60)
        assertEquals("0:100,1:30,0:70,2:0", query("select listagg(fstatus || ':' || cast(famtbal as int), ',') within group (order by fid) "
                + "from t_ict_relacctrecord where fid between 2011 and 2014"));
        assertEquals("3012:30,3014:30", query("select listagg(fentryid || ':' || cast(famtverify as int), ',') within group (order by fentryid) "
                + "from t_ict_cross_entry where fid = 3001"));
    }

    @Test
    public void lockedRecordIsRefused() {
        DLock lock = DLock.create("ict_relacctrecord_2012");
        assertTrue(lock.tryLock());
        try {
            cancelAcct(Collections.emptyList());
            fail();
        } catch (KDBizException e) {
            assertEquals("申请网络互斥锁失败，请稍后再试。", e.getMessage());
        } finally {
            lock.close();
        }
        assertEquals("1:2", query("select count(*) || ':' || (select min(fstatus) from t_ict_relacctrecord where fid = 2011) from t_ict_cross_record"));
    }

    /** job 14 */
    @Test
    public void lockKeyOfRecordAndBill() {
        assertEquals("CASHFLOW-101-102-1-9", new OperatorLockKey(bill("ict_relcfrecord", 1002L)).getLockKey());
        assertEquals("ACCOUNT-101-102-1-9", new OperatorLockKey(bill("ict_check_record", 3001L)).getLockKey());
    }
}
