/*
 * Supplies the account-side SQL and row mapping that AbstractNoDiffAuditService reaches through
 * the hooks overridden here. Related records are read from t_ict_relacctrecord into RelAcctRecord
 * objects, written as cross-record headers and entries to t_ict_cross_record and
 * t_ict_cross_entry, and then closed with status '2' and zero balances. Each record carries a
 * transaction amount and a local amount (the loc columns), and every hook keeps the two paired.
 * Verified entries are read back as AuditRecordRow objects that carry the verified amounts.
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
import kd.fi.ict.business.bean.RelAcctRecord;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.cancelcheck.bean.AuditRecordRow;
import kd.fi.ict.business.nodiffaudit.AbstractNoDiffAuditService;

public class NoDiffAuditAcctService extends AbstractNoDiffAuditService {
	private static final Log logger = LogFactory.getLog(NoDiffAuditAcctService.class);

	/**
	 * Parses a decimal id string. A null or non-numeric value throws NumberFormatException instead
	 * of giving 0, which is what ResultSet.getLong returns for NULL.
	 */
	private Long toLongByString(String str) {
		return Long.valueOf(str);
	}

	/*
	 * @see kd.fi.ict.business.nodiffaudit.AbstractNoDiffAuditService#
	 * getRelRecordAmtSelect()
	 */
	@SuppressWarnings({"nls"})
	@Override
	protected String getRelRecordAmtSelect() {
		// Selects only the columns that getRelRecordAmt reads, so the two must change together.
		return "select fid,famtbal,fdc from t_ict_relacctrecord ";
	}

	@SuppressWarnings("nls")
	@Override
	protected String getRelRecordSqlSelect() {
		return "select " + "fid," + "fvoucherentry," + "fvoucherid," + "fnumber," + "faccountid," + "faccounttableid,"
				+ "fassgrpid," + "fcommonassgrp," + "famt," + "famtloc," + "famtbal," + "famtballoc," + "fcurrencyid,"
				+ "fcurrencylocid," + "fperiodid," + "forgid," + "foporgid," + "fdc," + "fbaldc," + "fbookeddate,"
				+ "fbizdate," + "fedescription," + "fschemeid," + "fbooktypeid " + "from t_ict_relacctrecord ";
	}

	@SuppressWarnings({"nls"})
	@Override
	protected SqlBuilder updateRecordSql(List<Object> ids) {
		SqlBuilder sql = new SqlBuilder();
		// Marks the records done by setting status '2' and zeroing both open balances, the
		// transaction one and the local one. The update time is bound as a parameter, and the IN
		// list built from ids limits the update to those rows.
		sql.append("update t_ict_relacctrecord set fstatus = '2', flastupdatetime= ?, famtbal=0, famtballoc=0",
				new Object[] { new Date() });
		sql.appendIn("where fid ", ids);
		return sql;
	}

	/**
	 * Returns the eight values for the tail of INSERT_CROSSRECORD_ENTRY_SQL, faccountid through
	 * floccurid, so their order matters. The record's open balances fill famtverify and
	 * famtverifyloc, and the entry's own balances are written as 0. For example, famtbal 300 gives
	 * famtverify 300 and famtbal 0.
	 */
	@Override
	protected List<Object> getNewCRecordEntryParam(RelRecord r) {
		RelAcctRecord re = (RelAcctRecord) r;
		List<Object> param = new ArrayList<>(10);
		param.add(re.getAccount());
		param.add(re.getAmt());
		param.add(re.getAmtloc());
		param.add(re.getAmtbal());
		param.add(re.getAmtballoc());
		param.add(BigDecimal.ZERO);
		param.add(BigDecimal.ZERO);
		param.add(re.getCurrencyloc());
		return param;
	}

	@SuppressWarnings({"nls"})
	@Override
	protected RelRecord getRelRecord(ResultSet rs) throws SQLException {
		RelAcctRecord record = new RelAcctRecord();
		// Only fid goes through a string parse, so a NULL fid fails here instead of becoming 0.
		record.setId(toLongByString(rs.getString("fid")));
		record.setVoucherEntryId(Long.valueOf(rs.getLong("fvoucherentry")));
		record.setVoucherId(Long.valueOf(rs.getLong("fvoucherid")));
		record.setBillno(rs.getString("fnumber"));
		record.setAccount(Long.valueOf(rs.getLong("faccountid")));
		record.setAccounttable(Long.valueOf(rs.getLong("faccounttableid")));
		record.setAssgrp(Long.valueOf(rs.getLong("fassgrpid")));
		record.setCommonAssgrp(rs.getString("fcommonassgrp"));
		record.setAmt(rs.getBigDecimal("famt"));
		record.setAmtloc(rs.getBigDecimal("famtloc"));
		record.setAmtbal(rs.getBigDecimal("famtbal"));
		record.setAmtballoc(rs.getBigDecimal("famtballoc"));
		record.setCurrency(Long.valueOf(rs.getLong("fcurrencyid")));
		record.setCurrencyloc(Long.valueOf(rs.getLong("fcurrencylocid")));
		record.setPeriod(Long.valueOf(rs.getLong("fperiodid")));
		record.setOrg(Long.valueOf(rs.getLong("forgid")));
		record.setOporg(Long.valueOf(rs.getLong("foporgid")));
		record.setDc(rs.getString("fdc"));
		record.setBaldc(rs.getString("fbaldc"));
		record.setBookedate(rs.getDate("fbookeddate"));
		record.setEdescription(rs.getString("fedescription"));
		record.setReconscheme(Long.valueOf(rs.getLong("fschemeid")));
		// The business date is kept both as a Date and in the long form that
		// BuildCrossRecordUtils.toLongByDate produces.
		Date date = rs.getDate("fbizdate");
		record.setBizdate(date);
		record.setBizDateInt(BuildCrossRecordUtils.toLongByDate(date));
		record.setBooktype(Long.valueOf(rs.getLong("fbooktypeid")));

		return record;

	}

	/**
	 * Ten placeholders, one per listed column, for the header row of a cross record.
	 */
	@SuppressWarnings("nls")
	private static final String INSERT_CROSSRECORD_SQL = "INSERT INTO t_ict_cross_record "
			+ "(fid, fbillno, fperiodid, fchecktype, fverifyschemeid, fcurorgid, foporgid, fcheckstatus, fremark, fcreatetime) "
			+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

	@Override
	protected String insertCrossRecord() {
		return INSERT_CROSSRECORD_SQL;
	}

	/**
	 * Twenty-two placeholders: fourteen shared columns, followed by the eight filled from
	 * getNewCRecordEntryParam.
	 */
	@SuppressWarnings("nls")
	private static final String INSERT_CROSSRECORD_ENTRY_SQL = "INSERT INTO t_ict_cross_entry "
			+ "(fid,fentryid, fseq,forgid, fopporgid, frelrecordid,"
			+ "fvoucherentryid,fvoucherid,fvoucherno,fcurrencyid,fassgrpid,"
			+ "fbookeddate,fdc,fdesc, faccountid, famt, famtloc,famtverify, "
			+ "famtverifyloc, famtbal, famtballoc, floccurid) "
			+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

	@Override
	protected String insertCrossRecordEntry() {
		return INSERT_CROSSRECORD_ENTRY_SQL;
	}


	/**
	 * The text ends just after fentryid so that a condition on entry ids can be appended.
	 */
	@SuppressWarnings("nls")
	private static final String QUERY_CROSSRECORD_ENTRY_SQL = "SELECT fentryid,frelrecordid,famtverify,famtverifyloc,fdc "
			+ "FROM t_ict_cross_entry " + "WHERE fentryid ";

	@Override
	protected String queryCrossRecordEntry() {
		return QUERY_CROSSRECORD_ENTRY_SQL;
	}

	@Override
	protected String getCheckLogTab() {
		return "t_ict_acctpuchamt_log";
	}

	@SuppressWarnings("nls")
	@Override
	protected String getCrossRecordEntity() {
		return "ict_check_record";
	}

	@SuppressWarnings("nls")
	@Override
	protected String getCrossRecordTab() {
		return "t_ict_cross_record";
	}

	@SuppressWarnings("nls")
	@Override
	protected String getCrossRecordEntryTab() {
		return "t_ict_cross_entry";
	}
	
	@Override
	protected BigDecimal getRelRecordAmt(ResultSet rs) throws SQLException {
		BigDecimal balamt = rs.getBigDecimal("famtbal");
		return balamt.multiply(BuildCrossRecordUtils.toBigDecimalByDc(rs.getString("fdc")));
	}
	
	@Override
	public AuditRecordRow getAuditInfo(ResultSet rs, Long periodId) throws SQLException {
		long entryId = rs.getLong("fentryid");
		long relrecordid = rs.getLong("frelrecordid");
		BigDecimal amtverify = rs.getBigDecimal("famtverify");
		BigDecimal amtverifyloc = rs.getBigDecimal("famtverifyloc");
		String dc = rs.getString("fdc");
		AuditRecordRow dr = new AuditRecordRow();
		dr.setEntryId(entryId);
		dr.setRecordId(relrecordid);
		dr.setAmt(amtverify);
		dr.setAmtloc(amtverifyloc);
		dr.setDc(dc);
		dr.setPeriodId(periodId);
		return dr;
	}
}
