/*
 * Runs the amount logs and the calculators, then reads the balance tables t_ict_acctpuchamt and
 * t_ict_cfpuchamt back with SQL. Every test starts from pullcheck.sql in setUp. add loads records
 * and logs them as added under an operation type. The asserts show the format of TestDb.query
 * output: columns joined by a space, rows joined by a comma, and an empty string when no row
 * matches. The asserts also show that each balance row spans fperiodid to fendperiodid, where
 * MAX_PERIOD marks an open end.
 */
package kd.fi.ict.pullcheck;

import static kd.fi.ict.TestDb.execute;
import static kd.fi.ict.TestDb.query;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.TestDb;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.acct.AcctCalculatorCheckAmt;
import kd.fi.ict.pullcheck.acct.AcctCalculatorPullAmt;
import kd.fi.ict.pullcheck.cf.CfCalculatorPullAmt;
import kd.fi.ict.util.PeriodUtil;

/** Pulled/checked amount logs and the period-versioned balances (data: pullcheck.sql). */
public class PuchAmtLogTest {
    private static final long JAN = 120240001L, FEB = 120240002L;
    /**
     * MAX is a string so it compares directly with the text that query returns for an open row's
     * end period.
     */
    private static final String ACCT = "ict_relacctrecord", CF = "ict_relcfrecord", MAX = String.valueOf(PeriodUtil.MAX_PERIOD);
    /**
     * These are SQL tails for the balance row of org 1001 with account 12, or with cash-flow item
     * 301. The period id is appended after them, so they must end the query string.
     */
    private static final String ACCT_ROW = " from t_ict_acctpuchamt where forgid = 1001 and faccountid = 12 and fperiodid = ";
    private static final String CF_ROW = " from t_ict_cfpuchamt where forgid = 1001 and fcfitemid = 301 and fperiodid = ";

    @Before
    public void setUp() throws Exception {
        TestDb.open("pullcheck.sql");
    }

    private static DynamicObject[] load(String entity, Long... ids) {
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
    }

    private static void add(String entity, OperationType op, Long... ids) {
        PuchLogFactory.getPuchLog(entity).setAddLog(load(entity, ids), op);
    }

    /** pulled records are logged and reach the balances (one row per scheme); deleting them takes the amounts back */
    @Test
    public void logPulledAndDeletedRecords() {
        // Four records give four PULLDATA logs, each marked as calculated. Account 13 then holds
        // one balance row per scheme, 501 and 502.
        add(ACCT, OperationType.PULLDATA, 1L, 3L, 4L, 6L);
        assertEquals("4", query("select count(*) from t_ict_acctpuchamt_log where foperation = 'PULLDATA' and fpullamtcaled = '1'"));
        assertEquals("100", query("select fpdebitfor" + ACCT_ROW + JAN));
        assertEquals("501 -30,502 7", query("select fschemeid, fpendlocal from t_ict_acctpuchamt where faccountid = 13 order by 1"));
        assertEquals("-100", query("select fpendfor from t_ict_acctpuchamt where forgid = 1002 and faccountid = 21"));
        // Deleting record 1 logs its debit as -100. That takes the JAN row of account 12 to zero
        // and removes it, leaving three rows.
        PuchLogFactory.getPuchLog(ACCT).setDeductLog(load(ACCT, 1L), OperationType.DELETE);
        assertEquals("-100", query("select sum(fdebitfor) from t_ict_acctpuchamt_log where frelrecordid = 1 and foperation = 'DELETE'"));
        assertEquals("0", query("select count(*)" + ACCT_ROW + JAN));
        assertEquals("3", query("select count(*) from t_ict_acctpuchamt"));
    }

