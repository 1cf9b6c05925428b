/*
 * Drives ManualReconciliationCashService's validate and process on picks built from
 * manualcheck.sql record ids, and ToleranceService against schemes that scheme inserts. Results
 * are read from the returned maps' "success" and "message" entries and from the tables as text. A
 * pick's amounts can be changed on its info before validating, which is how the amount and
 * partial-check rules are reached.
 */
package kd.fi.ict.business.opservice.manualrelverigy;

import static kd.fi.ict.TestDb.execute;
import static kd.fi.ict.TestDb.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.fi.ict.TestDb;
import kd.fi.ict.business.opservice.manualrelverigy.converttomanual.ManualReconciliationConvertToManualReconciliation;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;

/** Manual cash-flow reconciliation and the tolerance check (data: manualcheck.sql). */
public class ManualReconciliationCashServiceTest {
    /**
     * Entity names; CF also chooses the cash-flow paths in beyond and scheme.
     */
    private static final String ACCT = "ict_relacctrecord", CF = "ict_relcfrecord";
    /**
     * JUnit makes a new test instance per test, so each test gets its own service.
     */
    private final ManualReconciliationCashService service = new ManualReconciliationCashService();

    @Before
    public void setUp() throws Exception {
        TestDb.open("manualcheck.sql");
    }

    private static ManualReconciliationConvertToManualReconciliation pick(String entity, List<Long> own, List<Long> opp) {
        return new ManualReconciliationConvertToManualReconciliation(entity, own, opp);
    }

    /**
     * Asserts the validation failed and returns its message for comparison.
     */
    private String refused(ManualReconciliationConvertToManualReconciliation pick) {
        Map<String, Object> result = service.validate(pick);
        assertEquals(false, result.get("success"));
        return (String) result.get("message");
    }

    /** validate, then process: balances to zero, checked, a check bill, the checked amounts logged */
    @Test
    public void validPickIsProcessed() {
        ManualReconciliationConvertToManualReconciliation pick = pick(CF, Arrays.asList(1001L), Arrays.asList(1002L));
        assertEquals(true, service.validate(pick).get("success"));
        assertEquals(true, service.process(pick.getManualReconciliationInfo()).get("success"));
        // Both records end at status 2 with zero balance.
        assertEquals("2 2 0", query("select min(fstatus), max(fstatus), sum(famtbal) from t_ict_relcfrecord where fid in (1001,1002)"));
        // One bill of check type 1 with two entries verifying 200 in total.
        assertEquals("1 2 200", query("select max(r.fchecktype), count(*), sum(e.famtverify) "
                + "from t_ict_cf_cross_record r join t_ict_cf_cross_entry e on e.fid = r.fid"));
        // One MANUALCHECK log per record.
        assertEquals("2", query("select count(*) from t_ict_cfpuchamt_log where foperation = 'MANUALCHECK'"));
        assertEquals("200", query("select sum(fcamount) from t_ict_cfpuchamt"));
        // the same pick once more: the records no longer have the balance, nothing is written
        assertEquals(false, service.process(pick.getManualReconciliationInfo()).get("success"));
        // Still one bill, and the balances stay at 0.
        assertEquals("1 0", query("select count(*), (select sum(famtbal) from t_ict_relcfrecord where fid in (1001,1002)) from t_ict_cf_cross_record"));
    }

    /** a check bill the database refuses: the failure is reported, the records' update undone, nothing logged */
    @Test
    public void refusedBillSaveIsRolledBack() {
        // Without the entry table the bill save fails inside process.
        execute("drop table t_ict_cf_cross_entry");
        ManualReconciliationConvertToManualReconciliation pick = pick(CF, Arrays.asList(1001L), Arrays.asList(1002L));
        assertEquals(false, service.process(pick.getManualReconciliationInfo()).get("success"));
        // Status back to 0, balances back to 100 each, and no log written: the record update was
        // undone.
        assertEquals("0 200 0", query("select max(fstatus), sum(famtbal), (select count(*) from t_ict_cfpuchamt_log)"
                + " from t_ict_relcfrecord where fid in (1001,1002)"));
    }

    @Test
    public void mistakenPicksAreRefused() {
        // The own side is empty.
        assertEquals("请勾选本方凭证。", refused(pick(CF, Collections.emptyList(), Arrays.asList(1002L))));
        // Record 1005 was submitted to the next period.
        assertEquals("提交转下期的数据不允许勾稽。", refused(pick(CF, Arrays.asList(1005L), Arrays.asList(1002L))));
        ManualReconciliationConvertToManualReconciliation pick = pick(CF, Arrays.asList(1001L), Arrays.asList(1002L));
        // The same info is changed in turn to 0, -5 and then 150 (above the original 100); each
        // check sees the latest value.
        pick.getManualReconciliationInfo().getBentityInfo().get(0).setTaoriamount(BigDecimal.ZERO);
        assertEquals("本次勾稽金额不能为0。", refused(pick));
        pick.getManualReconciliationInfo().getBentityInfo().get(0).setTaoriamount(new BigDecimal("-5"));
        assertEquals("本次勾稽金额不能小于0。", refused(pick));
        pick.getManualReconciliationInfo().getBentityInfo().get(0).setTaoriamount(new BigDecimal("150"));
        assertEquals("勾稽金额不能大于原始金额，期望数据已勾稽。", refused(pick));
        // Records 1003 and 1002 do not meet the matching conditions.
        assertEquals("当前所选数据不满足勾稽条件。", refused(pick(CF, Arrays.asList(1003L), Arrays.asList(1002L))));
        // None of the refused picks changed a status or wrote a bill.
        assertEquals("0 0", query("select (select count(*) from t_ict_relcfrecord where fstatus <> '0'), count(*) from t_ict_cf_cross_record"));
    }

