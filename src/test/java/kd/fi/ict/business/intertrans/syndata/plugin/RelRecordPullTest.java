package kd.fi.ict.business.intertrans.syndata.plugin;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.FilterParam;

/**
 * Jobs 1-3: pulling account and cash-flow records from GL vouchers, importing cash-flow opening balances.
 * Data: src/test/resources/intertrans.sql (orgs 101 and 102 trading with each other, February 2024).
 */
public class RelRecordPullTest {

    private static final List<Long> ORGS = Arrays.asList(101L, 102L);
    private static final List<Long> BOOKS = Arrays.asList(1L);

    @Before
    public void setUp() throws Exception {
        System.setProperty("kd.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        Launcher.load("src/test/resources/intertrans.sql");
    }

    private static FilterParam param(String begin, String end) throws Exception {
        return new FilterParam(ORGS, BOOKS, Launcher.date(begin), end == null ? null : Launcher.date(end), false);
    }

    private static List<String> rows(String sql) {
        return DB.query(DBRoute.of("fi"), sql, new Object[0], rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? " " : "").append(rs.getObject(i) instanceof java.math.BigDecimal
                            ? rs.getBigDecimal(i).stripTrailingZeros().toPlainString() : rs.getString(i));
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }

    private static final String ACCT_ROWS = "SELECT fvoucherentry, forgid, foporgid, faccountid, famt, famtloc, fdc, fbaldc, fschemeid,"
            + " frelevancetype, fperiodid, foriperiodid FROM t_ict_relacctrecord ORDER BY fvoucherentry";

    @Test
    public void pullAcctCreatesOneRecordPerIntercompanyEntryOnce() throws Exception {
        new PullRelAcctRecord(param("2024-02-01", "2024-03-01"), new ProgressContext("t")).pullDataRelRecord();
        List<String> expected = Arrays.asList(
                "10011 101 102 12 1000 1000 1 1 901 2 120240002 120240002",
                "10022 101 102 12 1000 1000 -1 -1 901 2 120240002 120240002",
                "10031 101 102 41 500 500 1 1 901 2 120240002 120240002",
                "10071 102 101 21 1000 1000 -1 -1 901 2 120240002 120240002",
                "10081 102 101 21 1000 1000 1 1 901 2 120240002 120240002");
        assertEquals(expected, rows(ACCT_ROWS));
        assertEquals(Arrays.asList("f0003=9"), rows("SELECT fcommonassgrp FROM t_ict_relacctrecord WHERE fvoucherentry = 10011"));
        // pulled amounts reach the balance table: debit 1000, credit 1000 on A's receivable with B
        assertEquals(Arrays.asList("101 12 1000 0", "101 12 0 1000", "101 41 500 0", "102 21 1000 1000"),
                rows("SELECT forgid, faccountid, fpdebitlocal, fpcreditlocal FROM t_ict_acctpuchamt ORDER BY forgid, faccountid, fpdebitlocal DESC"));
        assertEquals(Arrays.asList("101 1", "102 1"), rows("SELECT forgid, ftype FROM t_ict_pulldatalog ORDER BY forgid"));

        // a second pull of the same vouchers adds nothing, even when a voucher was touched since
        DB.execute(DBRoute.of("fi"), "UPDATE t_gl_voucher SET fmodifytime = DATEADD(DAY, 1, CURRENT_TIMESTAMP) WHERE fid = 1001", new Object[0]);
        new PullRelAcctRecord(param("2024-02-01", "2024-03-01"), new ProgressContext("t")).pullDataRelRecord();
        assertEquals(expected, rows(ACCT_ROWS));
        assertEquals(Arrays.asList("A-001 2"), rows("SELECT fvchnumber, fstatus FROM t_ict_pullacctdetaillog WHERE fvchnumber <> ''"));
    }

    @Test
    public void pullCfTakesTheCashFlowItemAndAmount() throws Exception {
        new PullRelCFRecord(param("2024-02-01", "2024-03-01"), new ProgressContext("t")).pullDataRelRecord();
        assertEquals(Arrays.asList("10021 101 102 51 1000 1000 i 1 902 4 1 1", "10082 102 101 52 1000 1000 o -1 902 4 1 1"),
                rows("SELECT fvoucherentry, forgid, foporgid, fcashflowitemid, famt, fconvertamt, fdc, fbaldc, fschemeid,"
                        + " frelevancetype, faccounttableid, fconcurrencyid FROM t_ict_relcfrecord ORDER BY fvoucherentry"));
        assertEquals(Arrays.asList("101 51 1000", "102 52 1000"),
                rows("SELECT forgid, fcfitemid, fpamount FROM t_ict_cfpuchamt ORDER BY forgid"));
    }

    @Test
    public void initCfImportsOpeningBalancesOnce() throws Exception {
        String sql = "SELECT forgid, foporgid, fcashflowitemid, famt, fdc, fperiodid, fbookeddate, fisinitrecord FROM t_ict_relcfrecord ORDER BY forgid";
        List<String> expected = Arrays.asList("101 102 51 500 i 120240001 2024-01-01 1", "102 101 52 300 o 120240001 2024-01-01 1");
        new InitRelCFRecord(param("2024-01-01", null), new ProgressContext("t")).initRelRecord();
        assertEquals(expected, rows(sql));
        new InitRelCFRecord(param("2024-01-01", null), new ProgressContext("t")).initRelRecord();
        assertEquals(expected, rows(sql));
    }

    @Test(expected = KDBizException.class)
    public void initCfOnADateWithoutPeriodFails() throws Exception {
        new InitRelCFRecord(param("2023-06-01", null), new ProgressContext("t")).initRelRecord();
    }

    @Test
    public void pullSkipsVouchersBeforeTheInitDate() throws Exception {
        new InitRelCFRecord(param("2024-01-01", null), new ProgressContext("t")).initRelRecord();
        new PullRelCFRecord(param("2023-12-01", "2024-03-01"), new ProgressContext("t")).pullDataRelRecord();
        assertEquals(Arrays.asList("1"), rows("SELECT DISTINCT fisinitrecord FROM t_ict_relcfrecord"));
    }
}