    /** reCalculate rebuilds a period of the balances from the records, acct and cf; calculate applies pending logs only */
    @Test
    public void recalculatePeriodFromRecords() {
        add(ACCT, OperationType.PULLDATA, 1L, 2L, 3L);
        // The balances are cleared so that reCalculate has to rebuild JAN from the records alone.
        execute("delete from t_ict_acctpuchamt");
        assertEquals(3, new AcctCalculatorPullAmt(OperationType.PULLDATA).reCalculate(1001L, 1L, JAN));
        assertEquals("100 100", query("select fpdebitfor, fcurndebitfor" + ACCT_ROW + JAN));
        assertEquals("501 -30,502 7", query("select fschemeid, fpendfor from t_ict_acctpuchamt where faccountid = 13 order by 1"));
        // record 3 carried into February unchecked, with no record pulled there on its account
        execute("update t_ict_relacctrecord set fperiodid = ? where fid = 3", FEB);
        // After record 3 moves to FEB, rebuilding FEB closes the JAN row at FEB. Account 12 in FEB
        // ends at 150, which is JAN's 100 plus the 50 that record 2 adds in FEB.
        assertEquals(1, new AcctCalculatorPullAmt(OperationType.PULLDATA).reCalculate(1001L, 1L, FEB));
        assertEquals(String.valueOf(FEB), query("select fendperiodid" + ACCT_ROW + JAN));
        assertEquals("150", query("select fpendfor" + ACCT_ROW + FEB));
        assertEquals("30", query("select fcurncreditfor from t_ict_acctpuchamt where faccountid = 13 and fschemeid = 501 and fperiodid = " + FEB));
        // All logs from the add above are already marked calculated, so nothing is pending.
        // Resetting the flag of record 2 makes calculate apply its log once more on the rebuilt
        // row, so the FEB pulled debit goes from 50 to 100.
        assertEquals(0, new AcctCalculatorPullAmt(OperationType.PULLDATA).calculate(1001L, 1L));
        execute("update t_ict_acctpuchamt_log set fpullamtcaled = '0' where frelrecordid = 2");
        assertEquals(1, new AcctCalculatorPullAmt(OperationType.PULLDATA).calculate(1001L, 1L));
        assertEquals("100", query("select fpdebitfor" + ACCT_ROW + FEB));
        // the check bill of pullcheck.sql is rebuilt into the check amounts of its period
        assertEquals(1, new AcctCalculatorCheckAmt(OperationType.AUTOCHECK).reCalculate(1001L, 1L, JAN));
        assertEquals("100", query("select fcdebitfor" + ACCT_ROW + JAN));
        // cash flow alike
        assertEquals(1, new CfCalculatorPullAmt(OperationType.PULLDATA).reCalculate(1001L, 1L, JAN));
        assertEquals("200", query("select fpamount" + CF_ROW + JAN));
    }

    /** a later period's log splits the open row; an all-zero row is removed and its predecessor extended; acct and cf alike */
    @Test
    public void laterPeriodSplitsAndZeroRowIsRemoved() {
        // The first log opens the JAN row up to MAX.
        add(ACCT, OperationType.PULLDATA, 1L);
        assertEquals(MAX, query("select fendperiodid" + ACCT_ROW + JAN));
        // Record 2 falls in FEB. It closes the JAN row at FEB and opens a FEB row with begin 100
        // (JAN's end), end 150, and yearly debit 150 = 100 + 50.
        add(ACCT, OperationType.PULLDATA, 2L);
        assertEquals(String.valueOf(FEB), query("select fendperiodid" + ACCT_ROW + JAN));
        assertEquals("100 150 150", query("select fpbeginfor, fpendfor, fpyeardebitfor" + ACCT_ROW + FEB));
        // Deleting record 2 zeroes the FEB row, so the row is removed and the JAN row is reopened
        // up to MAX.
        PuchLogFactory.getPuchLog(ACCT).setDeductLog(load(ACCT, 2L), OperationType.DELETE);
        assertEquals("", query("select fid" + ACCT_ROW + FEB));
        assertEquals(MAX, query("select fendperiodid" + ACCT_ROW + JAN));
        // cash flow alike
        add(CF, OperationType.PULLDATA, 11L);
        add(CF, OperationType.PULLDATA, 14L);
        assertEquals(String.valueOf(FEB), query("select fendperiodid" + CF_ROW + JAN));
        // The yearly amount of 240 is JAN's 200 plus 40 from record 14 in FEB.
        assertEquals("240", query("select fpyearamount" + CF_ROW + FEB));
        PuchLogFactory.getPuchLog(CF).setDeductLog(load(CF, 14L), OperationType.DELETE);
        assertEquals("", query("select fid" + CF_ROW + FEB));
        assertEquals(MAX, query("select fendperiodid" + CF_ROW + JAN));
    }

    /** check logs move the checked amounts into the check period and later rows, and cancelling takes them back; acct and cf alike */
    @Test
    public void checkLogsMoveCheckedAmounts() {
        add(ACCT, OperationType.PULLDATA, 1L, 2L, 4L);
        // Check 901 moves account 12's 100 from unchecked to checked in JAN. FEB's checked ending
        // follows it, and org 1002 gets the matching 100 on the credit side.
        PuchLogFactory.getPuchLog(ACCT).setAddCheckLog(load("ict_check_record", 901L), OperationType.AUTOCHECK);
        assertEquals("100 0", query("select fcdebitfor, fcurndebitfor" + ACCT_ROW + JAN));
        assertEquals("100", query("select fcendfor" + ACCT_ROW + FEB));
        assertEquals("100", query("select fccreditfor from t_ict_acctpuchamt where forgid = 1002 and fperiodid = " + JAN));
        // Cancelling the check restores JAN to 0 checked and 100 unchecked, and FEB's checked
        // ending goes back to 0.
        PuchLogFactory.getPuchLog(ACCT).setDeductCheckLog(load("ict_check_record", 901L), OperationType.CANCELCHECK);
        assertEquals("0 100", query("select fcdebitfor, fcurndebitfor" + ACCT_ROW + JAN));
        assertEquals("0", query("select fcendfor" + ACCT_ROW + FEB));
        // cash flow alike
        add(CF, OperationType.PULLDATA, 11L, 13L);
        PuchLogFactory.getPuchLog(CF).setAddCheckLog(load("ict_check_cash_record", 902L), OperationType.AUTOCHECK);
        assertEquals("200 0", query("select fcamount, fnocheckamount" + CF_ROW + JAN));
        assertEquals("200", query("select fcamount from t_ict_cfpuchamt where forgid = 1002"));
        PuchLogFactory.getPuchLog(CF).setDeductCheckLog(load("ict_check_cash_record", 902L), OperationType.CANCELCHECK);
        assertEquals("0 200", query("select fcamount, fnocheckamount" + CF_ROW + JAN));
    }

