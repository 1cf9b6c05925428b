/*
 * Runs the account and cash-flow automatic reconciliations on reconcile.sql and checks, through
 * SQL read back as text, the bills written, the records' status and balances, and the logged
 * amounts. Every run uses scheme 1, org 101 against 102, period 120240003 and currency 1. The last
 * test calls the pair-matching methods directly on hand-built records for cases the data cannot
 * reach.
 */
package kd.fi.ict.business.autoreconcil;

import static kd.fi.ict.TestDb.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.fi.ict.TestDb;
import kd.fi.ict.business.autoreconcil.impl.AccountReconciliationImp;
import kd.fi.ict.business.autoreconcil.impl.CashItemReconciliationImp;
import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.business.bean.RelAcctRecord;
import kd.fi.ict.business.bean.RelCFRecord;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.handle.ProgressResult;

/** Automatic account and cash-flow reconciliation of orgs 101 and 102 in March (data: reconcile.sql). */
public class AutoReconciliationTest {
    /**
     * One row per bill, listing its related record ids joined by ':' in ascending order; query
     * then joins the rows with ','. For example, bills over records {2,1}, {7,6} and {9,8} read
     * "1:2,6:7,8:9". The %s placeholder is the entry table.
     */
    private static final String PAIRS = "select listagg(frelrecordid, ':') within group (order by frelrecordid) from %s group by fid order by 1";

    @Before
    public void setUp() throws Exception {
        // A fresh in-memory database per test, so bills and statuses from one test never reach
        // another.
        TestDb.open("reconcile.sql");
    }

    private static void run(AbstractReconciliation recon) {
        recon.setDataSynContext(new ProgressContext("t"));
        // Arguments in order: scheme 1, own org 101, opposite org 102, period 120240003, currency
        // 1.
        ProgressResult result = recon.reconcile(new AutoCondition(1L, 101L, 102L, 120240003L, 1L));
        assertTrue(result.isSuccess());
        // The message text carries the scheme and org names from the data file.
        assertEquals("对账方案S1：A与B自动对账完成。", result.getMessage());
    }

    /** one bill per pair (same org: same account; a record in one bill only), the pairs checked off, their amounts logged */
    @Test
    public void accountPairsBecomeCheckBills() {
        run(new AccountReconciliationImp());
        assertEquals("1:2,6:7,8:9", query(String.format(PAIRS, "t_ict_cross_entry")));
        // Each of the three bills has check type 2.
        assertEquals("2,2,2", query("select fchecktype from t_ict_cross_record"));
        // Both records of every pair end with status 2 and zero balance; records 3, 4 and 5 stay
        // at status 0.
        assertEquals("1,2,6,7,8,9", query("select fid from t_ict_relacctrecord where fstatus = '2' and famtbal = 0 order by fid"));
        assertEquals("3,4,5", query("select fid from t_ict_relacctrecord where fperiodid = 120240003 and fstatus = '0' order by fid"));
        // Checked amounts per org: 101 has debit 230 and credit 30, and 102 has credit 200.
        assertEquals("101 230 30,102 0 200", query("select forgid, fcdebitfor, fccreditfor from t_ict_acctpuchamt order by forgid"));
    }

    /** the i/o and b/b pairs, a part-checked record paired on its balance; a lone b and other items stay open */
    @Test
    public void cashFlowPairsBecomeCheckBills() {
        run(new CashItemReconciliationImp());
        assertEquals("1:2,5:6,9:10", query(String.format(PAIRS, "t_ict_cf_cross_entry")));
        // Record 9 was already part-checked, so its entry verifies its remaining 25 rather than
        // its original amount.
        assertEquals("25", query("select fconvertamtverify from t_ict_cf_cross_entry where frelrecordid = 9"));
        assertEquals("3,4,7,8", query("select fid from t_ict_relcfrecord where fperiodid = 120240003 and fstatus <> '2' order by fid"));
        // Every record marked checked has a zero converted balance.
        assertEquals("0", query("select count(*) from t_ict_relcfrecord where fstatus = '2' and fconvertamtbal <> 0"));
        assertEquals("2", query("select count(*) from t_ict_cfpuchamt where fcamount <> 0"));
    }

    /**
     * Sets only org, currency, balance and direction; every other field keeps its default.
     */
    private static RelAcctRecord acct(long org, long currency, String bal, String dc) {
        RelAcctRecord r = new RelAcctRecord();
        r.setOrg(org);
        r.setCurrency(currency);
        r.setAmtbal(new BigDecimal(bal));
        r.setDc(dc);
        return r;
    }

    private static RelCFRecord cf(long org, long item, long currency, String dc) {
        RelCFRecord r = new RelCFRecord();
        r.setOrg(org);
        r.setCashFlowItem(item);
        r.setConcurrency(currency);
        // Every cash-flow record gets balance 5, so only org, item, currency and direction vary
        // between cases.
        r.setConvertamtbal(new BigDecimal("5"));
        r.setDc(dc);
        return r;
    }

    /** the rules the run's data can't reach: other currency, zero balance, same direction; a same-org cash-flow pair on one item */
    @Test
    public void pairRules() {
        AccountReconciliationImp acct = new AccountReconciliationImp();
        // Currencies 1 and 2 differ, so there is no pair.
        assertFalse(acct.compareAmt(acct(101, 1, "5", "1"), acct(102, 2, "5", "-1")));
        // Zero balances, so there is no pair.
        assertFalse(acct.compareAmt(acct(101, 1, "0", "1"), acct(102, 1, "0", "-1")));
        // Both directions are "1", so there is no pair.
        assertFalse(acct.compareAmt(acct(101, 1, "5", "1"), acct(102, 1, "5", "1")));
        CashItemReconciliationImp cf = new CashItemReconciliationImp();
        // Cash flow with currencies 1 and 2: no pair.
        assertFalse(cf.compareAmt(cf(101, 801, 1, "i"), cf(102, 802, 2, "o")));
        // Both sides are "i": no pair.
        assertFalse(cf.compareAmt(cf(101, 801, 1, "i"), cf(102, 802, 1, "i")));
        // Same org and item with opposite directions "i" and "o" counts as a single-side pair.
        assertTrue(cf.checkSingle(cf(101, 801, 1, "i"), cf(101, 801, 1, "o")));
    }
}
