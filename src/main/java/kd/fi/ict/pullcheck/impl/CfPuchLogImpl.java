/*
 * Writes cash-flow amount log rows and then recalculates amounts per book. Each public entry point
 * reads relation records from ict_relcfrecord, either directly by id or through check records in
 * ict_check_cash_record, and turns each row into a signed CfPuchAmtLog under a CfPuchAmtLogKey in
 * a LogList. storeCfLog batch-inserts the non-zero logs into T_ICT_CFPUCHAMT_LOG and adds each
 * affected book to a Set kept in ThreadCache. updateAmt(operation) later reads that same Set, so
 * storing has to happen before it in the same thread for those books to be calculated.
 */
package kd.fi.ict.pullcheck.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.business.cancelcheck.bean.AuditRecordRow;
import kd.fi.ict.enums.LogCalculated;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.BookKey;
import kd.fi.ict.pullcheck.ICalculatorPuchAmt;
import kd.fi.ict.pullcheck.IPuchAmtLog;
import kd.fi.ict.pullcheck.Key;
import kd.fi.ict.pullcheck.Log;
import kd.fi.ict.pullcheck.LogList;
import kd.fi.ict.pullcheck.cf.CfCalculatorCheckAmt;
import kd.fi.ict.pullcheck.cf.CfCalculatorNoCheckAmt;
import kd.fi.ict.pullcheck.cf.CfCalculatorPullAmt;
import kd.fi.ict.pullcheck.cf.CfPuchAmtLog;
import kd.fi.ict.pullcheck.cf.CfPuchAmtLogKey;

public class CfPuchLogImpl implements IPuchAmtLog {
	/**
	 * ThreadCache key for the Set<BookKey> that getInsertParams fills and updateAmt(operation)
	 * reads.
	 */
	private static final String CF_PUCH_LOG_BOOK = "CF_PUCH_LOG_BOOK";
	private static final String CF_RECORD_SELECT = "id,reconscheme,org,booktype,ori_period,period,oporg,cashflowitem.masterid,assgrp,amt,amtbal,currency,dc";
	/**
	 * Sixteen placeholders: generated id, ten key columns, amount, operation name, two calculated
	 * flags and creation time, so getKeyValues must yield exactly ten values in
	 * FSCHEMEID..FOPORGID order for the binding to line up.
	 */
	private static final String INSERT_CF_PUCH_LOG_SQL = "INSERT INTO T_ICT_CFPUCHAMT_LOG (FID,FSCHEMEID,FRELRECORDID,FORGID,FBOOKTYPEID,FORIPERIODID,FPERIODID,FCFITEMID,FCURRENCYID,FASSGRPID,FOPORGID,FAMOUNT,FOPERATION,FPULLAMTCALED,FCHECKAMTCALED,FCREATETIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
	/**
	 * Each check entry supplies its direction, verified amount and the check period, which
	 * addCfPuchLog reads as indexes 0, 1 and 2 of the checkMap value.
	 */
	private static final String CF_CHECK_RECORD_SELECT = "entryentity.dc,entryentity.relrecordid,entryentity.amtverify,period checkperiod";