    /** cancelling a check of a carried record gives its amount back as unchecked and keeps the row of the other carried one */
    @Test
    public void cancelCheckOfCarriedRecordKeepsRow() {
        // Record 7 adds a second debit of 100 on the same org, account and scheme as record 1.
        execute("insert into t_ict_relacctrecord (fid, forgid, foporgid, fbooktypeid, fperiodid, foriperiodid, fschemeid, faccountid,"
                + " faccounttableid, fcurrencyid, fcurrencylocid, famt, famtloc, famtbal, famtballoc, fdc, fbaldc)"
                + " values (7, 1001, 1002, 1, ?, ?, 501, 12, 1, 1, 1, 100, 100, 100, 100, '1', '1')", JAN, JAN);
        add(ACCT, OperationType.PULLDATA, 1L, 7L);
        // Both records are moved to FEB and carried there. Check 901 is moved to FEB as well, so
        // the check lands in the carried row.
        execute("update t_ict_relacctrecord set fperiodid = ? where fid in (1, 7)", FEB);
        add(ACCT, OperationType.CFRNEXTPERIOD, 1L, 7L);
        execute("update t_ict_cross_record set fperiodid = ? where fid = 901", FEB);
        PuchLogFactory.getPuchLog(ACCT).setAddCheckLog(load("ict_check_record", 901L), OperationType.AUTOCHECK);
        assertEquals("100 100", query("select fcdebitfor, fcurndebitfor" + ACCT_ROW + FEB));
        // Cancelling gives 100 back as unchecked: 100 + 100 = 200. The row stays because record 7
        // is still open.
        PuchLogFactory.getPuchLog(ACCT).setDeductCheckLog(load("ict_check_record", 901L), OperationType.CANCELCHECK);
        assertEquals("0 200", query("select fcdebitfor, fcurndebitfor" + ACCT_ROW + FEB));
    }

    /** cancelling a carry to the next period gives the unchecked amount back to the period before; a new year starts its yearly totals at zero */
    @Test
    public void nextPeriodCancelledAndIntoNewYear() {
        add(CF, OperationType.PULLDATA, 11L);
        execute("update t_ict_relcfrecord set fperiodid = ? where fid = 11", FEB);
        add(CF, OperationType.CFRNEXTPERIOD, 11L);
        assertEquals("200", query("select fnocheckamount" + CF_ROW + FEB));
        // Cancelling the carry gives the 200 unchecked back to JAN, reopens JAN up to MAX and
        // removes the FEB row.
        add(CF, OperationType.CANNEXTPERIOD, 11L);
        assertEquals(MAX + " 200", query("select fendperiodid, fnocheckamount" + CF_ROW + JAN));
        assertEquals("", query("select fid" + CF_ROW + FEB));
        long jan2025 = 120250001L;
        // This adds a period for 2025 period 1. The records carried into it start their yearly
        // totals at 0 but keep their unchecked amounts.
        execute("insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate)"
                + " values (?, '2025-01', '2025-01', 1, 2025, 1, DATE '2025-01-01', DATE '2025-01-31')", jan2025);
        execute("update t_ict_relcfrecord set fperiodid = ? where fid = 11", jan2025);
        add(CF, OperationType.CFRNEXTPERIOD, 11L);
        assertEquals("0 200", query("select fpyearamount, fnocheckamount" + CF_ROW + jan2025));
        add(ACCT, OperationType.PULLDATA, 1L);
        execute("update t_ict_relacctrecord set fperiodid = ? where fid = 1", jan2025);
        add(ACCT, OperationType.CFRNEXTPERIOD, 1L);
        assertEquals("0 100", query("select fpyeardebitfor, fcurndebitfor" + ACCT_ROW + jan2025));
    }

    /** carrying a record to the next period logs its open balance as unchecked, also on a key with no balance yet */
    @Test
    public void nextPeriodOnNewKey() {
        // No pulled log comes first. The carry alone creates the balance row and puts the record's
        // amount, 200 or 100, into the unchecked column.
        add(CF, OperationType.CFRNEXTPERIOD, 11L);
        assertEquals("200", query("select fnocheckamount" + CF_ROW + JAN));
        add(ACCT, OperationType.CFRNEXTPERIOD, 1L);
        assertEquals("100", query("select fcurndebitfor" + ACCT_ROW + JAN));
    }
}
