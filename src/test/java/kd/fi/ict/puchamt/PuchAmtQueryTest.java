/*
 * Opens the test database from pullcheck.sql and logs pulled account and cash-flow records plus
 * one check bill of each kind through the logs that PuchLogFactory returns. The tests then query
 * the two amount executors and check single amounts. setUp runs before every test, so each query
 * sees the same logged balances. acct and cf build the query parameters, rows indexes the returned
 * DataSet by one column, and amt compares a single amount.
 */
package kd.fi.ict.puchamt;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.TestDb;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.puchamt.acct.AcctPuchAmtQueryExecutorImpl;
import kd.fi.ict.puchamt.acct.AcctPuchAmtQueryParam;
import kd.fi.ict.puchamt.cf.CfPuchAmtQueryExecutorImpl;
import kd.fi.ict.puchamt.cf.CfPuchAmtQueryParam;
import kd.fi.ict.pullcheck.IPuchAmtLog;
import kd.fi.ict.pullcheck.PuchLogFactory;

/** Pulled and checked amounts by account / cash-flow item, rolled up (balances logged from pullcheck.sql). */
public class PuchAmtQueryTest {
    /**
     * Period ids used as query bounds; the tests treat FEB as the period that follows JAN.
     */
    private static final long JAN = 120240001L, FEB = 120240002L;

    @Before
    public void setUp() throws Exception {
        TestDb.open("pullcheck.sql");
        IPuchAmtLog acct = PuchLogFactory.getPuchLog("ict_relacctrecord");
        // The expected amounts below depend on both of these logs: account records 1 to 5 are
        // logged as pulled, and check bill 901 is logged as an auto check.
        acct.setAddLog(load("ict_relacctrecord", 1L, 2L, 3L, 4L, 5L), OperationType.PULLDATA);
        acct.setAddCheckLog(load("ict_check_record", 901L), OperationType.AUTOCHECK);
        IPuchAmtLog cf = PuchLogFactory.getPuchLog("ict_relcfrecord");
        cf.setAddLog(load("ict_relcfrecord", 11L, 12L, 13L), OperationType.PULLDATA);
        cf.setAddCheckLog(load("ict_check_cash_record", 902L), OperationType.AUTOCHECK);
    }