	@Override
	public void setDeductLog(DynamicObject[] relcord, OperationType operation) {
		// Every relation record is logged at minus its full amount, or at its unsigned balance for
		// next-period operations, then stored and recalculated.
		LogList logList = new LogList<>();
		List<Long> ids = Arrays.stream(relcord).map(v -> v.getLong("id")).collect(Collectors.toList());
		QFilter filter = new QFilter("id", "in", ids);
		try (DataSet localDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ict_relcfrecord", CF_RECORD_SELECT,
				new QFilter[] { filter }, null)) {
			while (localDataSet.hasNext()) {
				Row row = localDataSet.next();
				addCfPuchLog(-1, logList, row, null, operation);
			}
		}
		storeLog(logList, operation);
		updateAmt(operation);
	}
	@Override
	public void setAddLog(DynamicObject[] relcord, OperationType operation) {
		// Same as setDeductLog but with a positive sign.
		LogList logList = new LogList<>();
		List<Long> ids = Arrays.stream(relcord).map(v -> v.getLong("id")).collect(Collectors.toList());
		QFilter filter = new QFilter("id", "in", ids);
		try (DataSet localDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ict_relcfrecord", CF_RECORD_SELECT,
				new QFilter[] { filter }, null)) {
			while (localDataSet.hasNext()) {
				Row row = localDataSet.next();
				addCfPuchLog(1, logList, row, null, operation);
			}
		}
		storeLog(logList, operation);
		updateAmt(operation);
	}

	@Override
	public void setDeductCheckLog(DynamicObject[] relcord, OperationType operation) {
		LogList<CfPuchAmtLogKey> logList = new LogList<>();
		List<Long> ids = Arrays.stream(relcord).map(v -> v.getLong("id")).collect(Collectors.toList());
		QFilter filter = new QFilter("id", "in", ids);
		try (DataSet dsLocalCheck = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ict_check_cash_record",
				CF_CHECK_RECORD_SELECT, new QFilter[] { filter }, null)) {
			// Maps relation record id to {dc, verified amount, check period}; a second entry for
			// the same relation record overwrites the first.
			Map<Long, Object[]> checkMap = new HashMap<Long,Object[]>(16);
			while (dsLocalCheck.hasNext()) {
				Row rowCheck = dsLocalCheck.next();
				checkMap.put(rowCheck.getLong("entryentity.relrecordid"),new Object[]{rowCheck.getString("entryentity.dc"),rowCheck.getBigDecimal("entryentity.amtverify"),rowCheck.getLong("checkperiod")});
				// Flushes every 999 distinct ids to keep the IN filter bounded, and again on the
				// last row so the remaining partial batch is not dropped.
				if (checkMap.size() == 999 || !dsLocalCheck.hasNext()) {
					filter = new QFilter("id", "in", checkMap.keySet());
					try (DataSet localDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ict_relcfrecord",
							CF_RECORD_SELECT, new QFilter[] { filter }, null)) {
						while (localDataSet.hasNext()) {
							Row row = localDataSet.next();
							// Passing checkMap makes the logged amount the verified amount rather
							// than the record's full amt.
							addCfPuchLog(-1, logList, row, checkMap,operation);
						}
					}
					checkMap.clear();
				}

			}
		}
		storeLog(logList, operation);
		updateAmt(operation);
	}

	@Override
	public void setDeductCheckLog(List<AuditRecordRow> records, OperationType operation) {
		// Same batching as the DynamicObject overload but fed from audit rows; no recalculation
		// runs here, so the books stay in the thread cache for a later updateAmt. An empty list
		// inserts nothing.
		LogList<CfPuchAmtLogKey> logList = new LogList<>();
		Map<Long, Object[]> checkMap = new HashMap<Long, Object[]>(16);
		for (int i = 0; i < records.size(); i++) {
			AuditRecordRow dr = records.get(i);
			checkMap.put(dr.getRecordId(), new Object[] { dr.getDc(), dr.getAmt(), dr.getPeriodId() });
			// The index test flushes the final partial batch; with 1000 rows, ids 1..999 go out in
			// one query and the last id alone in a second.
			if (checkMap.size() == 999 || i == records.size() - 1) {
				QFilter filter = new QFilter("id", "in", checkMap.keySet());
				try (DataSet localDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ict_relcfrecord",
						CF_RECORD_SELECT, new QFilter[] { filter }, null)) {
					while (localDataSet.hasNext()) {
						Row row = localDataSet.next();
						addCfPuchLog(-1, logList, row, checkMap, operation);
					}
				}
				checkMap.clear();
			}
		}
		storeLog(logList, operation);
	}

	@Override
	public void setAddCheckLog(DynamicObject[] checkRecord, OperationType operation) {
		// Mirror of setDeductCheckLog with positive verified amounts.
		LogList<CfPuchAmtLogKey> logList = new LogList<>();
		List<Long> ids = Arrays.stream(checkRecord).map(v -> v.getLong("id")).collect(Collectors.toList());
		QFilter filter = new QFilter("id", "in", ids);
		try (DataSet dsLocalCheck = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ict_check_cash_record",
				CF_CHECK_RECORD_SELECT, new QFilter[] { filter }, null)) {
			Map<Long, Object[]> checkMap = new HashMap<Long,Object[]>(16);
			while (dsLocalCheck.hasNext()) {
				Row rowCheck = dsLocalCheck.next();
				checkMap.put(rowCheck.getLong("entryentity.relrecordid"),new Object[]{rowCheck.getString("entryentity.dc"),rowCheck.getBigDecimal("entryentity.amtverify"),rowCheck.getLong("checkperiod")});
				if (checkMap.size() == 999 || !dsLocalCheck.hasNext()) {
					filter = new QFilter("id", "in", checkMap.keySet());
					try (DataSet localDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ict_relcfrecord",
							CF_RECORD_SELECT, new QFilter[] { filter }, null)) {
						while (localDataSet.hasNext()) {
							Row row = localDataSet.next();
							addCfPuchLog(1, logList, row, checkMap,operation);
						}
					}
					checkMap.clear();
				}

			}
		}
		storeLog(logList, operation);
		updateAmt(operation);
	}

	@Override
	public List<Object> setAddDisableCheckLog(List<AuditRecordRow> records, OperationType operation) {
		// Adds positive verified amounts but stores them with NOTEFFECTIVE flags, skips
		// recalculation and returns the generated log ids so the caller can refer to those rows.
		LogList<CfPuchAmtLogKey> logList = new LogList<>();
		Map<Long, Object[]> checkMap = new HashMap<Long, Object[]>(16);
		for (int i = 0; i < records.size(); i++) {
			AuditRecordRow dr = records.get(i);
			checkMap.put(dr.getRecordId(), new Object[] { dr.getDc(), dr.getAmt(), dr.getPeriodId() });
			if (checkMap.size() == 999 || i == records.size() - 1) {
				QFilter filter = new QFilter("id", "in", checkMap.keySet());
				try (DataSet localDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ict_relcfrecord",
						CF_RECORD_SELECT, new QFilter[] { filter }, null)) {
					while (localDataSet.hasNext()) {
						Row row = localDataSet.next();
						addCfPuchLog(1, logList, row, checkMap, operation);
					}
				}
				checkMap.clear();
			}
		}
		return storeLog(logList, operation, false);
	}

	@Override
	public void storeLog(LogList logList, OperationType operation) {
		// Public stores always mark rows as not yet calculated.
		this.storeCfLog(logList, operation, true);
	}
	private List<Object> storeLog(LogList logList, OperationType operation, boolean isEnable) {
		return storeCfLog(logList, operation, isEnable);
	}

	@Override
	public void updateAmt(OperationType operation) {
		ICalculatorPuchAmt calculator;
		// Pull-amount operations use the pull calculator, next-period operations the no-check
		// calculator, and every other operation the check-amount calculator.
		if (isUpdatePullAmt(operation)) {
			calculator = new CfCalculatorPullAmt(operation);
		} else if (isNextPeriod(operation)) {
			calculator = new CfCalculatorNoCheckAmt(operation);
		} else {
			calculator = new CfCalculatorCheckAmt(operation);
		}

		// Nothing is computed when no log was stored in this thread; the set is not cleared here,
		// so books stored earlier under the same cache are calculated again.
		Set<BookKey> bookSet = (Set<BookKey>) ThreadCache.get(CF_PUCH_LOG_BOOK);
		if (Objects.nonNull(bookSet)) {
			bookSet.forEach(v -> {
				calculator.calculate(v.getOrgId(), v.getBookTypeId());
			});
		}
	}

	/**
	 * 
	 * @param bookSet 待计算的核算账簿集合
	 * @param operation 操作类型
	 */
	@Override
	public void updateAmt(Set<BookKey> bookSet, OperationType operation) {
		// Same calculator choice as updateAmt(operation), but over a caller-supplied book set
		// instead of the thread cache.
		ICalculatorPuchAmt calculator;
		if (isUpdatePullAmt(operation)) {
			calculator = new CfCalculatorPullAmt(operation);
		} else if (isNextPeriod(operation)) {
			calculator = new CfCalculatorNoCheckAmt(operation);
		} else {
			calculator = new CfCalculatorCheckAmt(operation);
		}
		
		if (Objects.nonNull(bookSet)) {
			bookSet.forEach(v -> {
				calculator.calculate(v.getOrgId(), v.getBookTypeId());
			});
		}
	}


	private void addCfPuchLog(int negate, LogList logList, Row row, Map<Long, Object[]> checkMap,
			OperationType  operation) {
		// Passing null for checkMap means the record's own amt is used.
		CfPuchAmtLogKey key = new CfPuchAmtLogKey(row);
		if (operation == OperationType.CANCELCHECK && Objects.nonNull(checkMap)
				&& checkMap.get(key.getRelRecordId()).length >2) {
			key = new CfPuchAmtLogKey(row, ((Long) checkMap.get(key.getRelRecordId())[2]).longValue());
		}
		CfPuchAmtLog log = new CfPuchAmtLog();
		// Next-period operations log the balance and ignore negate, so they are never
		// sign-flipped.
		if (OperationType.CFRNEXTPERIOD == operation || OperationType.CANNEXTPERIOD == operation) {
			log.setAmount(row.getBigDecimal("amtbal"));
		} else {
			if (checkMap == null) {
				log.setAmount(row.getBigDecimal("amt"));
			} else {
				Object[] checkVal = checkMap.get(key.getRelRecordId());
				log.setAmount((BigDecimal) checkVal[1]);
			}
			// For example amt 100 with negate -1 is logged as -100.
			if (negate == -1) {
				log.negate();
			}
		}
		logList.add(key, log);
	}

	private List<Object> storeCfLog(LogList logList, OperationType operation, boolean isEnable) {
		// Returns the ids of inserted rows, or an empty list when the log list is null or empty or
		// all its amounts are zero.
		if (logList != null && !logList.isEmpty()) {
			List<Object[]> params = getInsertParams(logList, operation.name(), isEnable);

			if (!params.isEmpty()) {
				DB.executeBatch(DBRoute.of("fi"), INSERT_CF_PUCH_LOG_SQL, params);
				return params.stream().map(x -> x[0]).collect(Collectors.toList());
			}
		}
		return new ArrayList<>(1);
	}

	private List<Object[]> getInsertParams(LogList logList, String action, boolean isEnable) {
		List<Object[]> result = new ArrayList<>(logList.getData().size());
		// Creates the thread's book set on first use so updateAmt(operation) can find it
		// afterwards.
		Set<BookKey> bookSet = (Set<BookKey>) ThreadCache.get(CF_PUCH_LOG_BOOK);
		if (bookSet == null) {
			bookSet = new HashSet<>(1);
			ThreadCache.put(CF_PUCH_LOG_BOOK, bookSet);
		}
		Map<? extends Key, Log> puchMap = logList.getData();
		// One id is reserved per map entry up front; ids of zero-amount entries that are skipped
		// go unused.
		long[] puchLogIds = DB.genLongIds("ict_cfpuchamt_log", puchMap.size());
		int puchLogIdIndex = 0;
		for (Map.Entry<? extends Key, Log> entry : puchMap.entrySet()) {
			CfPuchAmtLog log = (CfPuchAmtLog) entry.getValue();
			// Zero amounts produce neither a row nor a book, so a book whose logs all net to zero
			// is not recalculated.
			if (log.isZero()) {
				continue;
			}
			// Only books that actually get a row are recorded.
			bookSet.add(new BookKey((CfPuchAmtLogKey) entry.getKey()));
			long[] groupKey = entry.getKey().getKeyValues();
			int size = 9 + groupKey.length;
			List<Object> params = new ArrayList<>(size);
			params.add(puchLogIds[puchLogIdIndex++]);
			for (long filedValue : groupKey) {
				params.add(filedValue);
			}
			params.add(log.getAmount());
			params.add(action);
			// Enabled rows start with both calculated flags at NOTCALCULATE; disabled rows get
			// NOTEFFECTIVE in both.
			if (isEnable) {
				params.add(LogCalculated.NOTCALCULATE.getValue());
				params.add(LogCalculated.NOTCALCULATE.getValue());
			} else {
				params.add(LogCalculated.NOTEFFECTIVE.getValue());
				params.add(LogCalculated.NOTEFFECTIVE.getValue());
			}
			params.add(new Date());
			result.add(params.toArray());
		}
		return result;
	}

}
