/*
 * Supplies the cash-flow-side SQL and row mapping for AbstractNoDiffAuditService. Related records
 * are read from t_ict_relcfrecord into RelCFRecord objects, written as cross-record headers and
 * entries to t_ict_cf_cross_record and t_ict_cf_cross_entry, and closed with status '2' and zero
 * balances. Each record carries a transaction amount plus a converted amount in the currency held
 * in fconcurrencyid, and every hook keeps those two paired. Open amounts are signed by the 'i' or
 * 'o' direction code, and verified entries are read back as AuditRecordRow objects.
 */
package kd.fi.ict.business.nodiffaudit.impl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ict.business.autoreconcil.util.BuildCrossRecordUtils;
import kd.fi.ict.business.bean.RelCFRecord;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.cancelcheck.bean.AuditRecordRow;
import kd.fi.ict.business.nodiffaudit.AbstractNoDiffAuditService;

public class NoDiffAuditCfService extends AbstractNoDiffAuditService {
	private static final Log logger = LogFactory.getLog(NoDiffAuditCfService.class);

	/*
	 * @see kd.fi.ict.business.nodiffaudit.AbstractNoDiffAuditService#
	 * getRelRecordAmtSelect()
	 */
	@SuppressWarnings({"nls"})
	@Override
	protected String getRelRecordAmtSelect() {
		// Selects the converted balance rather than famtbal, because getRelRecordAmt reads
		// fconvertamtbal.
		return "select fid,fconvertamtbal,fdc from t_ict_relcfrecord ";
	}

	@SuppressWarnings({"nls"})
	@Override
	protected String getRelRecordSqlSelect() {
		// Every column read in getRelRecord must appear here, or that read throws SQLException.
		return "select " + "fid," + "fvoucherentry," + "fvoucherid," + "fnumber," + "fcashflowitemid ,"
				+ "faccounttableid," + "fassgrpid," + "fcommonassgrp," + "fconvertamt," + "fconvertamtbal,"
				+ "fconcurrencyid," + "famt," + "famtbal," + "fcurrencyid," + "fperiodid," + "forgid,"
				+ "foporgid," + "fdc,"
				+ "fbaldc," + "fbookeddate,"
				+ "fbizdate," + "fedescription,"
				+ "fschemeid," + "fbooktypeid " + "from t_ict_relcfrecord ";
	}

	@SuppressWarnings({"nls"})
	@Override
	protected SqlBuilder updateRecordSql(List<Object> ids) {
		SqlBuilder sql = new SqlBuilder();
		// Zeroes both the transaction balance and the converted balance along with the status
		// change. The timestamp is a bound parameter, and the IN list from ids limits which rows
		// are updated.
		sql.append("update t_ict_relcfrecord set fstatus = '2', flastupdatetime=?, famtbal=0, fconvertamtbal=0 ",
				new Object[] { new Date() });
		sql.appendIn("where fid ", ids);
		return sql;
	}

	@Override
	protected List<Object> getNewCRecordEntryParam(RelRecord r) {
		// Returns eight values for the tail of INSERT_CF_CROSSRECORD_ENTRY_SQL, fcashflowitemid
		// through fconvertamtbal, in that order. Each open balance moves into its verify column
		// and the entry balance is written as 0. For example, amtbal 500 and convertamtbal 70 give
		// famtverify 500, famtbal 0, fconvertamtverify 70 and fconvertamtbal 0.
		RelCFRecord re = (RelCFRecord) r;
		List<Object> param = new ArrayList<>(10);
		param.add(re.getCashFlowItem());
		param.add(re.getAmt());
		param.add(re.getAmtbal());
		param.add(BigDecimal.ZERO);
		param.add(re.getConcurrency());
		param.add(re.getConvertamt());
		param.add(re.getConvertamtbal());
		param.add(BigDecimal.ZERO);
		return param;
	}

