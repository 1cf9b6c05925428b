/*
 * Runs no-difference audits from NoDiffAuditFactory on reconcile.sql for scheme 1, org 101 against
 * 102, currency 1, in the period APR. It checks the result message, the single bill, the records'
 * status and the logged amounts. Further cases cover balances that do not net to zero, a side with
 * no open records, cash flow, and a batch of over ten thousand records.
 */
package kd.fi.ict.business.nodiffaudit;

import static kd.fi.ict.TestDb.execute;
import static kd.fi.ict.TestDb.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.fi.ict.TestDb;
import kd.fi.ict.business.bean.NoDiffAuditParam;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.handle.ProgressResult;
import kd.fi.ict.enums.TransactionType;

/** No-difference audit of orgs 101 and 102, account and cash flow (data: reconcile.sql). */
public class NoDiffAuditTest {
    /**
     * The period id of the audited month; queries use the same value as a literal.
     */
    private static final long APR = 120240004L;

    @Before
    public void setUp() throws Exception {
        TestDb.open("reconcile.sql");
    }

    private static ProgressResult audit(String type, long period) {
        // The type string selects the service: "acct" for account, or the cash-flow transaction
        // type's string.
        INoDiffAuditService service = NoDiffAuditFactory.getNoDiffAuditService(type);
        service.setDataSynContext(new ProgressContext("t"));
        return service.auditProcess(new NoDiffAuditParam(1L, 101L, 102L, period, 1L));
    }

    /** the open records of both sides net to zero and are checked off in one bill, one entry each, their amounts logged */
    @Test
    public void recordsNettingToZeroAreCheckedInOneBill() {
        ProgressResult result = audit("acct", APR);
        assertTrue(result.isSuccess());
        assertEquals("对账方案S1：A与B无差额审核完成。", result.getMessage());
        // One bill, with check type 3 and status 2.
        assertEquals("3 2", query("select fchecktype, fcheckstatus from t_ict_cross_record"));
        assertEquals("41,42,43,44", query("select frelrecordid from t_ict_cross_entry order by frelrecordid"));
        assertEquals("4", query("select count(*) from t_ict_relacctrecord where fperiodid = 120240004 and fstatus = '2' and famtbal = 0"));
        // Checked amounts per org: 101 has debit 100 and credit 30, and 102 the mirror.
        assertEquals("101 100 30,102 30 100", query("select forgid, fcdebitfor, fccreditfor from t_ict_acctpuchamt order by forgid"));
    }

    /** B's +30 made +31: refused, nothing changed */
    @Test
    public void notNettingToZeroIsRefusedAndChangesNothing() {
        // B's balance becomes 31, so the sum is 1 instead of 0.
        execute("update t_ict_relacctrecord set famtbal = 31 where fid = 44");
        ProgressResult result = audit("acct", APR);
        assertFalse(result.isSuccess());
        assertEquals("对账方案S1：A与B的余额合计不为0，不能无差额审核。", result.getMessage());
        // Neither a bill nor any checked record exists.
        assertEquals("0 0", query("select count(*), (select count(*) from t_ict_relacctrecord where fstatus = '2') from t_ict_cross_record"));
    }

    @Test
    public void sideWithoutRecordsHasNoData() {
        // Every 102 record is marked checked, leaving B with nothing open.
        execute("update t_ict_relacctrecord set fstatus = '2' where forgid = 102");
        ProgressResult result = audit("acct", APR);
        assertFalse(result.isSuccess());
        assertEquals("对账方案S1：A与B没有可审核的数据。", result.getMessage());
    }

    /** A: i100, o40; B: o100, i40 and a b15 that counts 0 */
    @Test
    public void cashFlowNetsInAgainstOut() {
        assertTrue(audit(TransactionType.CASH_FLOW.getTransactionType(), APR).isSuccess());
        // Five entries, the b15 record among them.
        assertEquals("41,42,43,44,45", query("select frelrecordid from t_ict_cf_cross_entry order by frelrecordid"));
        assertEquals("0", query("select count(*) from t_ict_relcfrecord where fperiodid = 120240004 and fstatus <> '2'"));
        assertEquals("2", query("select count(*) from t_ict_cfpuchamt where fcamount <> 0"));
    }

    @Test
    public void overTheBatchSizeKeepsTheSameResult() {
        // H2's system_range adds 10000 records of amount 1: even x go to org 101 on account 501 as
        // debit, odd x to org 102 on account 601 as credit, so 5000 each side net to zero.
        execute("insert into t_ict_relacctrecord (fid, fvoucherid, fvoucherentry, forgid, foporgid, fbooktypeid, fperiodid, foriperiodid,"
                + " fschemeid, faccountid, faccounttableid, fcurrencyid, famt, famtloc, famtbal, famtballoc, fdc)"
                + " select 100000 + x, 100000 + x, 100000 + x, case when mod(x, 2) = 0 then 101 else 102 end,"
                + " case when mod(x, 2) = 0 then 102 else 101 end, 1, 120240004, 120240004, 1, case when mod(x, 2) = 0 then 501"
                + " else 601 end, 1, 1, 1, 1, 1, 1, case when mod(x, 2) = 0 then '1' else '-1' end from system_range(1, 10000)");
        assertTrue(audit("acct", APR).isSuccess());
        // One bill holds all 10004 entries: 10000 added plus the 4 original.
        assertEquals("1 10004", query("select count(distinct e.fid), count(*) from t_ict_cross_entry e join t_ict_cross_record r on r.fid = e.fid"));
        assertEquals("0", query("select count(*) from t_ict_relacctrecord where fperiodid = 120240004 and fstatus <> '2'"));
        // Every log row has its amount-calculated flag set to '1'.
        assertEquals("0", query("select count(*) from t_ict_acctpuchamt_log where fcheckamtcaled <> '1'"));
        // 100 + 5000 = 5100: 101's debit and 102's credit each grow by the 5000 added records.
        assertEquals("101 5100 30,102 30 5100", query("select forgid, fcdebitfor, fccreditfor from t_ict_acctpuchamt order by forgid"));
    }
}