    @Test
    public void partialReconciliationMustNetToZero() {
        ManualReconciliationConvertToManualReconciliation pick = pick(CF, Arrays.asList(1001L), Arrays.asList(1002L));
        // Own side 40 against the opposite side's full 100 does not net to zero.
        pick.getManualReconciliationInfo().getBentityInfo().get(0).setTaoriamount(new BigDecimal("40"));
        assertEquals("勾稽金额不满足部分勾稽条件，请重新勾稽", refused(pick));
        // With both sides at 40 the pick nets to zero and passes.
        pick.getManualReconciliationInfo().getDentityInfo().get(0).setTaoriamount(new BigDecimal("40"));
        assertEquals(true, service.validate(pick).get("success"));
        service.process(pick.getManualReconciliationInfo());
        // Each record keeps 100 − 40 = 60 at status 1 (part-checked).
        assertEquals("1 60", query("select max(fstatus), max(famtbal) from t_ict_relcfrecord where fid in (1001,1002)"));
    }

    @Test
    public void singleSideMustNetToZeroOnOneItem() {
        // A single record cannot net to zero on its own.
        assertEquals("不满足单边勾稽条件。", refused(pick(CF, Arrays.asList(1006L), Collections.emptyList())));
        // 1006 with 1008 fails, while 1006 with 1007 passes.
        assertEquals("不满足单边勾稽条件。", refused(pick(CF, Arrays.asList(1006L, 1008L), Collections.emptyList())));
        assertEquals(true, service.validate(pick(CF, Arrays.asList(1006L, 1007L), Collections.emptyList())).get("success"));
    }

    /**
     * Returns true when the difference between the two records lies outside the tolerance.
     */
    private static boolean beyond(String entity, long own, long opp) {
        ManualReconciliationInfo info = pick(entity, Arrays.asList(own), Arrays.asList(opp)).getManualReconciliationInfo();
        ToleranceService tolerance = new ToleranceService();
        return CF.equals(entity) ? tolerance.calculateCfProcess(info) : tolerance.calculateProcess(info);
    }

    /** one enabled tolerance scheme of both orgs, over the given accounts (acct) or cash-flow items (cf) */
    private static void scheme(String entity, String type, String value, long... ids) {
        boolean cf = CF.equals(entity);
        // Cash flow uses the cash-flow tolerance table with its _cf item table, and account uses
        // the reconciliation tolerance table with _acct; both have a _u use-org table.
        String table = cf ? "t_ict_cashflowtolerance" : "t_ict_recontolerance", items = table + (cf ? "_cf" : "_acct");
        // Clears earlier schemes so that only the one inserted here exists.
        for (String t : new String[]{table, items, table + "_u"}) {
            execute("delete from " + t);
        }
        // Scheme 1 with currency 1, the given type and value, enabled '1'.
        execute("insert into " + table + " (fid, fname, fcurrencyid, ftolerancetype, ftolerancevalue, fenable)"
                + " values (1, 'T', 1, ?, ?, '1')", type, new BigDecimal(value));
        // The scheme is assigned to both orgs.
        execute("insert into " + table + "_u (fdataid, fuseorgid) values (1, 101), (1, 102)");
        for (long id : ids) {
            // Each id becomes an account or cash-flow item covered by the scheme.
            execute("insert into " + items + " (fid, fbasedataid) values (1, ?)", id);
        }
        if (!cf) {
            // An account scheme also gets account table 1.
            execute("update t_ict_recontolerance set faccounttableid = 1");
        }
    }

    /** account 200 against 195, cash flow 50 against 48: beyond without a scheme, within one covering both sides' items */
    @Test
    public void toleranceWithinAndBeyondSchemes() {
        // No scheme, so a difference of 5 is beyond tolerance.
        assertTrue(beyond(ACCT, 2001, 2002));
        // An amount of 5 covers the difference of 5.
        scheme(ACCT, "1", "5", 601, 602);
        assertFalse(beyond(ACCT, 2001, 2002));
        scheme(CF, "1", "2", 501, 502);
        assertFalse(beyond(CF, 1003, 1004));
        // Only 501 is covered, so the other side's item falls outside and the pair is beyond
        // tolerance.
        scheme(CF, "1", "2", 501);
        assertTrue(beyond(CF, 1003, 1004));
    }

    /** an amount, and a percentage of the smaller side, each just wide enough and just too narrow for 200 against 195 */
    @Test
    public void amountAndPercentageToleranceBothWays() {
        // 4.99 is less than 5, so the pair is beyond tolerance.
        scheme(ACCT, "1", "4.99", 601, 602);
        assertTrue(beyond(ACCT, 2001, 2002));
        // 0.03 × 195 = 5.85, which is at least 5, so the pair is within tolerance.
        scheme(ACCT, "2", "0.03", 601, 602);
        assertFalse(beyond(ACCT, 2001, 2002));
        // 0.025 × 195 = 4.875, which is less than 5, so the pair is beyond tolerance.
        scheme(ACCT, "2", "0.025", 601, 602);
        assertTrue(beyond(ACCT, 2001, 2002));
    }
}
