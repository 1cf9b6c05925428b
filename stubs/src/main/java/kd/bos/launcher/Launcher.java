/*
 * Stand-in for the host platform's start: it plays the host's part and runs one job of the ICT module
 * a run, named first on the command line, through the project's own classes, printing what it returns.
 * The database is the setting kd.db.url (default: a file under target/); tables are created when absent.
 */
package kd.bos.launcher;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.business.autoreconcil.AbstractReconciliation;
import kd.fi.ict.business.autoreconcil.impl.AccountReconciliationImp;
import kd.fi.ict.business.autoreconcil.impl.CashItemReconciliationImp;
import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.business.bean.NoDiffAuditParam;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.business.cancelcheck.service.AbstractCancelCheckService;
import kd.fi.ict.business.cancelcheck.service.AcctCancelCheckService;
import kd.fi.ict.business.cancelcheck.service.CfCancelCheckService;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.business.intertrans.syndata.plugin.InitRelCFRecord;
import kd.fi.ict.business.intertrans.syndata.plugin.PullRelAcctRecord;
import kd.fi.ict.business.intertrans.syndata.plugin.PullRelCFRecord;
import kd.fi.ict.business.nodiffaudit.INoDiffAuditService;
import kd.fi.ict.business.nodiffaudit.NoDiffAuditFactory;
import kd.fi.ict.business.opservice.manualrelverigy.ManualReconciliationCashService;
import kd.fi.ict.business.opservice.manualrelverigy.ToleranceService;
import kd.fi.ict.business.opservice.manualrelverigy.converttomanual.ManualReconciliationConvertToManualReconciliation;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.puchamt.acct.AcctPuchAmtQueryExecutorImpl;
import kd.fi.ict.puchamt.acct.AcctPuchAmtQueryParam;
import kd.fi.ict.puchamt.cf.CfPuchAmtQueryExecutorImpl;
import kd.fi.ict.puchamt.cf.CfPuchAmtQueryParam;
import kd.fi.ict.pullcheck.ICalculatorPuchAmt;
import kd.fi.ict.pullcheck.IPuchAmtLog;
import kd.fi.ict.pullcheck.PuchLogFactory;
import kd.fi.ict.pullcheck.acct.AcctCalculatorCheckAmt;
import kd.fi.ict.pullcheck.acct.AcctCalculatorNoCheckAmt;
import kd.fi.ict.pullcheck.acct.AcctCalculatorPullAmt;
import kd.fi.ict.pullcheck.cf.CfCalculatorCheckAmt;
import kd.fi.ict.pullcheck.cf.CfCalculatorNoCheckAmt;
import kd.fi.ict.pullcheck.cf.CfCalculatorPullAmt;