	@Override
	protected RelRecord getRelRecord(ResultSet rs) throws SQLException {
		RelCFRecord record = new RelCFRecord();
		// Unlike the account mapping, fid is read with getLong here, so a NULL fid becomes 0
		// instead of failing.
		record.setId(Long.valueOf(rs.getLong("fid")));
		record.setVoucherEntryId(Long.valueOf(rs.getLong("fvoucherentry")));
		record.setVoucherId(Long.valueOf(rs.getLong("fvoucherid")));
		record.setBillno(rs.getString("fnumber"));
		record.setCashFlowItem(Long.valueOf(rs.getLong("fcashflowitemid")));
		record.setAccounttable(Long.valueOf(rs.getLong("faccounttableid")));
		record.setAssgrp(Long.valueOf(rs.getLong("fassgrpid")));
		record.setCommonAssgrp(rs.getString("fcommonassgrp"));
		record.setConvertamt(rs.getBigDecimal("fconvertamt"));
		record.setConvertamtbal(rs.getBigDecimal("fconvertamtbal"));
		record.setConcurrency(rs.getLong("fconcurrencyid"));
		record.setCurrency(rs.getLong("fcurrencyid"));
		record.setAmt(rs.getBigDecimal("famt"));
		record.setAmtbal(rs.getBigDecimal("famtbal"));
		record.setPeriod(Long.valueOf(rs.getLong("fperiodid")));
		record.setOrg(Long.valueOf(rs.getLong("forgid")));
		record.setOporg(Long.valueOf(rs.getLong("foporgid")));
		record.setDc(rs.getString("fdc"));
		record.setBaldc(rs.getString("fbaldc"));
		record.setBookedate(rs.getDate("fbookeddate"));
		record.setEdescription(rs.getString("fedescription"));
		record.setReconscheme(Long.valueOf(rs.getLong("fschemeid")));
		// The business date is kept both as a Date and in the long form from
		// BuildCrossRecordUtils.toLongByDate.
		Date date = rs.getDate("fbizdate");
		record.setBizdate(date);
		record.setBizDateInt(BuildCrossRecordUtils.toLongByDate(date));
		record.setBooktype(Long.valueOf(rs.getLong("fbooktypeid")));

		return record;

	}

	/**
	 * Header insert with ten placeholders, one per column. It uses the same columns as the account
	 * header but a separate table.
	 */
	@SuppressWarnings("nls")
	private static final String INSERT_CF_CROSSRECORD_SQL = "INSERT INTO t_ict_cf_cross_record "
			+ "(fid, fbillno, fperiodid, fchecktype, fverifyschemeid, fcurorgid, foporgid, fcheckstatus, fremark, fcreatetime) "
			+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

	@Override
	protected String insertCrossRecord() {
		return INSERT_CF_CROSSRECORD_SQL;
	}

	/**
	 * Twenty-two placeholders: fourteen columns shared with the account entry, then the eight
	 * filled from getNewCRecordEntryParam.
	 */
	@SuppressWarnings("nls")
	private static final String INSERT_CF_CROSSRECORD_ENTRY_SQL = "INSERT INTO t_ict_cf_cross_entry "
			+ "(fid, fentryid,fseq,forgid,fopporgid,"
			+ "frelrecordid,fvoucherentryid,fvoucherid,fvoucherno,fcurrencyid,fassgrpid,"
			+ "fbookeddate,fdc,fdesc,fcashflowitemid,famt,famtverify,famtbal,"
			+ "fconcurrencyid,fconvertamt,fconvertamtverify,fconvertamtbal)"
			+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

	@Override
	protected String insertCrossRecordEntry() {
		return INSERT_CF_CROSSRECORD_ENTRY_SQL;
	}

	@Override
	protected String getCrossRecordTab() {
		return "t_ict_cf_cross_record";
	}

	@Override
	protected String getCrossRecordEntryTab() {
		return "t_ict_cf_cross_entry";
	}

	/**
	 * The text ends after fentryid so that a condition on entry ids can be appended. It reads
	 * fconvertamtverify where the account query reads famtverifyloc.
	 */
	@SuppressWarnings("nls")
	private static final String QUERY_CF_CROSSRECORD_ENTRY_SQL = "SELECT fentryid,frelrecordid,famtverify,fconvertamtverify,fdc "
			+ "FROM t_ict_cf_cross_entry " + "WHERE fentryid ";

	@Override
	protected String queryCrossRecordEntry() {
		return QUERY_CF_CROSSRECORD_ENTRY_SQL;
	}

	@Override
	protected String getCheckLogTab() {
		return "t_ict_cfpuchamt_log";
	}

	@SuppressWarnings("nls")
	@Override
	protected String getCrossRecordEntity() {
		return "ict_check_cash_record";
	}

	@Override
	protected BigDecimal getRelRecordAmt(ResultSet rs) throws SQLException {
		BigDecimal balamt = rs.getBigDecimal("fconvertamtbal");
		if ("i".equals(rs.getString("fdc"))) {
			return balamt;
		} else if ("o".equals(rs.getString("fdc"))) {
			return balamt.negate();
		}  else {
			return BigDecimal.ZERO;
		}
	}

	@Override
	public AuditRecordRow getAuditInfo(ResultSet rs, Long periodId) throws SQLException {
		long entryId = rs.getLong("fentryid");
		long relrecordid = rs.getLong("frelrecordid");
		BigDecimal amtverify = rs.getBigDecimal("famtverify");
		BigDecimal convertamtverify = rs.getBigDecimal("fconvertamtverify");
		String dc = rs.getString("fdc");
		AuditRecordRow dr = new AuditRecordRow();
		dr.setEntryId(entryId);
		dr.setRecordId(relrecordid);
		dr.setAmt(amtverify);
		dr.setAmtloc(amtverify);
		dr.setConvertamt(convertamtverify);
		dr.setDc(dc);
		dr.setPeriodId(periodId);
		return dr;
	}
}
