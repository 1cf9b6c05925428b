/*
 * Stand-in for the host platform's start: it plays the host's part and runs one job of the ICT module
 * a run, named first on the command line, through the project's own classes, printing what it returns.
 * The database is the setting kd.db.url (default: a file under target/); tables are created when absent.
 */
package kd.bos.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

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
                kd.fi.ict.business.autoreconcil.AbstractReconciliation recon = "cf".equals(a[1])
                        ? new kd.fi.ict.business.autoreconcil.impl.CashItemReconciliationImp()
                        : new kd.fi.ict.business.autoreconcil.impl.AccountReconciliationImp();
                recon.setDataSynContext(new kd.fi.ict.business.handle.ProgressContext("autorecon"));
                System.out.println(recon.reconcile(new kd.fi.ict.business.bean.AutoCondition(Long.valueOf(a[2]),
                        Long.valueOf(a[3]), Long.valueOf(a[4]), Long.valueOf(a[5]), Long.valueOf(a[6]))));
                break;
            }
            case "nodiffaudit": {
                kd.fi.ict.business.nodiffaudit.INoDiffAuditService audit = kd.fi.ict.business.nodiffaudit.NoDiffAuditFactory
                        .getNoDiffAuditService("cf".equals(a[1]) ? kd.fi.ict.enums.TransactionType.CASH_FLOW.getTransactionType() : a[1]);
                audit.setDataSynContext(new kd.fi.ict.business.handle.ProgressContext("nodiffaudit"));
                System.out.println(audit.auditProcess(new kd.fi.ict.business.bean.NoDiffAuditParam(Long.valueOf(a[2]),
                        Long.valueOf(a[3]), Long.valueOf(a[4]), Long.valueOf(a[5]), Long.valueOf(a[6]))));
                break;
            }
            case "manualcash": {
                kd.fi.ict.business.opservice.manualrelverigy.converttomanual.ManualReconciliationConvertToManualReconciliation pick =
                        new kd.fi.ict.business.opservice.manualrelverigy.converttomanual.ManualReconciliationConvertToManualReconciliation(
                                "ict_relcfrecord", ids(a[1]), ids(a[2]));
                kd.fi.ict.business.opservice.manualrelverigy.ManualReconciliationCashService cash =
                        new kd.fi.ict.business.opservice.manualrelverigy.ManualReconciliationCashService();
                java.util.Map<String, Object> result = cash.validate(pick);
                System.out.println("validate: " + result);
                if (Boolean.TRUE.equals(result.get("success"))) {
                    System.out.println("process: " + cash.process(pick.getManualReconciliationInfo()));
                }
                break;
            }
            case "tolerance": {
                boolean cf = "cf".equals(a[1]);
                kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo info =
                        new kd.fi.ict.business.opservice.manualrelverigy.converttomanual.ManualReconciliationConvertToManualReconciliation(
                                cf ? "ict_relcfrecord" : "ict_relacctrecord", ids(a[2]), ids(a[3])).getManualReconciliationInfo();
                kd.fi.ict.business.opservice.manualrelverigy.ToleranceService tolerance =
                        new kd.fi.ict.business.opservice.manualrelverigy.ToleranceService();
                boolean beyond = cf ? tolerance.calculateCfProcess(info) : tolerance.calculateProcess(info);
                System.out.println((cf ? "calculateCfProcess" : "calculateProcess") + " = " + beyond
                        + (beyond ? " (difference beyond tolerance)" : " (within tolerance)"));
                break;
            }
            case "cancelcheck": {
                boolean cf = "cf".equals(a[1]);
                String bill = cf ? "ict_check_cash_record" : "ict_check_record";
                kd.bos.dataentity.entity.DynamicObject[] logs = kd.bos.servicehelper.BusinessDataServiceHelper.load(bill,
                        "id,checktype,period,entryentity", new kd.bos.orm.query.QFilter("id", "in", ids(a[2])).toArray());
                kd.fi.ict.business.cancelcheck.service.AbstractCancelCheckService cancel = cf
                        ? new kd.fi.ict.business.cancelcheck.service.CfCancelCheckService()
                        : new kd.fi.ict.business.cancelcheck.service.AcctCancelCheckService();
                System.out.println(logs.length + " bills, errors: " + cancel.cancelCheck(bill, logs, ids(a[3])));
                break;
            }
            case "lockkey":
                System.out.println(new kd.fi.ict.business.cancelcheck.bean.OperatorLockKey(
                        kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(a[2]), a[1])).getLockKey());
                break;
            case "pull":
            case "initcf": {
                boolean init = "initcf".equals(a[0]);
                int i = init ? 1 : 2;
                kd.fi.ict.business.intertrans.syndata.FilterParam fp = new kd.fi.ict.business.intertrans.syndata.FilterParam(
                        ids(a[i]), ids(a[i + 1]), date(a[i + 2]), init ? null : date(a[i + 3]), false);
                kd.fi.ict.business.handle.ProgressContext pc = new kd.fi.ict.business.handle.ProgressContext(a[0]);
                String entity = init || "cf".equals(a[1]) ? "ict_relcfrecord" : "ict_relacctrecord";
                if (init) {
                    new kd.fi.ict.business.intertrans.syndata.plugin.InitRelCFRecord(fp, pc).initRelRecord();
                } else if ("cf".equals(a[1])) {
                    new kd.fi.ict.business.intertrans.syndata.plugin.PullRelCFRecord(fp, pc).pullDataRelRecord();
                } else {
                    new kd.fi.ict.business.intertrans.syndata.plugin.PullRelAcctRecord(fp, pc).pullDataRelRecord();
                }
                print(kd.bos.servicehelper.QueryServiceHelper.queryDataSet("Launcher", entity, "id,org,oporg,voucherentry,period,"
                        + ("ict_relcfrecord".equals(entity) ? "cashflowitem" : "account") + ",amt,dc,baldc,reconscheme,relevancetype,isinitrecord",
                        new kd.bos.orm.query.QFilter[0], "id"));
                break;
            }
            case "puchlog": {
                boolean cf = "cf".equals(a[1]);
                String entity = cf ? "ict_relcfrecord" : "ict_relacctrecord";
                String loaded = !a[2].endsWith("check") ? entity : cf ? "ict_check_cash_record" : "ict_check_record";
                kd.bos.dataentity.entity.DynamicObject[] objs = kd.bos.servicehelper.BusinessDataServiceHelper.load(
                        ids(a[4]).toArray(), kd.bos.entity.EntityMetadataCache.getDataEntityType(loaded));
                kd.fi.ict.pullcheck.IPuchAmtLog puchLog = kd.fi.ict.pullcheck.PuchLogFactory.getPuchLog(entity);
                kd.fi.ict.enums.OperationType op = kd.fi.ict.enums.OperationType.valueOf(a[3]);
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
                kd.fi.ict.pullcheck.ICalculatorPuchAmt calc;
                if ("pull".equals(a[2])) {
                    calc = cf ? new kd.fi.ict.pullcheck.cf.CfCalculatorPullAmt(kd.fi.ict.enums.OperationType.PULLDATA)
                            : new kd.fi.ict.pullcheck.acct.AcctCalculatorPullAmt(kd.fi.ict.enums.OperationType.PULLDATA);
                } else if ("check".equals(a[2])) {
                    calc = cf ? new kd.fi.ict.pullcheck.cf.CfCalculatorCheckAmt(kd.fi.ict.enums.OperationType.AUTOCHECK)
                            : new kd.fi.ict.pullcheck.acct.AcctCalculatorCheckAmt(kd.fi.ict.enums.OperationType.AUTOCHECK);
                } else {
                    calc = cf ? new kd.fi.ict.pullcheck.cf.CfCalculatorNoCheckAmt(kd.fi.ict.enums.OperationType.CFRNEXTPERIOD)
                            : new kd.fi.ict.pullcheck.acct.AcctCalculatorNoCheckAmt(kd.fi.ict.enums.OperationType.CFRNEXTPERIOD);
                }
                System.out.println(a[5] == null ? "calculate = " + calc.calculate(Long.parseLong(a[3]), Long.parseLong(a[4]))
                        : "reCalculate = " + calc.reCalculate(Long.parseLong(a[3]), Long.parseLong(a[4]), Long.parseLong(a[5])));
                break;
            }
            case "puchamt":
                if ("cf".equals(a[1])) {
                    kd.fi.ict.puchamt.cf.CfPuchAmtQueryParam cfParam = new kd.fi.ict.puchamt.cf.CfPuchAmtQueryParam();
                    cfParam.setOrgIds(ids(a[2]).stream().mapToLong(Long::longValue).toArray());
                    cfParam.setBookTypeId(Long.parseLong(a[3]));
                    cfParam.setBeginPeriodId(Long.parseLong(a[4]));
                    cfParam.setEndPeriodId(Long.parseLong(a[5]));
                    cfParam.setSelector(a[6]);
                    // every cash-flow item: the executor rolls amounts up only over the items a cfitem filter names
                    cfParam.setFilters(new kd.bos.orm.query.QFilter("cfitem.id", ">", 0L).toArray());
                    print(new kd.fi.ict.puchamt.cf.CfPuchAmtQueryExecutorImpl().getCfPuchAmt(cfParam));
                } else {
                    kd.fi.ict.puchamt.acct.AcctPuchAmtQueryParam acctParam = new kd.fi.ict.puchamt.acct.AcctPuchAmtQueryParam();
                    acctParam.setReconschemeId(Long.valueOf(a[2]));
                    acctParam.setOrgIds(ids(a[3]).toArray(new Long[0]));
                    acctParam.setBookTypeId(Long.valueOf(a[4]));
                    acctParam.setAccountTableId(Long.valueOf(a[5]));
                    acctParam.setBeginPeriodId(Long.valueOf(a[6]));
                    acctParam.setEndPeriodID(Long.valueOf(a[7]));
                    acctParam.setSelector(a[8]);
                    print(new kd.fi.ict.puchamt.acct.AcctPuchAmtQueryExecutorImpl().getPuchAmt(acctParam));
                }
                break;
            // more jobs above
            default:
                System.out.println("usage: see shared/JOBS.md (load, pull, initcf, puchlog, calc, puchamt, autorecon, "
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
                line.append(row.get(field.getName())).append('\t');
            }
            System.out.println(line);
        }
        ds.close();
    }
}
