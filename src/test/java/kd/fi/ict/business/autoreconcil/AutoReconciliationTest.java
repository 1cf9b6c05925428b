package kd.fi.ict.business.autoreconcil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.Launcher;
import kd.fi.ict.business.autoreconcil.impl.AccountReconciliationImp;
import kd.fi.ict.business.autoreconcil.impl.CashItemReconciliationImp;
import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.business.bean.RelAcctRecord;
import kd.fi.ict.business.bean.RelCFRecord;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.handle.ProgressResult;

public class AutoReconciliationTest {

    @Before
    public void setUp() throws Exception {
        System.setProperty("kd.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        Launcher.load("src/test/resources/reconcile.sql");
    }

    /** first column of every row, comma-joined */
    public static String q(String sql) {
        return DB.query(DBRoute.of("fi"), sql, new Object[0], rs -> {
            StringBuilder s = new StringBuilder();
            while (rs.next()) {
                s.append(s.length() == 0 ? "" : ",").append(rs.getString(1));
            }
            return s.toString();
        });
    }

    static ProgressResult run(AbstractReconciliation recon) {
        recon.setDataSynContext(new ProgressContext("t"));
        return recon.reconcile(new AutoCondition(1L, 101L, 102L, 120240003L, 1L));
    }

    @Test
    public void accountJob() {
        ProgressResult result = run(new AccountReconciliationImp());
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("2", q("select count(*) from t_ict_cross_record where fchecktype = '2'"));
        assertEquals("1:2,6:7", q("select listagg(frelrecordid, ':') within group (order by frelrecordid) from t_ict_cross_entry"
                + " group by fid order by 1"));
        assertEquals("1,2,6,7", q("select fid from t_ict_relacctrecord where fstatus = '2' and famtbal = 0 order by fid"));
        assertEquals("3,4,5,8", q("select fid from t_ict_relacctrecord where fperiodid = 120240003 and fstatus = '0' order by fid"));
        assertEquals("101:130:30,102:0:100", q("select forgid || ':' || cast(fcdebitfor as int) || ':'"
                + " || cast(fccreditfor as int) from t_ict_acctpuchamt order by forgid"));
    }

    @Test
    public void cashFlowJob() {
        ProgressResult result = run(new CashItemReconciliationImp());
        assertTrue(result.getMessage(), result.isSuccess());
        // i/o pair, b/b pair, and the part-checked 9 paired with 10 on its balance 25
        assertEquals("1:2,5:6,9:10", q("select listagg(frelrecordid, ':') within group (order by frelrecordid)"
                + " from t_ict_cf_cross_entry group by fid order by 1"));
        assertEquals("25.0000000000", q("select fconvertamtverify from t_ict_cf_cross_entry where frelrecordid = 9"));
        assertEquals("3,4,7,8", q("select fid from t_ict_relcfrecord where fperiodid = 120240003 and fstatus <> '2' order by fid"));
        assertEquals("0", q("select count(*) from t_ict_relcfrecord where fstatus = '2' and fconvertamtbal <> 0"));
        assertEquals("2", q("select count(*) from t_ict_cfpuchamt where fcamount <> 0"));
    }

    @Test
    public void recordUsedInOneBillOnlyAndRunAgainFindsNothingNew() {
        run(new AccountReconciliationImp());
        run(new AccountReconciliationImp());
        assertEquals("2", q("select count(*) from t_ict_cross_record"));
        assertEquals("", q("select frelrecordid from t_ict_cross_entry group by frelrecordid having count(*) > 1"));
        assertEquals("0", q("select fstatus from t_ict_relacctrecord where fid = 8"));
    }

    static RelAcctRecord acct(long org, long account, long currency, String amt, String dc) {
        RelAcctRecord r = new RelAcctRecord();
        r.setOrg(org);
        r.setAccount(account);
        r.setCurrency(currency);
        r.setAmtbal(new BigDecimal(amt));
        r.setDc(dc);
        return r;
    }

    static RelCFRecord cf(long org, long item, String bal, String dc) {
        RelCFRecord r = new RelCFRecord();
        r.setOrg(org);
        r.setCashFlowItem(item);
        r.setConcurrency(1L);
        r.setConvertamt(new BigDecimal("100"));
        r.setConvertamtbal(new BigDecimal(bal));
        r.setDc(dc);
        return r;
    }

    @Test
    public void accountRules() {
        AccountReconciliationImp imp = new AccountReconciliationImp();
        assertFalse(imp.checkSingle(acct(101, 501, 1, "5", "1"), acct(101, 502, 1, "5", "-1")));
        assertTrue(imp.checkSingle(acct(101, 501, 1, "5", "1"), acct(101, 501, 1, "5", "-1")));
        assertTrue(imp.checkSingle(acct(101, 501, 1, "5", "1"), acct(102, 601, 1, "5", "-1")));
        assertTrue(imp.compareAmt(acct(101, 501, 1, "5", "1"), acct(102, 601, 1, "5", "-1")));
        assertFalse(imp.compareAmt(acct(101, 501, 1, "5", "1"), acct(102, 601, 2, "5", "-1")));
        assertFalse(imp.compareAmt(acct(101, 501, 1, "5", "1"), acct(102, 601, 1, "5", "1")));
        assertFalse(imp.compareAmt(acct(101, 501, 1, "0", "1"), acct(102, 601, 1, "0", "-1")));
    }

    @Test
    public void cashFlowRules() {
        CashItemReconciliationImp imp = new CashItemReconciliationImp();
        assertFalse(imp.checkSingle(cf(101, 801, "5", "i"), cf(101, 803, "5", "o")));
        assertTrue(imp.checkSingle(cf(101, 801, "5", "i"), cf(101, 801, "5", "o")));
        assertTrue(imp.compareAmt(cf(101, 801, "5", "i"), cf(102, 802, "5", "o")));
        assertFalse(imp.compareAmt(cf(101, 801, "5", "i"), cf(102, 802, "5", "i")));
        assertTrue(imp.compareAmt(cf(101, 801, "5", "b"), cf(102, 802, "5", "b")));
        assertFalse(imp.compareAmt(cf(101, 801, "5", "b"), cf(102, 802, "5", "o")));
        assertFalse(imp.compareAmt(cf(101, 801, "5", "i"), cf(102, 802, "6", "o")));
        RelCFRecord usd = cf(102, 802, "5", "o");
        usd.setConcurrency(2L);
        assertFalse(imp.compareAmt(cf(101, 801, "5", "i"), usd));
    }
}
