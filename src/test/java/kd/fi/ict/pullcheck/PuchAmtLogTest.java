package kd.fi.ict.pullcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.acct.AcctCalculatorCheckAmt;
import kd.fi.ict.pullcheck.acct.AcctCalculatorPullAmt;
import kd.fi.ict.pullcheck.cf.CfCalculatorPullAmt;

/** Jobs 4 and 5: pulled/checked amount logs and the period-versioned balances (data: pullcheck.sql). */
public class PuchAmtLogTest {
    private static final long JAN = 120240001L, FEB = 120240002L;
    private static final String ACCT = "ict_relacctrecord", CF = "ict_relcfrecord";
    private static final String ACCT_ROW = " from t_ict_acctpuchamt where forgid = 1001 and faccountid = 12 and fperiodid = ";
    private static final String CF_ROW = " from t_ict_cfpuchamt where forgid = 1001 and fcfitemid = 301 and fperiodid = ";

    @Before
    public void setUp() throws Exception {
        System.setProperty("kd.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        Launcher.load("src/test/resources/pullcheck.sql");
    }

    static String query(String sql) {
        return DB.query(DBRoute.of("fi"), sql, new Object[0], rs -> rs.next() ? rs.getString(1) : null);
    }

    static void amt(String expected, String sql) {
        assertEquals(sql, 0, new BigDecimal(expected).compareTo(new BigDecimal(query(sql))));
    }

    private static DynamicObject[] load(String entity, Long... ids) {
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
    }

    private static void add(String entity, OperationType op, Long... ids) {
        PuchLogFactory.getPuchLog(entity).setAddLog(load(entity, ids), op);
    }

    /** job 4: pulled records are logged and reach the balances (one row per scheme); deleting them takes the amounts back */
    @Test
    public void logPulledAndDeletedRecords() {
        DB.execute(DBRoute.of("fi"), "insert into t_ict_relacctrecord (fid, forgid, foporgid, fbooktypeid, fperiodid, foriperiodid,"
                + " fschemeid, faccountid, faccounttableid, fcurrencyid, famt, famtloc, fdc) values (6, 1001, 1002, 1, 120240001,"
                + " 120240001, 502, 13, 1, 1, 7, 7, '1')", new Object[0]);
        add(ACCT, OperationType.PULLDATA, 1L, 3L, 4L, 6L);
        assertEquals("4", query("select count(*) from t_ict_acctpuchamt_log where foperation = 'PULLDATA' and fpullamtcaled = '1'"));
        amt("100", "select fpdebitfor" + ACCT_ROW + JAN);
        amt("-30", "select fpendlocal from t_ict_acctpuchamt where faccountid = 13 and fschemeid = 501");
        amt("7", "select fpendlocal from t_ict_acctpuchamt where faccountid = 13 and fschemeid = 502");
        amt("-100", "select fpendfor from t_ict_acctpuchamt where forgid = 1002 and faccountid = 21");
        PuchLogFactory.getPuchLog(ACCT).setDeductLog(load(ACCT, 1L), OperationType.DELETE);
        amt("-100", "select sum(fdebitfor) from t_ict_acctpuchamt_log where frelrecordid = 1 and foperation = 'DELETE'");
        assertEquals("0", query("select count(*)" + ACCT_ROW + JAN));
        assertEquals("3", query("select count(*) from t_ict_acctpuchamt"));
    }

    /** job 5: reCalculate rebuilds a period of the balances from the records; calculate applies pending logs only */
    @Test
    public void recalculatePeriodFromRecords() {
        add(ACCT, OperationType.PULLDATA, 1L, 2L, 3L);
        DB.execute(DBRoute.of("fi"), "delete from t_ict_acctpuchamt", new Object[0]);
        assertEquals(2, new AcctCalculatorPullAmt(OperationType.PULLDATA).reCalculate(1001L, 1L, JAN));
        amt("100", "select fpdebitfor" + ACCT_ROW + JAN);
        amt("100", "select fcurndebitfor" + ACCT_ROW + JAN);
        amt("-30", "select fpendfor from t_ict_acctpuchamt where faccountid = 13");
        assertEquals(1, new AcctCalculatorPullAmt(OperationType.PULLDATA).reCalculate(1001L, 1L, FEB));
        assertEquals(String.valueOf(FEB), query("select fendperiodid" + ACCT_ROW + JAN));
        amt("150", "select fpendfor" + ACCT_ROW + FEB);
        assertEquals(0, new AcctCalculatorPullAmt(OperationType.PULLDATA).calculate(1001L, 1L));
        DB.execute(DBRoute.of("fi"), "update t_ict_acctpuchamt_log set fpullamtcaled = '0' where frelrecordid = 2", new Object[0]);
        assertEquals(1, new AcctCalculatorPullAmt(OperationType.PULLDATA).calculate(1001L, 1L));
        amt("100", "select fpdebitfor" + ACCT_ROW + FEB);
        // the check bill of pullcheck.sql is rebuilt into the check amounts of its period
        assertEquals(1, new AcctCalculatorCheckAmt(OperationType.AUTOCHECK).reCalculate(1001L, 1L, JAN));
        amt("100", "select fcdebitfor" + ACCT_ROW + JAN);
    }

    /** a later period's log splits the open row; an all-zero row is removed and its predecessor extended */
    @Test
    public void laterPeriodSplitsAndZeroRowIsRemoved() {
        add(ACCT, OperationType.PULLDATA, 1L);
        assertEquals(String.valueOf(kd.fi.ict.util.PeriodUtil.MAX_PERIOD), query("select fendperiodid" + ACCT_ROW + JAN));
        add(ACCT, OperationType.PULLDATA, 2L);
        assertEquals(String.valueOf(FEB), query("select fendperiodid" + ACCT_ROW + JAN));
        amt("100", "select fpbeginfor" + ACCT_ROW + FEB);
        amt("150", "select fpendfor" + ACCT_ROW + FEB);
        amt("150", "select fpyeardebitfor" + ACCT_ROW + FEB);
        PuchLogFactory.getPuchLog(ACCT).setDeductLog(load(ACCT, 2L), OperationType.DELETE);
        assertNull(query("select fid" + ACCT_ROW + FEB));
        assertEquals(String.valueOf(kd.fi.ict.util.PeriodUtil.MAX_PERIOD), query("select fendperiodid" + ACCT_ROW + JAN));
        // cash flow alike
        add(CF, OperationType.PULLDATA, 11L);
        PuchLogFactory.getPuchLog(CF).setAddLog(new DynamicObject[]{cfFebRecord()}, OperationType.PULLDATA);
        assertEquals(String.valueOf(FEB), query("select fendperiodid" + CF_ROW + JAN));
        amt("240", "select fpyearamount" + CF_ROW + FEB);
        PuchLogFactory.getPuchLog(CF).setDeductLog(new DynamicObject[]{cfFebRecord()}, OperationType.DELETE);
        assertNull(query("select fid" + CF_ROW + FEB));
    }

    private static DynamicObject cfFebRecord() {
        DB.execute(DBRoute.of("fi"), "merge into t_ict_relcfrecord (fid, forgid, foporgid, fbooktypeid, fperiodid, foriperiodid, fschemeid,"
                + " fcashflowitemid, fcurrencyid, famt, famtbal, fdc) key (fid) values (14, 1001, 1002, 1, 120240002, 120240002, 601, 301, 1, 40, 40, '1')",
                new Object[0]);
        return load(CF, 14L)[0];
    }

    /** check logs move the checked amounts into the check period and later rows, and cancelling takes them back */
    @Test
    public void checkLogsMoveCheckedAmounts() {
        add(ACCT, OperationType.PULLDATA, 1L, 2L, 4L);
        PuchLogFactory.getPuchLog(ACCT).setAddCheckLog(load("ict_check_record", 901L), OperationType.AUTOCHECK);
        amt("100", "select fcdebitfor" + ACCT_ROW + JAN);
        amt("0", "select fcurndebitfor" + ACCT_ROW + JAN);
        amt("100", "select fcendfor" + ACCT_ROW + FEB);
        amt("100", "select fccreditfor from t_ict_acctpuchamt where forgid = 1002 and fperiodid = " + JAN);
        PuchLogFactory.getPuchLog(ACCT).setDeductCheckLog(load("ict_check_record", 901L), OperationType.CANCELCHECK);
        amt("0", "select fcdebitfor" + ACCT_ROW + JAN);
        amt("0", "select fcendfor" + ACCT_ROW + FEB);
        amt("100", "select fcurndebitfor" + ACCT_ROW + JAN);
        // cash flow alike
        add(CF, OperationType.PULLDATA, 11L, 13L);
        PuchLogFactory.getPuchLog(CF).setAddCheckLog(load("ict_check_cash_record", 902L), OperationType.AUTOCHECK);
        amt("200", "select fcamount" + CF_ROW + JAN);
        amt("0", "select fnocheckamount" + CF_ROW + JAN);
        amt("200", "select fcamount from t_ict_cfpuchamt where forgid = 1002");
        PuchLogFactory.getPuchLog(CF).setDeductCheckLog(load("ict_check_cash_record", 902L), OperationType.CANCELCHECK);
        amt("0", "select fcamount" + CF_ROW + JAN);
        amt("200", "select fnocheckamount" + CF_ROW + JAN);
        assertEquals(1, new CfCalculatorPullAmt(OperationType.PULLDATA).reCalculate(1001L, 1L, JAN));
        amt("200", "select fpamount" + CF_ROW + JAN);
    }

    /** carrying a record to the next period logs its open balance as unchecked, also on a key with no balance yet */
    @Test
    public void nextPeriodOnNewKey() {
        add(CF, OperationType.CFRNEXTPERIOD, 11L);
        amt("200", "select fnocheckamount" + CF_ROW + JAN);
        add(ACCT, OperationType.CFRNEXTPERIOD, 1L);
        amt("100", "select fcurndebitfor" + ACCT_ROW + JAN);
    }
}
