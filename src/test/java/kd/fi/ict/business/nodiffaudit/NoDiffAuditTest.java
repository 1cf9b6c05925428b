package kd.fi.ict.business.nodiffaudit;

import static kd.fi.ict.business.autoreconcil.AutoReconciliationTest.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.Launcher;
import kd.fi.ict.business.bean.NoDiffAuditParam;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.handle.ProgressResult;
import kd.fi.ict.enums.TransactionType;

public class NoDiffAuditTest {

    @Before
    public void setUp() throws Exception {
        System.setProperty("kd.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        Launcher.load("src/test/resources/reconcile.sql");
    }

    static ProgressResult audit(String type, long period) {
        INoDiffAuditService service = NoDiffAuditFactory.getNoDiffAuditService(type);
        service.setDataSynContext(new ProgressContext("t"));
        return service.auditProcess(new NoDiffAuditParam(1L, 101L, 102L, period, 1L));
    }

    @Test
    public void accountJob() {
        ProgressResult result = audit("acct", 120240004L);
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("3:2", q("select fchecktype || ':' || fcheckstatus from t_ict_cross_record"));
        assertEquals("41,42,43,44", q("select frelrecordid from t_ict_cross_entry order by frelrecordid"));
        assertEquals("4", q("select count(*) from t_ict_relacctrecord where fperiodid = 120240004 and fstatus = '2' and famtbal = 0"));
        assertEquals("101:100:30,102:30:100", q("select forgid || ':' || cast(fcdebitfor as int) || ':'"
                + " || cast(fccreditfor as int) from t_ict_acctpuchamt order by forgid"));
    }

    @Test
    public void notNettingToZeroIsRefusedAndChangesNothing() {
        ProgressResult result = audit("acct", 120240003L);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage(), result.getMessage().contains("不为0"));
        assertEquals("0", q("select count(*) from t_ict_cross_record"));
        assertEquals("0", q("select count(*) from t_ict_relacctrecord where fstatus = '2'"));
    }

    @Test
    public void sideWithoutRecordsHasNoData() {
        DB.execute(DBRoute.of("fi"), "update t_ict_relacctrecord set fstatus = '2' where forgid = 102", new Object[0]);
        ProgressResult result = audit("acct", 120240004L);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage(), result.getMessage().contains("没有可审核的数据"));
    }

    @Test
    public void cashFlowNetsInAgainstOut() {
        String cf = TransactionType.CASH_FLOW.getTransactionType();
        // period 3 open: A b40 (counts 0), i20, o20; B i40 -> 40, refused
        assertFalse(audit(cf, 120240003L).isSuccess());
        ProgressResult result = audit(cf, 120240004L);
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("41,42,43,44,45", q("select frelrecordid from t_ict_cf_cross_entry order by frelrecordid"));
        assertEquals("0", q("select count(*) from t_ict_relcfrecord where fperiodid = 120240004 and fstatus <> '2'"));
        assertEquals("2", q("select count(*) from t_ict_cfpuchamt where fcamount <> 0"));
    }

    @Test
    public void overTheBatchSizeKeepsTheSameResult() {
        DB.execute(DBRoute.of("fi"), "insert into t_ict_relacctrecord (fid, fvoucherid, fvoucherentry, forgid, foporgid,"
                + " fbooktypeid, fperiodid, foriperiodid, fschemeid, faccountid, faccounttableid, fcurrencyid, famt, famtloc,"
                + " famtbal, famtballoc, fdc) select 100000 + x, 100000 + x, 100000 + x, case when mod(x, 2) = 0 then 101 else 102 end,"
                + " case when mod(x, 2) = 0 then 102 else 101 end, 1, 120240004, 120240004, 1, case when mod(x, 2) = 0 then 501"
                + " else 601 end, 1, 1, 1, 1, 1, 1, case when mod(x, 2) = 0 then '1' else '-1' end from system_range(1, 10000)",
                new Object[0]);
        ProgressResult result = audit("acct", 120240004L);
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("1:10004", q("select count(distinct e.fid) || ':' || count(*) from t_ict_cross_entry e"
                + " join t_ict_cross_record r on r.fid = e.fid"));
        assertEquals("0", q("select count(*) from t_ict_relacctrecord where fperiodid = 120240004 and fstatus <> '2'"));
        assertEquals("0", q("select count(*) from t_ict_acctpuchamt_log where fcheckamtcaled <> '1'"));
        assertEquals("101:5100:30,102:30:5100", q("select forgid || ':' || cast(fcdebitfor as int) || ':'"
                + " || cast(fccreditfor as int) from t_ict_acctpuchamt order by forgid"));
    }
}
