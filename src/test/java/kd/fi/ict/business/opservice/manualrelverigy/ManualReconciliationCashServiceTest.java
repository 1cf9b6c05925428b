package kd.fi.ict.business.opservice.manualrelverigy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.Launcher;
import kd.fi.ict.business.opservice.manualrelverigy.converttomanual.ManualReconciliationConvertToManualReconciliation;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;

public class ManualReconciliationCashServiceTest {

    private final ManualReconciliationCashService service = new ManualReconciliationCashService();

    @Before
    public void setUp() throws Exception {
        System.setProperty("kd.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        Launcher.load("src/test/resources/manualcheck.sql");
    }

    static String query(String sql) {
        return DB.query(DBRoute.of("fi"), sql, new Object[0], rs -> rs.next() ? rs.getString(1) : null);
    }

    private static ManualReconciliationConvertToManualReconciliation pick(String entity, List<Long> own, List<Long> opp) {
        return new ManualReconciliationConvertToManualReconciliation(entity, own, opp);
    }

    private String message(ManualReconciliationConvertToManualReconciliation pick) {
        Map<String, Object> result = service.validate(pick);
        assertEquals(false, result.get("success"));
        return (String) result.get("message");
    }

    /** job 11: validate, then process: balances to zero, checked, a check bill, the checked amounts logged */
    @Test
    public void manualCashJob() {
        ManualReconciliationConvertToManualReconciliation pick = pick("ict_relcfrecord", Arrays.asList(1001L), Arrays.asList(1002L));
        assertEquals(true, service.validate(pick).get("success"));
        assertEquals(true, service.process(pick.getManualReconciliationInfo()).get("success"));
        assertEquals("2:2:0", query("select min(fstatus) || ':' || max(fstatus) || ':' || cast(sum(famtbal) as int) from t_ict_relcfrecord where fid in (1001,1002)"));
        assertEquals("1:2:200.0000000000", query("select max(r.fchecktype) || ':' || count(*) || ':' || sum(e.famtverify) "
                + "from t_ict_cf_cross_record r join t_ict_cf_cross_entry e on e.fid = r.fid"));
        assertEquals("2", query("select count(*) from t_ict_cfpuchamt_log where foperation = 'MANUALCHECK'"));
        assertEquals("200", query("select cast(sum(fcamount) as int) from t_ict_cfpuchamt"));
        // the same pick once more: the records no longer have the balance, nothing is written
        assertEquals(false, service.process(pick.getManualReconciliationInfo()).get("success"));
        assertEquals("1:0", query("select count(*) || ':' || (select cast(sum(famtbal) as int) from t_ict_relcfrecord where fid in (1001,1002)) from t_ict_cf_cross_record"));
    }

    @Test
    public void mistakenPicksAreRefused() {
        assertEquals("请勾选本方凭证。", message(pick("ict_relcfrecord", Collections.emptyList(), Arrays.asList(1002L))));
        assertEquals("提交转下期的数据不允许勾稽。", message(pick("ict_relcfrecord", Arrays.asList(1005L), Arrays.asList(1002L))));
        ManualReconciliationConvertToManualReconciliation pick = pick("ict_relcfrecord", Arrays.asList(1001L), Arrays.asList(1002L));
        pick.getManualReconciliationInfo().getBentityInfo().get(0).setTaoriamount(BigDecimal.ZERO);
        assertEquals("本次勾稽金额不能为0。", message(pick));
        pick.getManualReconciliationInfo().getBentityInfo().get(0).setTaoriamount(new BigDecimal("-5"));
        assertEquals("本次勾稽金额不能小于0。", message(pick));
        pick.getManualReconciliationInfo().getBentityInfo().get(0).setTaoriamount(new BigDecimal("150"));
        assertEquals("勾稽金额不能大于原始金额，期望数据已勾稽。", message(pick));
        assertEquals("当前所选数据不满足勾稽条件。", message(pick("ict_relcfrecord", Arrays.asList(1003L), Arrays.asList(1002L))));
        assertEquals("0:0", query("select (select count(*) from t_ict_relcfrecord where fstatus <> '0') || ':' || count(*) from t_ict_cf_cross_record"));
    }

    @Test
    public void partialReconciliationMustNetToZero() {
        ManualReconciliationConvertToManualReconciliation pick = pick("ict_relcfrecord", Arrays.asList(1001L), Arrays.asList(1002L));
        pick.getManualReconciliationInfo().getBentityInfo().get(0).setTaoriamount(new BigDecimal("40"));
        assertEquals("勾稽金额不满足部分勾稽条件，请重新勾稽", message(pick));
        pick.getManualReconciliationInfo().getDentityInfo().get(0).setTaoriamount(new BigDecimal("40"));
        assertEquals(true, service.validate(pick).get("success"));
        service.process(pick.getManualReconciliationInfo());
        assertEquals("1:60.0000000000", query("select max(fstatus) || ':' || max(famtbal) from t_ict_relcfrecord where fid in (1001,1002)"));
    }

    @Test
    public void singleSideMustNetToZeroOnOneItem() {
        assertEquals("不满足单边勾稽条件。", message(pick("ict_relcfrecord", Arrays.asList(1006L), Collections.emptyList())));
        assertEquals("不满足单边勾稽条件。", message(pick("ict_relcfrecord", Arrays.asList(1006L, 1008L), Collections.emptyList())));
        assertEquals(true, service.validate(pick("ict_relcfrecord", Arrays.asList(1006L, 1007L), Collections.emptyList())).get("success"));
    }

    private boolean beyond(String entity, long own, long opp) {
        ManualReconciliationInfo info = pick(entity, Arrays.asList(own), Arrays.asList(opp)).getManualReconciliationInfo();
        ToleranceService tolerance = new ToleranceService();
        return "ict_relcfrecord".equals(entity) ? tolerance.calculateCfProcess(info) : tolerance.calculateProcess(info);
    }

    private static void scheme(String table, String itemTable, String type, String value, long... items) {
        DB.execute(DBRoute.of("fi"), "delete from " + table, new Object[0]);
        DB.execute(DBRoute.of("fi"), "delete from " + itemTable, new Object[0]);
        DB.execute(DBRoute.of("fi"), "delete from " + table + "_u", new Object[0]);
        String cols = table.endsWith("recontolerance") ? "(fid, fname, faccounttableid, fcurrencyid, ftolerancetype, ftolerancevalue, fenable) values (1, 'T', 1, "
                : "(fid, fname, fcurrencyid, ftolerancetype, ftolerancevalue, fenable) values (1, 'T', ";
        DB.execute(DBRoute.of("fi"), "insert into " + table + " " + cols + "1, ?, ?, '1')", new Object[]{type, new BigDecimal(value)});
        DB.execute(DBRoute.of("fi"), "insert into " + table + "_u (fdataid, fuseorgid) values (1, 101), (1, 102)", new Object[0]);
        for (long item : items) {
            DB.execute(DBRoute.of("fi"), "insert into " + itemTable + " (fid, fbasedataid) values (1, ?)", new Object[]{item});
        }
    }

    /** job 12: account 200 against 195, cash flow 50 against 48 */
    @Test
    public void toleranceJob() {
        assertTrue(beyond("ict_relacctrecord", 2001, 2002));
        scheme("t_ict_recontolerance", "t_ict_recontolerance_acct", "1", "5", 601, 602);
        assertFalse(beyond("ict_relacctrecord", 2001, 2002));
        scheme("t_ict_recontolerance", "t_ict_recontolerance_acct", "1", "4.99", 601, 602);
        assertTrue(beyond("ict_relacctrecord", 2001, 2002));
        scheme("t_ict_recontolerance", "t_ict_recontolerance_acct", "2", "0.03", 601, 602);
        assertFalse(beyond("ict_relacctrecord", 2001, 2002));
        scheme("t_ict_recontolerance", "t_ict_recontolerance_acct", "2", "0.025", 601, 602);
        assertTrue(beyond("ict_relacctrecord", 2001, 2002));

        assertTrue(beyond("ict_relcfrecord", 1003, 1004));
        scheme("t_ict_cashflowtolerance", "t_ict_cashflowtolerance_cf", "1", "2", 501, 502);
        assertFalse(beyond("ict_relcfrecord", 1003, 1004));
        scheme("t_ict_cashflowtolerance", "t_ict_cashflowtolerance_cf", "1", "2", 501);
        assertTrue(beyond("ict_relcfrecord", 1003, 1004));
        scheme("t_ict_cashflowtolerance", "t_ict_cashflowtolerance_cf", "2", "0.05", 501, 502);
        assertFalse(beyond("ict_relcfrecord", 1003, 1004));
        scheme("t_ict_cashflowtolerance", "t_ict_cashflowtolerance_cf", "2", "0.04", 501, 502);
        assertTrue(beyond("ict_relcfrecord", 1003, 1004));
    }
}
