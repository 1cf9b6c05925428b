/*
 * Runs an automatic cross reconciliation between an organization and its counterparty when their
 * open relation records net to zero. auditProcess loads the scheme and calls audit, which reads
 * the open records in both directions and rejects the run if either side is empty or the totals do
 * not cancel. Otherwise it writes one cross-record header, one entry per record and check logs,
 * and updates the records' status. Reads use the fi route and writes the gl route. Subclasses
 * supply table names, SQL and row mapping.
 */
package kd.fi.ict.business.nodiffaudit;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.business.bean.NoDiffAuditParam;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.cancelcheck.bean.AuditRecordRow;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.handle.ProgressResult;
import kd.fi.ict.business.nodiffaudit.impl.NoDiffAuditAcctService;
import kd.fi.ict.business.nodiffaudit.impl.NoDiffAuditCfService;
import kd.fi.ict.common.GenBillNoHelper;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.enums.RecordBillStatus;
import kd.fi.ict.pullcheck.BookKey;
import kd.fi.ict.pullcheck.IPuchAmtLog;
import kd.fi.ict.pullcheck.PuchLogFactory;
import kd.fi.ict.util.ICTResManagerUtils;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractNoDiffAuditService implements INoDiffAuditService {

  /**
   * Set by auditProcess and read by nearly every helper, so helpers only work once auditProcess
   * has started.
   */
  NoDiffAuditParam auditParam;
  /**
   * Ids of every entry row generated in a run. The batched path uses them to attach entries to the
   * header, to read entries back for check logs and to delete them on failure. Nothing here clears
   * this list, checkLogIds or bookSet, so one instance suits a single audit.
   */
  private List<Object> crossRecordEntryIds = new ArrayList<Object>(10);
  private List<Object> checkLogIds = new ArrayList<Object>(10);
  /**
   * Organization and book-type pairs touched by the saved entries; handed to updateAmt in the
   * batched path.
   */
  private Set<BookKey> bookSet = Sets.newHashSetWithExpectedSize(10);
  private DynamicObject scheme;

  /**
   * Threshold above which audit takes the batched path, and the slice size of each entry-insert
   * transaction there.
   */
  private static final int BATCH_SIZE = 10000;

  private static final Log logger = LogFactory.getLog(AbstractNoDiffAuditService.class);

  /**
   * Must be set through setDataSynContext before auditProcess, because audit writes its progress
   * tip into it.
   */
  protected ProgressContext pgsCtx;

  @Override
  public void setDataSynContext(ProgressContext progressContext) {
    this.pgsCtx = progressContext;
  }

  @Override
  public ProgressResult auditProcess(NoDiffAuditParam auditParam) {
    // Loaded first because the scheme name appears in every result message.
    scheme = BusinessDataServiceHelper.loadSingleFromCache(auditParam.getSchemeId(), "ict_verifyscheme");
    this.auditParam = auditParam;
    return audit();
  }

  private ProgressResult audit() {

    String ownOrgName = getOrgName(auditParam.getOrgId());
    String opOrgName = getOrgName(auditParam.getOpOrgId());
    String tipMsg = String.format(ICTResManagerUtils.getPgsAutoReconFinished(), scheme.getString("name"), ownOrgName,
        opOrgName);
    pgsCtx.setAllProgressTip(pgsCtx.getTaskId(), tipMsg);
    // 组织及对方
    SqlBuilder orgRelRecordsSql = getOrgRelRecordsSql();
    Pair<List<Object>, BigDecimal> relRecordResult = getRelRecordAmt(orgRelRecordsSql);
    // 对方及组织
    SqlBuilder opOrgRelRecordsSql = getOpOrgRelRecordsSql();
    Pair<List<Object>, BigDecimal> opRelRecordResult = getRelRecordAmt(opOrgRelRecordsSql);
    List<Object> relRecordIds = relRecordResult.getLeft();
    List<Object> opRelRecordIds = opRelRecordResult.getLeft();
    // Both directions must have open records; one-sided data is reported as no data rather than
    // audited.
    if (relRecordIds.isEmpty() || opRelRecordIds.isEmpty()) {
      return new ProgressResult(false,
          String.format(ICTResManagerUtils.getPgsNoDiffAuditNotData(), scheme.getString("name"), ownOrgName,
              opOrgName));
    }
    // 双方金额相加不为0
    if (BigDecimal.ZERO.compareTo(relRecordResult.getRight().add(opRelRecordResult.getRight())) != 0) {
      return new ProgressResult(false,
          String.format(ICTResManagerUtils.getPgsNoDiffAuditAmtNE(), scheme.getString("name"),
              ownOrgName, opOrgName));

    }
    // Own-side ids come first and opposite-side ids follow, which also fixes the order of entry
    // sequence numbers.
    relRecordIds.addAll(opRelRecordIds);
    try {
      // For example, 6000 own ids plus 5000 opposite ids give 11000 and take the batched path;
      // 10000 or fewer are handled in one transaction.
      if (relRecordIds.size() > BATCH_SIZE) {
        batchProcess(relRecordIds);
      } else {
        saveCrossRecord(relRecordIds, false);
      }
    } catch (Exception e) {
      // Any failure, including one rethrown by batchProcess after cleanup, is logged and returned
      // as a failed result rather than propagated.
      logger.error(e);
      return new ProgressResult(false,
          String.format(ICTResManagerUtils.getPgsNoDiffAuditError(), scheme.getString("name"), ownOrgName, opOrgName,
              e.getMessage()));
    }

    return new ProgressResult(true,
        String.format(ICTResManagerUtils.getPgsNoDiffAuditFinished(), scheme.getString("name"), ownOrgName, opOrgName));


  }

  /**
   * Order matters: entries must exist before check logs can be built from them, and
   * saveCrossRecord needs both id lists to link them. On any failure the already committed entries
   * and logs are deleted before the exception is rethrown.
   */
  private void batchProcess(List<Object> relRecordIds) {
    try {
      batchsaveCREntry(relRecordIds);
      batchAddCheckLog();
      saveCrossRecord(relRecordIds, true);

    } catch (Exception e) {
      rollBackDelTempData();
      throw e;
    }

  }

  private void batchsaveCREntry(List<Object> relRecordIds) {
    //分批处理 小事务
    List<List<Object>> partList = Lists.partition(relRecordIds, BATCH_SIZE);
    int seq = 0;
    for (List<Object> part : partList) {
      try(TXHandle tx = TX.requiresNew("noDiffAuditService")) {
        try {
          // On failure only this slice rolls back; earlier slices stay committed until
          // rollBackDelTempData removes them.
          seq = saveCrossRecordEntry(part, 0L, seq);
        } catch (Exception e) {
          tx.markRollback();
          logger.error(e);
          throw e;
        }
      }
    }
  }

  /**
   * Builds check logs for all entries saved on the batched path. It reads them back in slices of
   * 999 ids and commits each slice's logs in a new transaction.
   */
  private void batchAddCheckLog(){
    if (crossRecordEntryIds.isEmpty()){
      return;
    }

    // The account service gets the account form key; any other subclass gets the cash-flow key.
    String formKey = this instanceof NoDiffAuditAcctService ?"ict_relacctrecord" : "ict_relcfrecord";
    IPuchAmtLog checkBalLog = PuchLogFactory.getPuchLog(formKey);
    List<List<Object>> partList = Lists.partition(crossRecordEntryIds, 999);
    for (List<Object> part : partList) {
      SqlBuilder crossRecordEntrySql = getCrossRecordEntrySql(part);
      DB.query(DBRoute.of("fi"), crossRecordEntrySql, rh -> {
        List<AuditRecordRow> auditInfos = new ArrayList<AuditRecordRow>(10);
        while (rh.next()) {
          AuditRecordRow auditInfo = getAuditInfo(rh, auditParam.getPeriodId());
          auditInfos.add(auditInfo);
        }
        try (TXHandle tx = TX.requiresNew("noDiffAuditService")) {
          try {
            // The returned log ids are kept so saveCrossRecord can reset their flags and rollback
            // can delete them.
            List<Object> logIds = checkBalLog.setAddDisableCheckLog(auditInfos, OperationType.AUTOCHECK);
            checkLogIds.addAll(logIds);
          } catch (Exception e) {
            tx.markRollback();
            logger.error(e);
            throw e;
          }
        }
        return null;
      });
    }


  }

  /**
   * 保存交叉对账单
   *
   * @param relRecordIds 关联记录
   */
  private Object saveCrossRecord(List<Object> relRecordIds, boolean isbatch) {
    //保存单据头和单据体 事务1
    Object crossRId = null;
    // Header insert, entry handling and record-status update share one new transaction, so a
    // failure undoes all of them together. The generated header id is returned.
    try (TXHandle tx = TX.requiresNew("noDiffAuditService")) {
      try {
        //保存单据头
        Object[] newCRecordParam = getNewCRecordParam();
        crossRId = newCRecordParam[0];
        DB.execute(DBRoute.of("gl"), insertCrossRecord(), newCRecordParam);
        String formKey = this instanceof NoDiffAuditAcctService ?"ict_relacctrecord" : "ict_relcfrecord";
        IPuchAmtLog checkBalLog = PuchLogFactory.getPuchLog(formKey);

        // Small run: entries are inserted here under the real header id with sequences from 0, and
        // check logs are added from a header object that carries only its id.
        if (!isbatch) {
          //保存单据体&更新已勾对
          saveCrossRecordEntry(relRecordIds, crossRId,0);
          DynamicObject crossRecord =
                  BusinessDataServiceHelper.newDynamicObject(this.getCrossRecordEntity());
          crossRecord.set("id", newCRecordParam[0]);
          checkBalLog.setAddCheckLog(new DynamicObject[]{crossRecord}, OperationType.AUTOCHECK);
        } else {
          // 关联已保存的单据体&更新勾对日志
          updateCrossREntry(crossRId);
          updateCheckLog();
          checkBalLog.updateAmt(bookSet, OperationType.AUTOCHECK);
        }

        //更新关联记录状态

        List<List<Object>> partList = Lists.partition(relRecordIds, 999);
        for (List<Object> part : partList) {
          DB.execute(DBRoute.of("gl"), updateRecordSql(part));
        }
      } catch (Exception e) {
        tx.markRollback();
        throw e;
      }
      return crossRId;
    }

  }

  /**
   * 保存交叉对账单分录，返回下一个序号
   *
   * @param relRecordIds
   * @param crossRId
   */
  private int saveCrossRecordEntry(List<Object> relRecordIds, final Object crossRId, final int seqIdx) {
    // Reads the full records for the given ids and inserts entries in batches of 1000, returning
    // the sequence after the last row. For example, seqIdx 0 with 2500 rows inserts batches of
    // 1000, 1000 and 500 and returns 2500.
    SqlBuilder relRecordsSql = getRelRecordsSql(relRecordIds);
    return DB.query(DBRoute.of("fi"), relRecordsSql, rh -> {
      List<Object[]> insertCREntryParams = new ArrayList<>(1000);
      int seq = seqIdx;
      while (rh.next()) {
        RelRecord relRecord = getRelRecord(rh);
        // Each record's book is remembered for the later amount update.
        bookSet.add(new BookKey(relRecord.getOrg(), relRecord.getBooktype()));
        insertCREntryParams.add(getNewCRecordEntryParam(relRecord, seq, crossRId));
        if (insertCREntryParams.size() >= 1000) {
          DB.executeBatch(DBRoute.of("gl"), insertCrossRecordEntry(), insertCREntryParams);
          insertCREntryParams.clear();
        }
        ++seq;
      }
      if (!insertCREntryParams.isEmpty()) {
        DB.executeBatch(DBRoute.of("gl"), insertCrossRecordEntry(), insertCREntryParams);
      }
      return seq;
    });
  }

  /**
   * Moves entries saved under header 0 onto the new header, 1000 ids per statement.
   */
  private void updateCrossREntry(Object crossRId) {
    if (!crossRecordEntryIds.isEmpty()) {
      List<List<Object>> partList = Lists.partition(crossRecordEntryIds, 1000);
      for (List<Object> part : partList) {
        DB.execute(DBRoute.of("gl"), getUpDateCrossREntrySql(crossRId, part));
      }

    }
  }

  /**
   * Runs inside saveCrossRecord's transaction, so the flag reset commits or rolls back together
   * with the header.
   */
  private void updateCheckLog() {
    if (!checkLogIds.isEmpty()) {
      List<List<Object>> partList = Lists.partition(checkLogIds, 1000);
      for (List<Object> part : partList) {
        DB.execute(DBRoute.of("gl"), getUpDateCheckLogSql(part));
      }

    }
  }

  private SqlBuilder getUpDateCrossREntrySql(Object crossRId, List<Object> crossREntryIds) {
    SqlBuilder sql = new SqlBuilder();
    sql.append("update ").append(getCrossRecordEntryTab());
    sql.append(" set fid = ? ", crossRId);
    sql.appendIn(" where fentryid ", crossREntryIds);
    return sql;
  }

  private SqlBuilder getUpDateCheckLogSql(List<Object> checkLogIds) {
    SqlBuilder sql = new SqlBuilder();
    sql.append("update ").append(getCheckLogTab());
    sql.append(" set FPULLAMTCALED = '0',FCHECKAMTCALED = '0' ");
    sql.appendIn(" where fid ", checkLogIds);
    return sql;
  }


  /**
   * Cleanup for the batched path: deletes the entries and check logs committed by earlier
   * transactions, in a separate new transaction.
   */
  private void rollBackDelTempData() {
    try (TXHandle tx = TX.requiresNew("rollBackDelTempData")) {

      try {

        if (!crossRecordEntryIds.isEmpty()) {
          List<List<Object>> partList = Lists.partition(crossRecordEntryIds, 999);

          for (List<Object> part : partList) {
            DB.execute(DBRoute.of("gl"), getDelCrossREntrySql(part));
          }

        }
        if (!checkLogIds.isEmpty()) {
          List<List<Object>> partList = Lists.partition(checkLogIds, 999);

          for (List<Object> part : partList) {
            DB.execute(DBRoute.of("gl"), getDelCheckLogSql(part));
          }
        }
      } catch (Exception e) {
        // Errors here are only logged, so the original failure is the one batchProcess rethrows.
        logger.error(e);
      }


    }
  }

  private SqlBuilder getDelCrossREntrySql(List<Object> crossREntryIds) {
    SqlBuilder builder = new SqlBuilder();
    builder.append("delete from ").append(getCrossRecordEntryTab());
    builder.appendIn(" where fentryid ", crossREntryIds);
    return builder;

  }

  private SqlBuilder getDelCheckLogSql(List<Object> checkLogIds) {
    SqlBuilder builder = new SqlBuilder();
    builder.append("delete from ").append(getCheckLogTab());
    builder.appendIn(" where fid ", checkLogIds);
    return builder;
  }


  /**
   * Sums each row's subclass-computed amount and collects the fid column as longs. An empty result
   * yields an empty list and zero.
   */
  private Pair<List<Object>, BigDecimal> getRelRecordAmt(SqlBuilder sql) {

    return DB.query(DBRoute.of("fi"), sql, rh -> {
      List<Object> relRecordIds = new ArrayList<Object>(10);
      BigDecimal balamt = BigDecimal.ZERO;
      while (rh.next()) {
        balamt = balamt.add(getRelRecordAmt(rh));
        relRecordIds.add(rh.getLong("fid"));
      }
      return Pair.of(relRecordIds, balamt);
    });

  }

  /**
   * Values are positional and must match the placeholder order of the subclass's insertCrossRecord
   * SQL. The status and the two side columns get fixed literals, and the reconciliation date is
   * the current time.
   */
  private Object[] getNewCRecordParam() {
    final List<Object> param = new ArrayList<Object>(10);
    long cId = genId(getCrossRecordTab());
    param.add(cId);
    param.add(genCrossNumber()); // 交叉对账单编号
    param.add(auditParam.getPeriodId());// 期间
    param.add("3"); // 单据状态
    param.add(auditParam.getSchemeId());// 方案
    param.add(auditParam.getOrgId());// 对账企业
    param.add(auditParam.getOpOrgId());// 交易企业
    param.add("2"); // 主动方
    param.add(" ");// 被动方
    param.add(new Date());// 对账日期

    return param.toArray();
  }

  /**
   * 创建交叉对账单分录
   */
  private Object[] getNewCRecordEntryParam(RelRecord r, final int seq, final Object crossRId) {
    // Positional like the header: fourteen common values (header id, entry id, sequence and record
    // fields) followed by the subclass's extra values, all in the order insertCrossRecordEntry
    // expects.
    final List<Object> param = new ArrayList<Object>(22);
    long eId = genId(getCrossRecordEntryTab());
    // Recorded so the batched path can relink, read back and delete entries by id.
    crossRecordEntryIds.add(eId);
    param.add(crossRId); // 主表id
    param.add(eId);// 分录id
    param.add(seq);// 序号
    param.add(r.getOrg()); // 对账组织
    param.add(r.getOporg()); // 交易组织
    param.add(r.getId());// 对账记录id
    param.add(r.getVoucherEntryId()); // 凭证分录id
    param.add(r.getVoucherId()); // 凭证id
    param.add(r.getBillno());// 凭证编号
    param.add(r.getCurrency()); // 币别
    param.add(r.getAssgrp()); // 核算辅助组
    param.add(r.getBookedate());// 凭证日期
    param.add(r.getDc()); // 借贷方向
    param.add(r.getEdescription()); // 分录描述
    param.addAll(getNewCRecordEntryParam(r));
    return param.toArray();
  }

  protected SqlBuilder getCrossRecordEntrySql(List<Object> entryId) {
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.appendIn(queryCrossRecordEntry(), entryId);
    return sqlBuilder;
  }


  /**
   * 新增对账交叉记录sql
   */
  protected abstract String insertCrossRecord();

  /***
   * 新增对账交叉记录分录sql
   */
  protected abstract String insertCrossRecordEntry();

  /***
   * 查询对账交叉记录分录sql
   */
  protected abstract String queryCrossRecordEntry();

  protected abstract List<Object> getNewCRecordEntryParam(RelRecord r);

  /***
   * 由分录结果集构建勾对记录行
   */
  public abstract AuditRecordRow getAuditInfo(ResultSet rs, Long periodId) throws SQLException;

  /***
   * 获取id
   */
  private long genId(String tableName) {
    return DB.genLongId(tableName);
  }

  private String genCrossNumber() {
    String dateStr = toFormatDate();
    return genCrossNumber(auditParam.getOrgId(), dateStr, "4", "01");
  }

  protected String genCrossNumber(Long orgId, String dateStr, String crossType, String seq) {
    // The number is the organization's bill-number prefix, then a 14-digit yyyyMMddHHmmss
    // timestamp, crossType and seq. genCrossNumber() passes "4" and "01".
    return GenBillNoHelper.genBillNo(orgId) + dateStr + crossType + seq;
  }

  protected String toFormatDate() {
    return DateUtils.formatString(new Date(), "yyyyMMddHHmmss");
  }

  /***
   * 获取单据实体
   */
  protected abstract String getCrossRecordEntity();

  protected abstract String getCrossRecordTab();

  protected abstract String getCrossRecordEntryTab();

  protected abstract String getCheckLogTab();

  protected abstract BigDecimal getRelRecordAmt(ResultSet rs) throws SQLException;

  protected abstract RelRecord getRelRecord(ResultSet rs) throws SQLException;

  protected SqlBuilder getOrgRelRecordsSql() {
    return getRelRecords(OrgType.Own);
  }

  protected SqlBuilder getOpOrgRelRecordsSql() {
    return getRelRecords(OrgType.Opposite);
  }

  /**
   * Selects open relation records for the run: org differs from counterparty, the run's period and
   * scheme, normal bill status, and check status none or partial. Own reads org to counterparty,
   * Opposite the reverse.
   */
  protected SqlBuilder getRelRecords(final OrgType orgType) {
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append(getRelRecordAmtSelect());
    sqlBuilder.append(" where ");
    sqlBuilder.append(" forgid != foporgid");
    sqlBuilder.append(" and fperiodid = ?", auditParam.getPeriodId());
    sqlBuilder.append(" and fschemeid  = ?", auditParam.getSchemeId());
    sqlBuilder.append(" and fbillstatus = ? ", RecordBillStatus.NORMAL.getValue());
    sqlBuilder.appendIn(" and fstatus ", new String[] {CheckStatus.NONE.getValue()
        , CheckStatus.PART_CHECK.getValue()});
    if (OrgType.Own == orgType) {
      sqlBuilder.append(" and forgid = ? ", auditParam.getOrgId());
      sqlBuilder.append(" and foporgid = ?", auditParam.getOpOrgId());
    }
    if (OrgType.Opposite == orgType) {
      sqlBuilder.append(" and forgid = ? ", auditParam.getOpOrgId());
      sqlBuilder.append(" and foporgid = ?", auditParam.getOrgId());
    }
    // The cash-flow service filters on fconcurrencyid; every other subclass filters on
    // fcurrencyid.
    if (this instanceof NoDiffAuditCfService) {
      sqlBuilder.append(" and fconcurrencyid  = ?", auditParam.getCurrencyId());
    } else {
      sqlBuilder.append(" and fcurrencyid  = ?", auditParam.getCurrencyId());
    }
    return sqlBuilder;
  }

  protected SqlBuilder getRelRecordsSql(List<Object> recordIds) {
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append(getRelRecordSqlSelect());
    sqlBuilder.appendIn(" where fid ", recordIds);
    return sqlBuilder;
  }

  enum OrgType {
    Own, Opposite
  }

  /**
   * Reads only the name field of the organization with this id from the cache.
   */
  private String getOrgName(Long orgId) {
    QFilter[] filters = new QFilter("id", "=", orgId).toArray();
    DynamicObject ownOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name", filters);
    return ownOrg.getString("name");
  }

  protected abstract String getRelRecordAmtSelect();

  protected abstract String getRelRecordSqlSelect();

  protected abstract SqlBuilder updateRecordSql(List<Object> recordIds);
}