    private static DynamicObject[] load(String entity, Long... ids) {
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * Queries scheme 501 for orgs 1001 and 1002 over the given period range. The selector asks for
     * account.number, and the rows are keyed by the column "number", so tests look up an account
     * by its number.
     */
    private static Map<String, Row> acct(long begin, long end) {
        AcctPuchAmtQueryParam param = new AcctPuchAmtQueryParam();
        param.setReconschemeId(501L);
        param.setOrgIds(new Long[]{1001L, 1002L});
        param.setBookTypeId(1L);
        param.setAccountTableId(1L);
        param.setBeginPeriodId(begin);
        param.setEndPeriodID(end);
        param.setSelector("account,account.number,pbeginfor,pdebitfor,pcreditfor,pendfor,cdebitfor,cendfor");
        return rows(new AcctPuchAmtQueryExecutorImpl().getPuchAmt(param), "number");
    }

    /**
     * Unlike acct, this takes the orgs as a long[] and no scheme. With no filters given, every
     * cash-flow item is returned, as the last part of cfAmountsRollUpToParentItems shows.
     */
    private static Map<String, Row> cf(long[] orgs, long begin, long end, QFilter... filters) {
        CfPuchAmtQueryParam param = new CfPuchAmtQueryParam();
        param.setOrgIds(orgs);
        param.setBookTypeId(1L);
        param.setBeginPeriodId(begin);
        param.setEndPeriodId(end);
        param.setSelector("cfitem,pamount,pyearamount,camount,nocheckamount");
        param.setFilters(filters);
        return rows(new CfPuchAmtQueryExecutorImpl().getCfPuchAmt(param), "cfitem");
    }

    /**
     * If two rows share a key, the later one overwrites the earlier, so the size asserts count
     * distinct keys.
     */
    private static Map<String, Row> rows(DataSet ds, String key) {
        Map<String, Row> rows = new HashMap<>();
        for (Row row : ds) {
            rows.put(row.getString(key), row);
        }
        return rows;
    }

    /**
     * compareTo ignores scale, so "150" matches 150.00. A missing row or a null amount ends in a
     * NullPointerException instead of an assertion message naming the field.
     */
    private static void amt(String expected, Row row, String field) {
        assertEquals(field, 0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)));
    }

    /** each account's pulled and checked amounts, and the parent account holding its children's sums */
    @Test
    public void acctAmountsRollUpTheAccountTree() {
        // Three leaf accounts plus parent 1122 give four rows. The parent's pulled debit of 150 is
        // all from 112201. Its pulled end of 120 is 150 + (-30), the two children summed. 2202 is
        // not under 1122, so its -150 is not in that sum.
        Map<String, Row> rows = acct(JAN, FEB);
        assertEquals(4, rows.size());
        amt("150", rows.get("112201"), "pdebitfor");
        amt("150", rows.get("112201"), "pendfor");
        amt("100", rows.get("112201"), "cdebitfor");
        amt("-30", rows.get("112202"), "pendfor");
        amt("-150", rows.get("2202"), "pendfor");
        amt("-100", rows.get("2202"), "cendfor");
        Row parent = rows.get("1122");
        amt("150", parent, "pdebitfor");
        amt("30", parent, "pcreditfor");
        amt("120", parent, "pendfor");
        amt("100", parent, "cendfor");
    }

    /** the beginning of a later period equals the ending of the period before */
    @Test
    public void beginOfLaterPeriodIsEndOfPrevious() {
        // For every account, January's ending must equal February's beginning. 112201 has a pulled
        // debit of 150 over JAN..FEB and 50 in FEB alone. Its check is in January, so February
        // shows a checked debit of 0 but still carries a checked ending of 100.
        Map<String, Row> jan = acct(JAN, JAN), feb = acct(FEB, FEB);
        for (String number : new String[]{"112201", "112202", "2202", "1122"}) {
            assertEquals(number, 0, jan.get(number).getBigDecimal("pendfor").compareTo(feb.get(number).getBigDecimal("pbeginfor")));
        }
        amt("50", feb.get("112201"), "pdebitfor");
        amt("0", feb.get("112201"), "cdebitfor");
        amt("100", feb.get("112201"), "cendfor");
    }

    /** amounts per cash-flow item; an 'o' child under a 'b' parent changes sign in the parent */
    @Test
    public void cfAmountsRollUpToParentItems() {
        // Parent 300 gets 320 = 400 (item 301) - 80 (item 302), because the child 302 is
        // subtracted. The parent's checked 400 comes from 301 alone, and its unchecked -80 is 0 -
        // 80.
        Map<String, Row> rows = cf(new long[]{1001L, 1002L}, JAN, FEB,
                new QFilter("cfitem.number", "in", new String[]{"01", "0101", "0102"}));
        assertEquals(3, rows.size());
        amt("400", rows.get("301"), "pamount");
        amt("400", rows.get("301"), "camount");
        amt("80", rows.get("302"), "nocheckamount");
        amt("320", rows.get("300"), "pamount");
        amt("320", rows.get("300"), "pyearamount");
        amt("400", rows.get("300"), "camount");
        amt("-80", rows.get("300"), "nocheckamount");
        // For org 1001 in FEB only, item 301 has no pulled amount but a year-to-date amount of
        // 200. The parent is 0 - 80 = -80.
        Map<String, Row> org = cf(new long[]{1001L}, FEB, FEB,
                new QFilter("cfitem.number", "in", new String[]{"01", "0101", "0102"}));
        amt("80", org.get("302"), "pamount");
        amt("0", org.get("301"), "pamount");
        amt("200", org.get("301"), "pyearamount");
        amt("-80", org.get("300"), "pamount");
        // no cash-flow item filter: every item
        Map<String, Row> all = cf(new long[]{1001L, 1002L}, JAN, FEB);
        assertEquals(3, all.size());
        amt("320", all.get("300"), "pamount");
    }

    /** the query parameter is serializable, as it is handed to the query service */
    @Test
    public void acctQueryParamSerializes() throws Exception {
        // Fails only if writeObject throws, for example NotSerializableException. The bytes
        // written are discarded.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new AcctPuchAmtQueryParam());
    }
}