public class Launcher {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("kd.db.url") == null) {
            System.setProperty("kd.db.url", "jdbc:h2:file:./target/ictdb");
        }
        String[] a = Arrays.copyOf(args, Math.max(args.length, 9));
        switch (a[0] == null ? "" : a[0]) {
            case "load":
                System.out.println(load(a[1]) + " statements run");
                break;
            case "autorecon": {
                AbstractReconciliation recon = "cf".equals(a[1])
                        ? new CashItemReconciliationImp()
                        : new AccountReconciliationImp();
                recon.setDataSynContext(new ProgressContext("autorecon"));
                System.out.println(recon.reconcile(new AutoCondition(Long.valueOf(a[2]),
                        Long.valueOf(a[3]), Long.valueOf(a[4]), Long.valueOf(a[5]), Long.valueOf(a[6]))));
                break;
            }
            case "nodiffaudit": {
                INoDiffAuditService audit = NoDiffAuditFactory
                        .getNoDiffAuditService("cf".equals(a[1]) ? TransactionType.CASH_FLOW.getTransactionType() : a[1]);
                audit.setDataSynContext(new ProgressContext("nodiffaudit"));
                System.out.println(audit.auditProcess(new NoDiffAuditParam(Long.valueOf(a[2]),
                        Long.valueOf(a[3]), Long.valueOf(a[4]), Long.valueOf(a[5]), Long.valueOf(a[6]))));
                break;
            }
            case "manualcash": {
                ManualReconciliationConvertToManualReconciliation pick =
                        new ManualReconciliationConvertToManualReconciliation(
                                "ict_relcfrecord", ids(a[1]), ids(a[2]));
                ManualReconciliationCashService cash =
                        new ManualReconciliationCashService();
                Map<String, Object> result = cash.validate(pick);
                System.out.println("validate: " + result);
                if (Boolean.TRUE.equals(result.get("success"))) {
                    System.out.println("process: " + cash.process(pick.getManualReconciliationInfo()));
                }
                break;
            }
            case "tolerance": {
                boolean cf = "cf".equals(a[1]);
                ManualReconciliationInfo info =
                        new ManualReconciliationConvertToManualReconciliation(
                                cf ? "ict_relcfrecord" : "ict_relacctrecord", ids(a[2]), ids(a[3])).getManualReconciliationInfo();
                ToleranceService tolerance =
                        new ToleranceService();
                boolean beyond = cf ? tolerance.calculateCfProcess(info) : tolerance.calculateProcess(info);
                System.out.println((cf ? "calculateCfProcess" : "calculateProcess") + " = " + beyond
                        + (beyond ? " (difference beyond tolerance)" : " (within tolerance)"));
                break;
            }
            case "cancelcheck": {
                boolean cf = "cf".equals(a[1]);
                String bill = cf ? "ict_check_cash_record" : "ict_check_record";
                DynamicObject[] logs = BusinessDataServiceHelper.load(bill,
                        "id,checktype,period,entryentity", new QFilter("id", "in", ids(a[2])).toArray());
                AbstractCancelCheckService cancel = cf
                        ? new CfCancelCheckService()
                        : new AcctCancelCheckService();
                System.out.println(logs.length + " bills, errors: " + cancel.cancelCheck(bill, logs, ids(a[3])));
                break;
            }
            case "lockkey":
                System.out.println(new OperatorLockKey(
                        BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(a[2]), a[1])).getLockKey());
                break;
            case "pull":
            case "initcf": {
                boolean init = "initcf".equals(a[0]);
                int i = init ? 1 : 2;
                FilterParam fp = new FilterParam(
                        ids(a[i]), ids(a[i + 1]), date(a[i + 2]), init ? null : date(a[i + 3]), false);
                ProgressContext pc = new ProgressContext(a[0]);
                String entity = init || "cf".equals(a[1]) ? "ict_relcfrecord" : "ict_relacctrecord";
                if (init) {
                    new InitRelCFRecord(fp, pc).initRelRecord();
                } else if ("cf".equals(a[1])) {
                    new PullRelCFRecord(fp, pc).pullDataRelRecord();
                } else {
                    new PullRelAcctRecord(fp, pc).pullDataRelRecord();
                }
                print(QueryServiceHelper.queryDataSet("Launcher", entity, "id,org,oporg,voucherentry,period,"
                        + ("ict_relcfrecord".equals(entity) ? "cashflowitem" : "account") + ",amt,dc,baldc,reconscheme,relevancetype,isinitrecord",
                        new QFilter[0], "id"));
                break;
            }
            case "puchlog": {
                boolean cf = "cf".equals(a[1]);
                String entity = cf ? "ict_relcfrecord" : "ict_relacctrecord";
                String loaded = !a[2].endsWith("check") ? entity : cf ? "ict_check_cash_record" : "ict_check_record";
                DynamicObject[] objs = BusinessDataServiceHelper.load(
                        ids(a[4]).toArray(), EntityMetadataCache.getDataEntityType(loaded));
                IPuchAmtLog puchLog = PuchLogFactory.getPuchLog(entity);
                OperationType op = OperationType.valueOf(a[3]);
                if ("add".equals(a[2])) {
                    puchLog.setAddLog(objs, op);
                } else if ("deduct".equals(a[2])) {
                    puchLog.setDeductLog(objs, op);
                } else if ("addcheck".equals(a[2])) {
                    puchLog.setAddCheckLog(objs, op);
                } else {
                    puchLog.setDeductCheckLog(objs, op);
                }
                System.out.println(objs.length + " " + loaded + " logged (" + a[2] + " " + op + "); balances:");
                print(DB.queryDataSet("puchlog", DBRoute.of("fi"), cf
                        ? "SELECT FORGID,FPERIODID,FENDPERIODID,FCFITEMID,FOPORGID,FPAMOUNT,FPYEARAMOUNT,FCAMOUNT,FCYEARAMOUNT,"
                        + "FCURAMOUNT,FCURNAMOUNT,FNOCHECKAMOUNT FROM T_ICT_CFPUCHAMT ORDER BY FORGID,FCFITEMID,FOPORGID,FPERIODID"
                        : "SELECT FORGID,FPERIODID,FENDPERIODID,FACCOUNTID,FOPORGID,FPDEBITFOR,FPCREDITFOR,FPENDFOR,FPENDLOCAL,"
                        + "FCDEBITFOR,FCCREDITFOR,FCENDFOR,FCURNDEBITFOR,FCURNCREDITFOR FROM T_ICT_ACCTPUCHAMT "
                        + "ORDER BY FORGID,FACCOUNTID,FOPORGID,FPERIODID", new Object[0]));
                break;
            }
            case "calc": {
                boolean cf = "cf".equals(a[1]);
                ICalculatorPuchAmt calc;
                if ("pull".equals(a[2])) {
                    calc = cf ? new CfCalculatorPullAmt(OperationType.PULLDATA)
                            : new AcctCalculatorPullAmt(OperationType.PULLDATA);
                } else if ("check".equals(a[2])) {
                    calc = cf ? new CfCalculatorCheckAmt(OperationType.AUTOCHECK)
                            : new AcctCalculatorCheckAmt(OperationType.AUTOCHECK);
                } else {
                    calc = cf ? new CfCalculatorNoCheckAmt(OperationType.CFRNEXTPERIOD)
                            : new AcctCalculatorNoCheckAmt(OperationType.CFRNEXTPERIOD);
                }
                System.out.println(a[5] == null ? "calculate = " + calc.calculate(Long.parseLong(a[3]), Long.parseLong(a[4]))
                        : "reCalculate = " + calc.reCalculate(Long.parseLong(a[3]), Long.parseLong(a[4]), Long.parseLong(a[5])));
                break;
            }
            case "puchamt":
                if ("cf".equals(a[1])) {
                    CfPuchAmtQueryParam cfParam = new CfPuchAmtQueryParam();
                    cfParam.setOrgIds(ids(a[2]).stream().mapToLong(Long::longValue).toArray());
                    cfParam.setBookTypeId(Long.parseLong(a[3]));
                    cfParam.setBeginPeriodId(Long.parseLong(a[4]));
                    cfParam.setEndPeriodId(Long.parseLong(a[5]));
                    cfParam.setSelector(a[6]);
                    print(new CfPuchAmtQueryExecutorImpl().getCfPuchAmt(cfParam));
                } else {
                    AcctPuchAmtQueryParam acctParam = new AcctPuchAmtQueryParam();
                    acctParam.setReconschemeId(Long.valueOf(a[2]));
                    acctParam.setOrgIds(ids(a[3]).toArray(new Long[0]));
                    acctParam.setBookTypeId(Long.valueOf(a[4]));
                    acctParam.setAccountTableId(Long.valueOf(a[5]));
                    acctParam.setBeginPeriodId(Long.valueOf(a[6]));
                    acctParam.setEndPeriodID(Long.valueOf(a[7]));
                    acctParam.setSelector(a[8]);
                    print(new AcctPuchAmtQueryExecutorImpl().getPuchAmt(acctParam));
                }
                break;
            default:
                System.out.println("usage: JOB ARGS... (load, pull, initcf, puchlog, calc, puchamt, autorecon, "
                        + "nodiffaudit, manualcash, tolerance, cancelcheck, lockkey)");
        }
    }

    /** Runs the statements of a SQL file (split on ';' at the end of a line). */
    public static int load(String path) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        int count = 0;
        for (String sql : text.split(";\\s*(\\r?\\n|$)")) {
            if (!sql.trim().isEmpty()) {
                DB.execute(DBRoute.of("fi"), sql, new Object[0]);
                count++;
            }
        }
        return count;
    }

    public static List<Long> ids(String list) {
        List<Long> ids = new ArrayList<>();
        if (list != null) {
            for (String id : list.split(",")) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        return ids;
    }

    public static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    public static void print(DataSet ds) {
        Field[] fields = ds.getRowMeta().getFields();
        StringBuilder line = new StringBuilder();
        for (Field field : fields) {
            line.append(field.getName()).append('\t');
        }
        System.out.println(line);
        for (Row row : ds) {
            line.setLength(0);
            for (Field field : fields) {
                Object value = row.get(field.getName());
                line.append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value).append('\t');
            }
            System.out.println(line);
        }
        ds.close();
    }
}
