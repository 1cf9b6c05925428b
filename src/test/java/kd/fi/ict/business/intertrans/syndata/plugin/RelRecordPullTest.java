/*
 * Pulls account and cash-flow records from the GL vouchers in intertrans.sql and imports cash-flow
 * opening balances. The tests then compare the resulting tables, read back as text, with expected
 * strings. Each test runs on a fresh database, and every run gets its filter from param. The pull
 * tests also show that repeating a pull or an import adds no rows.
 */
package kd.fi.ict.business.intertrans.syndata.plugin;

import static kd.fi.ict.TestDb.execute;
import static kd.fi.ict.TestDb.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.fi.ict.TestDb;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.FilterParam;

/** Pulling account and cash-flow records from GL vouchers, importing cash-flow opening balances (data: intertrans.sql). */
public class RelRecordPullTest {
    /**
     * Ordered by voucher entry, so the expected text does not depend on insert order.
     */
    private static final String ACCT_ROWS = "select fvoucherentry, forgid, foporgid, faccountid, famt, famtloc, fdc, fbaldc, fschemeid,"
            + " frelevancetype, fperiodid, foriperiodid from t_ict_relacctrecord order by fvoucherentry";
    /**
     * Ordered by org, so the two initial rows come out 101 then 102.
     */
    private static final String INIT_ROWS = "select forgid, foporgid, fcashflowitemid, famt, fdc, fperiodid, fbookeddate, fisinitrecord"
            + " from t_ict_relcfrecord order by forgid";

    @Before
    public void setUp() throws Exception {
        TestDb.open("intertrans.sql");
    }

    private static FilterParam param(String begin, String end) throws Exception {
        // A null end is passed through as a null end date; the init tests give only a begin date.
        return new FilterParam(Arrays.asList(101L, 102L), Arrays.asList(1L), Launcher.date(begin), end == null ? null : Launcher.date(end), false);
    }

    /** one record per intercompany entry, its pulled amounts in the balances; a second pull adds nothing */
    @Test
    public void pullAcctCreatesOneRecordPerIntercompanyEntryOnce() throws Exception {
        // Pulls the range from the first of February to the first of March.
        new PullRelAcctRecord(param("2024-02-01", "2024-03-01"), new ProgressContext("t")).pullDataRelRecord();
        // not pulled: 10032 zero amount, 10033 no opposite org, 10034 own org, 10051 not posted, 10061 after the end date
        String expected = "10011 101 102 12 1000 1000 1 1 901 2 120240002 120240002,"
                + "10022 101 102 12 1000 1000 -1 -1 901 2 120240002 120240002,"
                + "10031 101 102 41 500 500 1 1 901 2 120240002 120240002,"
                + "10071 102 101 21 1000 1000 -1 -1 901 2 120240002 120240002,"
                + "10081 102 101 21 1000 1000 1 1 901 2 120240002 120240002";
        // Each row reads: voucher entry, org, opposite org, account, amount, local amount,
        // direction, balance direction, scheme 901, relevance type 2, then period and original
        // period, both 120240002.
        assertEquals(expected, query(ACCT_ROWS));
        // The common assist group is stored as text.
        assertEquals("f0004=5,f0003=9", query("select fcommonassgrp from t_ict_relacctrecord where fvoucherentry = 10011"));
        // Org 101 account 12 has two rows, 1000 debit from 10011 and 1000 credit from 10022;
        // ordering by debit descending puts the debit row first.
        assertEquals("101 12 1000 0,101 12 0 1000,101 41 500 0,102 21 1000 1000",
                query("select forgid, faccountid, fpdebitlocal, fpcreditlocal from t_ict_acctpuchamt order by forgid, faccountid, fpdebitlocal desc"));
        // One pull log per org, each of type 1.
        assertEquals("101 1,102 1", query("select forgid, ftype from t_ict_pulldatalog order by forgid"));
        // a second pull of the same vouchers adds nothing, even when a voucher was touched since
        execute("update t_gl_voucher set fmodifytime = dateadd(day, 1, current_timestamp) where fid = 1001");
        new PullRelAcctRecord(param("2024-02-01", "2024-03-01"), new ProgressContext("t")).pullDataRelRecord();
        assertEquals(expected, query(ACCT_ROWS));
        // Only one detail log row has a voucher number: A-001 with status 2.
        assertEquals("A-001 2", query("select fvchnumber, fstatus from t_ict_pullacctdetaillog where fvchnumber <> ''"));
    }

    /** the cash-flow item, amount and direction of each intercompany entry, and their pulled amounts */
    @Test
    public void pullCfTakesTheCashFlowItemAndAmount() throws Exception {
        new PullRelCFRecord(param("2024-02-01", "2024-03-01"), new ProgressContext("t")).pullDataRelRecord();
        // Cash-flow rows carry direction "i"/"o" with balance direction 1/-1, scheme 902,
        // relevance type 4, account table 1 and currency 1.
        assertEquals("10021 101 102 51 1000 1000 i 1 902 4 1 1,10082 102 101 52 1000 1000 o -1 902 4 1 1",
                query("select fvoucherentry, forgid, foporgid, fcashflowitemid, famt, fconvertamt, fdc, fbaldc, fschemeid,"
                        + " frelevancetype, faccounttableid, fconcurrencyid from t_ict_relcfrecord order by fvoucherentry"));
        // Pulled amount per org and cash-flow item.
        assertEquals("101 51 1000,102 52 1000", query("select forgid, fcfitemid, fpamount from t_ict_cfpuchamt order by forgid"));
    }

    /** opening balances (year amount less the period's) become initial records, once */
    @Test
    public void initCfImportsOpeningBalancesOnce() throws Exception {
        // Both rows are flagged as initial records (1) in period 120240001.
        String expected = "101 102 51 500 i 120240001 2024-01-01 1,102 101 52 300 o 120240001 2024-01-01 1";
        new InitRelCFRecord(param("2024-01-01", null), new ProgressContext("t")).initRelRecord();
        assertEquals(expected, query(INIT_ROWS));
        // Importing a second time leaves the same two rows.
        new InitRelCFRecord(param("2024-01-01", null), new ProgressContext("t")).initRelRecord();
        assertEquals(expected, query(INIT_ROWS));
    }

    @Test
    public void initCfOnADateWithoutPeriodFails() throws Exception {
        try {
            // A begin date with no enabled period for the book fails with a KDBizException naming
            // the book and the date.
            new InitRelCFRecord(param("2023-06-01", null), new ProgressContext("t")).initRelRecord();
            fail();
        } catch (KDBizException e) {
            assertEquals("A公司账簿在2023-06-01未启用。", e.getMessage());
        }
        // The failed import writes no records.
        assertEquals("0", query("select count(*) from t_ict_relcfrecord"));
    }

    /** a book whose initial records are dated after the pull's begin date is skipped */
    @Test
    public void pullBeginningBeforeTheInitDateSkipsTheBook() throws Exception {
        // The import runs first, so the book's initial records are dated after the later pull's
        // begin date.
        new InitRelCFRecord(param("2024-01-01", null), new ProgressContext("t")).initRelRecord();
        new PullRelCFRecord(param("2023-12-01", "2024-03-01"), new ProgressContext("t")).pullDataRelRecord();
        // Only initial records exist afterwards, so the pull added none for that book.
        assertEquals("1", query("select distinct fisinitrecord from t_ict_relcfrecord"));
    }
}
