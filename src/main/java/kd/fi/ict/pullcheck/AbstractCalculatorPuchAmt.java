/*
 * Keeps a table of amount rows, each covering a range from a start period to an end period, in
 * step with log rows or bill rows. calculate streams pending log rows and reCalculate streams bill
 * rows for one period, sorted by getOrderBy. Both go through updatePuchAmt, which buffers rows
 * into batches split by group key and capped near MAX_RECORD_NUM keys. For each batch it loads the
 * stored rows for those keys and queues in-place updates, range splits, inserts or deletions in a
 * Params object, then writes them all in one storeDB pass. Subclasses supply the SQL, the key and
 * amount mapping, and the handling of later ranges through dealNext and recalDealNext. Several
 * branches depend on which concrete subclass this is, and after calculate the processed log ids
 * are flagged as calculated.
 */
package kd.fi.ict.pullcheck;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.acct.AcctCalculatorCheckAmt;
import kd.fi.ict.pullcheck.acct.AcctCalculatorNoCheckAmt;
import kd.fi.ict.pullcheck.acct.AcctCalculatorPullAmt;
import kd.fi.ict.pullcheck.cf.CfCalculatorCheckAmt;
import kd.fi.ict.pullcheck.cf.CfCalculatorNoCheckAmt;
import kd.fi.ict.pullcheck.cf.CfCalculatorPullAmt;
import kd.fi.ict.util.PeriodUtil;

/**
 * 基类-计算金额
 *
 * 计算公共逻辑
 */
public abstract class AbstractCalculatorPuchAmt<D extends Data,L extends Log,K extends Key> implements ICalculatorPuchAmt{
	/**
	 * Drives the group key and the range-stepping rules; setOperationType can change it between
	 * runs.
	 */
	private OperationType operationType;
	/**
	 * Soft cap on distinct keys per batch; a batch can exceed it because the cap is only checked
	 * when the key changes.
	 */
	private static final int MAX_RECORD_NUM = 200;
	/**
	 * Most log ids placed in one IN list when the logs are flagged as calculated.
	 */
	private static final int MAX_UPDATE_PARAM_NUM = 2000;
	protected static final DBRoute ICT = DBRoute.of("fi");

	public AbstractCalculatorPuchAmt(OperationType operationType){
		this.operationType= operationType;
	}

	@Override
	public int calculate(long orgId, long bookTypeId) {
		// Log rows are taken in query order, and the return value is the number of rows read.
		try(DataSet ds = DB.queryDataSet("AbstractCalculatorPuchAmt.calculate",ICT,getLogSql(),getLogParams(orgId,bookTypeId))){
			return updatePuchAmt(orgId,bookTypeId,ds,false,0L);
		}
	}

	@Override
	public int reCalculate(long orgId, long bookTypeId,long periodId) {
		// Sorting by getOrderBy keeps rows with the same group key and key adjacent, which the
		// batching in updatePuchAmt relies on.
		try(DataSet ds = DB.queryDataSet("AbstractCalculatorPuchAmt.reCalculate",ICT,getBillSql(),getBillParams(orgId,bookTypeId,periodId));
				DataSet orderDs = ds.orderBy(getOrderBy())){
			return updatePuchAmt(orgId,bookTypeId,orderDs,true,periodId);
		}
	}

	/**
	 * Returns the count of rows read; logIds is filled only when reCal is false.
	 */
	private int updatePuchAmt(long orgId, long bookTypeId,DataSet ds,boolean reCal,long periodId) {
		// Empty rather than null unless this is a recalculation by a pull subclass.
		LogList<K> noCheckAmtData = getNoCheckAmtData(orgId, bookTypeId,periodId,reCal);
		List<Long> logIds = new ArrayList<>();
		LogList<K> logList = new LogList<>();
		List<Long> periodIdList = null;
		K pk = null;
		// period is the period of the rows now buffered, and pdId is the period whose end-period
		// list is cached in periodIdList; 0 means nothing cached yet.
		long period=0L,pdId=0L;
		int index=0;
		String groupKey="";
		Set<K> exisDatas = null;
		for (Row rs : ds) {
			if(!reCal){
				// Only calculate collects log ids, so that storeDB can flag them once the amounts
				// are written.
				logIds.add(rs.getLong("fid"));
			}
			String lGroupKey = getGroupKey(rs);
			K lpk = getPk(rs);
			// Flushes on a new group key, or on a new key once 200 entries are buffered. With 200
			// buffered, a row with the same pk is still added, and the next row with a different
			// pk triggers the flush, so one key is never split across batches.
			if(!logList.isEmpty() && (!lGroupKey.equals(groupKey) || (!lpk.equals(pk) && logList.size()>=MAX_RECORD_NUM))){
				// period still holds the previous row's value here because it is reassigned only
				// after the add below, so the list matches the buffered rows.
				if(period!=pdId){
					pdId =period;
					periodIdList = PeriodUtil.getAvailableEndPeriodIds(getTab(),">=",period,new Long[]{orgId});
				}
				updatePuchAmt(orgId,bookTypeId,period,logList,logIds,periodIdList,reCal,noCheckAmtData);
			}
			// Added after the flush, so this row starts the next batch.
			logList.add(lpk,getLogData(reCal,rs));
			pk = lpk;
			groupKey =lGroupKey;
			period = rs.getLong(getPeriodField());
			index ++;
			if(reCal){
				if(exisDatas==null){
					exisDatas = new HashSet<>(16);
				}
				// Keys covered by bills, which updateNoDataPuchAmt must leave alone.
				exisDatas.add(lpk);
			}
		}
		if(!logList.isEmpty()){
			if(period!=pdId){
				pdId =period;
				periodIdList = PeriodUtil.getAvailableEndPeriodIds(getTab(),">=",period,new Long[]{orgId});
			}
			updatePuchAmt(orgId,bookTypeId,period,logList,logIds,periodIdList,reCal,noCheckAmtData);
		}
		// Entries the inner method did not merge (it removes merged keys) are written as their own
		// batch at the recalculation period. Passing null stops them being merged into themselves.
		if(noCheckAmtData!=null && !noCheckAmtData.isEmpty()){
			if(periodId!=pdId){
				pdId =periodId;
				periodIdList = PeriodUtil.getAvailableEndPeriodIds(getTab(),">=",periodId,new Long[]{orgId});
			}
			if(exisDatas==null){
				exisDatas = new HashSet<>(16);
			}
			exisDatas.addAll(noCheckAmtData.getData().keySet());
			updatePuchAmt(orgId,bookTypeId,periodId,noCheckAmtData,new ArrayList<>(0),periodIdList,reCal,null);
		}
		// In a recalculation, stored rows of keys with no bill and no no-check entry are also
		// refreshed.
		if(reCal){
			if(periodId!=pdId){
				periodIdList = PeriodUtil.getAvailableEndPeriodIds(getTab(),">=",periodId,new Long[]{orgId});
			}
			updateNoDataPuchAmt(orgId,bookTypeId,periodId,periodIdList,exisDatas);
		}
		return index;
	}

	/**
	 * Example: a pull subclass under DELETE with foriperiodid 5 and fperiodid 7 yields "5-7";
	 * other operation types use the single period value.
	 */
	private String getGroupKey(Row rs){
		StringBuilder key =new StringBuilder();
		if(this instanceof AcctCalculatorPullAmt || this instanceof CfCalculatorPullAmt){
			key.append(rs.getString("foriperiodid"));
		}else{
			key.append(rs.getString("fperiodid"));
		}
		if(operationType==OperationType.DELETE){
			key.append("-").append(rs.getString("fperiodid"));
		}else if(operationType==OperationType.CANCELCHECK){
			key.append("-").append(rs.getString("foriperiodid"));
			key.append("-").append(rs.getString("fcurperiodid"));
		}
		return key.toString();
	}

	/**
	 * Loads the stored ranges of every buffered key once, decides the change for each key, writes
	 * the batch and empties logList so the caller can reuse it.
	 */
	private void updatePuchAmt(long orgId, long bookTypeId, long periodId, LogList<K> logList, List<Long> logIds,List<Long> periodList,boolean reCal,LogList<K> noCheckAmtData) {
		Map<K,List<D>> puchData = getPuchAmtData(orgId,bookTypeId,logList,periodList,reCal);
		Params params= new Params();
		for( Map.Entry<K,Log> entry: logList.getData().entrySet()){
			K key = entry.getKey();
			L logData = (L) entry.getValue();
			// During a recalculation a no-check entry for the same key is folded into the bill
			// data and removed, so it is not written again in the leftover pass.
			if(reCal && noCheckAmtData!=null&& !noCheckAmtData.isEmpty()){
				Log noCheckD =noCheckAmtData.getData().get(key);
				if(noCheckD!=null){
					logData.add(noCheckD);
					noCheckAmtData.getData().remove(key);
				}
			}
			// A mapping function that returns null stores nothing, so this acts as a plain get.
			List<D> puchList = puchData.computeIfAbsent(key,k->null);
			// No stored range for this key: a new open-ended range from periodId to MAX_PERIOD is
			// inserted.
			if(puchList==null || puchList.isEmpty()){
				params.addNewAmtParam(getNewAmtParam(orgId,bookTypeId,periodId,key,logData,null,PeriodUtil.MAX_PERIOD,reCal));
				continue;
			}
			// Each list is ordered by end period because of the ORDER BY in getPuchSqlBuilder.
			Iterator<D> it = puchList.iterator();
			if(it.hasNext()){
				D puchRow = it.next();
				D prePuch = null;
				// A range ending at periodId comes just before the one starting there, because a
				// split sets the earlier range's end to the new start. Such a range becomes
				// prePuch. Under CANNEXTPERIOD the cursor can move past up to two ranges, or past
				// the range starting at periodId.
				if(OperationType.CANNEXTPERIOD == getOperationType()){
					if(puchRow.getEndPeriodId()==periodId && it.hasNext()){
						prePuch = puchRow;
						puchRow= it.next();
						if(it.hasNext()){
							prePuch = puchRow;
							puchRow = it.next();
						}
					}else if(puchRow.getPeriodId() ==periodId && it.hasNext()){
						prePuch = puchRow;
						puchRow= it.next();
					}
				}else{
					if(puchRow.getEndPeriodId()==periodId&& it.hasNext()){
						prePuch = puchRow;
						puchRow= it.next();
					}
				}
				// No-check subclasses apply paired add and subtract updates instead of the
				// update/split/insert choice below.
				if(this instanceof AcctCalculatorNoCheckAmt || this instanceof CfCalculatorNoCheckAmt){
					buildNextParam(orgId,bookTypeId,periodId,params,key,logData,puchRow,prePuch,reCal);
				}else{
					if(puchRow.getPeriodId()==periodId){
						dealInvalidPeriod(puchRow,prePuch,logData,params,reCal);
						Object[] param = getUpdateAmtParam(periodId,logData,puchRow,prePuch,reCal);
						// An empty array means the recalculated amounts equal the stored ones, so
						// neither this range nor later ones are updated.
						if(param.length>0){
							params.addUpdateAmtParam(param);
							if(reCal){
								recalDealNext(periodId,logData,it,params,puchRow);
							}else{
								dealNext(periodId,logData,it,params,puchRow);
							}
						}
					}else if(puchRow.getPeriodId() < periodId){
						long endPeriodId = puchRow.getEndPeriodId();
						// The range ended exactly at periodId and nothing follows, so the new
						// range is left open-ended.
						if(puchRow.getEndPeriodId()==periodId && !it.hasNext()){
							endPeriodId = PeriodUtil.MAX_PERIOD;
						}
						params.addUpdateEndPeriodParam(new Object[]{periodId,puchRow.getId()});
						params.addNewAmtParam(getNewAmtParam(orgId,bookTypeId,periodId,key,logData,puchRow,endPeriodId,reCal));
						dealNext(periodId,logData,it,params,puchRow);
					} else{
						// The first range starts after periodId, so the new range fills the gap
						// from periodId to that start. The fresh iterator hands dealNext the list
						// from its head.
						long endPeriodId = puchRow.getPeriodId();
						params.addNewAmtParam(getNewAmtParam(orgId,bookTypeId,periodId,key,logData,null,endPeriodId,reCal));
						dealNext(periodId,logData,puchList.iterator(),params,puchRow);
					}
				}
			}
		}

		storeDB(params,logIds,reCal);
		logList.clear();
	}

	/**
	 * With a null logList the query has no key filter, so it loads every range of the org and book
	 * type in periodList.
	 */
	private void updateNoDataPuchAmt(long orgId, long bookTypeId, long periodId, List<Long> periodList, Set<K> exisDatas) {
		Map<K,List<D>> puchData = getPuchAmtData(orgId,bookTypeId,null,periodList,true);
		Params params= new Params();
		updateNoDataRecord(puchData, periodId, exisDatas, params);
		storeDB(params,new ArrayList<>(0),true);
	}

	private void updateNoDataRecord(Map<K, List<D>> puchData, long periodId, Set<K> exisDatas, Params params) {
		for( Map.Entry<K,List<D>> entry: puchData.entrySet()){
			K key = entry.getKey();
			if(exisDatas!=null && exisDatas.contains(key)){
				continue;
			}
			List<D> puchList = entry.getValue();
			if(puchList==null || puchList.isEmpty()){
				continue;
			}
			Iterator<D> it = puchList.iterator();
			if(it.hasNext()){
				D puchRow = it.next();
				D prePuch = null;
				if(puchRow.getEndPeriodId()==periodId && it.hasNext()){
					prePuch = puchRow;
					puchRow= it.next();
				}
				if(puchRow.getPeriodId()==periodId){
					// Null log data recomputes the amounts with no bill contribution, and only
					// keys whose result differs get an update.
					Object[] param = getUpdateAmtParam(periodId,null,puchRow,prePuch,true);
					if(param.length>0){
						params.addUpdateAmtParam(param);
					}
				}
			}
		}
	}

	/**
	 * If the range starts at or after periodId, it and its predecessor get opposite adjustments.
	 * Otherwise the range is split at periodId as in updatePuchAmt, except that the new row is
	 * built with reCal false.
	 */
	private void buildNextParam(long orgId,long bookTypeId,long periodId,Params params,K key,L logData,D puchRow,D prePuch,boolean reCal){
		if(puchRow.getPeriodId() >= periodId){
			Object[] noCheckPeriodParam = getUpdateAmtParam(periodId,logData,puchRow,prePuch,reCal);
			if(noCheckPeriodParam.length>0){
				// CFRNEXTPERIOD adds to the current range and subtracts from the previous one;
				// every other operation does the reverse.
				if(OperationType.CFRNEXTPERIOD == getOperationType()){
					params.addUpdateNoCheckAddParams(noCheckPeriodParam);
				}else{
					params.addUpdateNoCheckSubParams(noCheckPeriodParam);
					// A range left at zero is deleted and its predecessor takes over its end
					// period, so the ranges stay contiguous.
					if(isPuchZero(puchRow,logData,reCal)){
						params.addRemovePuchId(puchRow.getId());
						if(prePuch!=null){
							params.addUpdateEndPeriodParam(new Object[]{puchRow.getEndPeriodId(),prePuch.getId()});
						}
					}
				}
			}
			if(prePuch!=null){
				Object[] noCheckPrePeriodParam = getUpdateAmtParam(periodId,logData,prePuch,null,reCal);
				if(noCheckPrePeriodParam.length>0){
					if(OperationType.CFRNEXTPERIOD == getOperationType()){
						params.addUpdateNoCheckSubParams(noCheckPrePeriodParam);
					}else{
						params.addUpdateNoCheckAddParams(noCheckPrePeriodParam);
					}
				}
			}
		}else if(puchRow.getPeriodId() < periodId){
			long endPeriodId = puchRow.getEndPeriodId();
			params.addUpdateEndPeriodParam(new Object[]{periodId,puchRow.getId()});
			Object[] noCheckSubParam = getUpdateAmtParam(periodId,logData,puchRow,prePuch,reCal);
			if(noCheckSubParam.length>0){
				params.addUpdateNoCheckSubParams(noCheckSubParam);
			}
			params.addNewAmtParam(getNewAmtParam(orgId,bookTypeId,periodId,key,logData,puchRow,endPeriodId,false));
		}
	}

	/**
	 * Layout is the amounts followed by the row id, matching the placeholders of the update SQL.
	 * During a recalculation an unchanged row yields an empty array.
	 */
	private Object[] getUpdateAmtParam(long periodId,L logData,D puchData,D prePuchData,boolean reCal){
		List<BigDecimal> updParam = getUpdatePuchAmtParam(periodId, logData,puchData,prePuchData,reCal);
		if(reCal && equals(puchData,updParam.toArray(new BigDecimal[0]))){
			return new Object[0];
		}
		List<Object> param = new ArrayList<>();
		param.addAll(updParam);
		param.add(puchData.getId());
		return param.toArray();
	}

	/**
	 * Groups the rows by key and keeps the query's end-period order inside each list.
	 */
	private Map<K,List<D>> getPuchAmtData(long orgId, long bookTypeId,LogList<K> logList, List<Long> periodId,boolean reCal){
		Map<K,List<D>> data = new HashMap<>();
		SqlBuilder sqlBuilder = getPuchSqlBuilder(orgId,bookTypeId,periodId,logList,reCal);
		try(DataSet ds = DB.queryDataSet("AbstractCalculatorPuchAmt.getPuchAmtData",ICT,sqlBuilder)){
			for (Row rs : ds) {
				K key = getPk(rs);
				List<D> dataList = data.computeIfAbsent(key,k->new ArrayList<>());
				dataList.add(getPuchData(rs,reCal));
			}
		}
		return data;
	}

	/**
	 * Example with a two-value key: id, orgId, bookTypeId, periodId, endPeriodId, k1, k2, then the
	 * amounts; getInsertPuchSql must list its columns in this order.
	 */
	protected Object[] getNewAmtParam(long orgId,long bookTypeId,long periodId,K pk,L logData,D prePuchData,long endPeriodId,boolean reCal) {
		long[] keys = pk.getKeyValues();
		List<Object> param = new ArrayList<>(keys.length);
		long blaId = genId();
		param.add(blaId);
		param.add(orgId);
		param.add(bookTypeId);
		param.add(periodId);
		param.add(endPeriodId);
		for(int i=0;i<keys.length;i++){
			param.add(keys[i]);
		}
		param.addAll(getNewPuchAmtParam(pk,periodId,logData,prePuchData,reCal));
		return param.toArray();
	}

	/**
	 * Order: deletes, end-period changes, inserts, amount updates, current-year and later-year
	 * updates, no-check subtract and add updates, and last the log flags, so logs are flagged only
	 * after every statement before them succeeds.
	 */
	private void storeDB(Params params,List<Long> logIds,boolean reCal){
		try{
			if(!params.getRemovePuchIds().isEmpty()){
				DB.execute(ICT,getRemovePuchSql(params.getRemovePuchIds().size()),params.getRemovePuchIds().toArray());
			}
			if(!params.getUpdateEndPeriodParams().isEmpty()){
				DB.executeBatch(ICT," UPDATE "+getTab()+" SET FENDPERIODID = ? WHERE FID = ?;",params.getUpdateEndPeriodParams());
			}
			if(!params.getNewAmtParams().isEmpty()){
				DB.executeBatch(ICT,getInsertPuchSql(),params.getNewAmtParams());
			}
			if(!params.getUpdateAmtParams().isEmpty()){
				DB.executeBatch(ICT,getUpdAmtSql(reCal),params.getUpdateAmtParams());
			}
			if(!params.getUpdateCurrYAmtParams().isEmpty()){
				DB.executeBatch(ICT,getUpdCurrYAmtSql(),params.getUpdateCurrYAmtParams());
			}
			if(!params.getUpdateLaterYAmtParams().isEmpty()){
				DB.executeBatch(ICT,getUpdLaterYAmtSql(),params.getUpdateLaterYAmtParams());
			}
			if(!params.getUpdateNoCheckSubAmtParams().isEmpty()){
				DB.executeBatch(ICT,getUpdateNoCheckSubAmtSql(),params.getUpdateNoCheckSubAmtParams());
			}
			if(!params.getUpdateNoCheckAddAmtParams().isEmpty()){
				DB.executeBatch(ICT,getUpdateNoCheckAddAmtSql(),params.getUpdateNoCheckAddAmtParams());
			}
			setCalculateStatus(logIds);
		}catch (Exception e){
			// Empties the caller's id list before rethrowing.
			logIds.clear();
			throw e;
		}
	}

	/**
	 * Example: 4500 ids give ceil(2.25) = 3 statements covering 0-2000, 2000-4000 and 4000-4500.
	 */
	private void setCalculateStatus(List<Long> logIds) {
		if(logIds.isEmpty()){
			return;
		}
		int batchCount = (int) Math.ceil(logIds.size()*1.0/MAX_UPDATE_PARAM_NUM);
		for(int i=0;i<batchCount;i++){
			int fromIndex = i * MAX_UPDATE_PARAM_NUM;
			int toIndex = Math.min((i + 1) * MAX_UPDATE_PARAM_NUM, logIds.size());
			List<Long> idlst = logIds.subList(fromIndex,toIndex);
			executeSql(idlst);
		}
	}

	private void executeSql(List<Long> idlst){
		SqlBuilder sqlBuilder = new SqlBuilder();
		// getUpdateLogCaledSql is a format string whose placeholder receives the log table name,
		// and appendIn adds the id list.
		sqlBuilder.appendIn(String.format(getUpdateLogCaledSql(),getLogTable()),idlst.toArray());
		DB.execute(ICT,sqlBuilder);
	}
	private long genId() {
		return DB.genLongId(getTab());
	}

	private SqlBuilder getPuchSqlBuilder(long orgId, long bookTypeId, List<Long> periodIdList, LogList<K> logList,boolean reCal) {
		SqlBuilder sql = new SqlBuilder();
		sql.append(" SELECT fid,fschemeid,fperiodid,fendperiodid,forgid,fbooktypeid,");
		String [] keys = getKeyFields();
		for(String key :keys){
			sql.append(key).append(",");
		}
		sql.append(getPullAmtSelectFields(reCal));
		// Check subclasses read extra columns, so getPuchData must expect them.
		if(this instanceof AcctCalculatorCheckAmt || this instanceof CfCalculatorCheckAmt){
			sql.append(",");
			sql.append(getCheckAmtSelectFields(reCal));
		}
		sql.append(" FROM ").append(getTab())
				.append(" where forgid = ?",orgId)
				.append(" and fbooktypeid=? and",bookTypeId)
				.appendIn(" fendperiodid",periodIdList.toArray());
		// Each key column is filtered by the values seen at that position. Keys (1,10) and (2,20)
		// give col1 IN (1,2) and col2 IN (10,20), which also matches (1,20); such extra lists are
		// loaded, but callers read only the batch keys.
		if(logList!=null && !logList.isEmpty()){
			Object[] params = new Object[keys.length];
			for(int j=0;j<keys.length;j++){
				params[j] = new HashSet<Long>(MAX_RECORD_NUM);
			}
			Set<K> logKeys = logList.getData().keySet();
			for(K key : logKeys){
				int i=0;
				for (Long p : key.getKeyValues()) {
					((Set<Long>)params[i]).add(p);
					i++;
				}
			}
			for(int j=0;j<keys.length;j++){
				sql.append(" and ");
				sql.appendIn(keys[j],(((Set<Long>)params[j]).toArray()));
			}
		}

		// Callers rely on this order to find the range before and the range at a period.
		sql.append(" ORDER BY fendperiodid");
		return sql;
	}

	protected abstract String getLogTable();

	protected abstract String getLogSql();

	protected abstract String getUpdateLogCaledSql();

	private Object[] getLogParams( long orgId, long bookTypeId){
		return new Object[]{
				orgId,bookTypeId
		};
	}

	protected abstract K getPk(Row rs);

	protected abstract L getLogData(boolean reCal,Row rs);

	/**
	 * Runs the bill query with a caller-supplied handler instead of the batching path.
	 */
	protected Integer reCalculate(long orgId, long bookTypeId,long periodId,ResultSetHandler<Integer> handler) {
		return DB.query(ICT,getBillSql(),getBillParams(orgId,bookTypeId,periodId),handler);
	}

	protected abstract String getBillSql();

	/**
	 * The bill SQL of check subclasses takes orgId and periodId; the SQL of other subclasses also
	 * takes bookTypeId.
	 */
	protected Object[] getBillParams(long orgId, long bookTypeId,long periodId){
		if(this instanceof AcctCalculatorCheckAmt || this instanceof CfCalculatorCheckAmt){
			return new Object[]{
					orgId,periodId
			};
		}
		return new Object[]{
				orgId,bookTypeId,periodId
		};
	}

	/**
	 * Record SQL takes orgId, bookTypeId and periodId; each row is keyed by getPk and mapped by
	 * getNoCheckData.
	 */
	protected LogList<K> getNoCheckAmtData(long orgId, long bookTypeId,long periodId,boolean reCal) {
		LogList<K> logList = new LogList<>();
		if(reCal && (this instanceof AcctCalculatorPullAmt || this instanceof CfCalculatorPullAmt)){
			try(DataSet ds = DB.queryDataSet("AbstractCalculatorPuchAmt.getNoCheckAmtData",ICT,getRecordSql(),new Object[]{
					orgId, bookTypeId,periodId
			})){
				for (Row rs : ds) {
					K key = getPk(rs);
					logList.add(key,getNoCheckData(rs));
				}
			}

		}
		return logList;
	}

	/**
	 * Pull subclasses that reach the recalculation branch of getNoCheckAmtData need to override
	 * this and getRecordSql.
	 */
	protected L getNoCheckData(Row rs){
		return null;
	}

	protected String getRecordSql(){
		return "";
	}

	protected abstract String getTab();

	protected abstract String[] getKeyFields();

	protected abstract String getPullAmtSelectFields(boolean reCal);

	protected abstract String getCheckAmtSelectFields(boolean reCal);

	protected abstract D getPuchData(Row rs,boolean reCal);

	protected abstract List<BigDecimal> getNewPuchAmtParam(K pk, long periodId, L logData, D prePuchData,boolean reCal);
	protected abstract String getInsertPuchSql();

	private String getRemovePuchSql(int count) {
		StringBuilder sql = new StringBuilder();
		sql.append("delete from ").append(getTab())
				.append(" where fid in (").
				append(String.join(",", Collections.nCopies(count, "?"))).append(')');
		return sql.toString();
	}

	protected abstract String getUpdAmtSql(boolean reCal);

	protected abstract List<BigDecimal> getUpdatePuchAmtParam(long periodId, L logData,D puchData,D prePuchData,boolean reCal);

	protected abstract boolean equals(D puchData,BigDecimal[] amounts);

	protected abstract String getUpdCurrYAmtSql();

	protected abstract String getUpdLaterYAmtSql();

	/**
	 * storeDB asks for these only when the matching list in Params is non-empty.
	 */
	protected String getUpdateNoCheckSubAmtSql(){
		return null;
	}
	protected String getUpdateNoCheckAddAmtSql(){
		return null;
	}

	/**
	 * Gets the iterator positioned after puchRow (or a fresh one in the gap case) to adjust later
	 * ranges of the same key.
	 */
	protected abstract void dealNext(long periodId, L logData, Iterator<D> it, Params params,D puchRow);

	protected abstract void recalDealNext(long periodId, L logData, Iterator<D> it, Params params,D puchRow);

	protected abstract boolean isPuchZero(D puchRow,L logData,boolean reCal);

	protected abstract String[] getOrderBy();


	/**
	 * 金额为零时删除当前属期数据，并把上一条数据的结束期间改为当前数据的结束期间
	 * @param pullData 当前属期数据
	 * @param prePuchData 上一条数据
	 * @param puchLog 日志数据
	 * @param params 待执行的参数
	 * @param reCal 是否重算
	 * @return 删除时返回上一条数据，否则返回当前属期数据
	 */
	public D dealInvalidPeriod(D pullData,D prePuchData,L puchLog,Params params,boolean reCal){
		if(isPuchZero(pullData,puchLog,reCal)){
			params.addRemovePuchId(pullData.getId());
			if(prePuchData!=null){
				params.addUpdateEndPeriodParam(new Object[]{pullData.getEndPeriodId(),prePuchData.getId()});
			}
			return prePuchData;
		}
		return pullData;
	}

	/**
	 * Column whose value becomes the batch period passed to the range lookup.
	 */
	protected String getPeriodField() {
		return "fperiodid";
	}


	public OperationType getOperationType() {
		return operationType;
	}

	public void setOperationType(OperationType operationType) {
		this.operationType = operationType;
	}

	/**
	 * Collects one batch's statement parameters for storeDB; each list feeds one batched
	 * statement.
	 */
	protected class Params{
		private List<Object[]> newAmtParams = new ArrayList<>();
		private List<Object[]> updateEndPeriodParams = new ArrayList<>();
		private List<Object[]> updateAmtParams = new ArrayList<>();
		private List<Object[]> updateCurrYAmtParams = new ArrayList<>();
		private List<Object[]> updateLaterYAmtParams = new ArrayList<>();
		private List<Object[]> updateNoCheckSubParams = new ArrayList<>();
		private List<Object[]> updateNoCheckAddParams = new ArrayList<>();
		/**
		 * A set, so a row queued for deletion twice is deleted once.
		 */
		private Set<Long> removePuchIds = new HashSet<>();
		public void addNewAmtParam(Object[] param){
			newAmtParams.add(param);
		}
		public List<Object[]> getNewAmtParams(){
			return newAmtParams;
		}
		public void addUpdateEndPeriodParam(Object[] param){
			updateEndPeriodParams.add(param);
		}
		public List<Object[]> getUpdateEndPeriodParams(){
			return updateEndPeriodParams;
		}
		public void addUpdateAmtParam(Object[] param){
			updateAmtParams.add(param);
		}
		public List<Object[]> getUpdateAmtParams(){
			return updateAmtParams;
		}
		public void addUpdateCurrYAmtParam(Object[] param){
			updateCurrYAmtParams.add(param);
		}
		public List<Object[]> getUpdateCurrYAmtParams(){
			return updateCurrYAmtParams;
		}
		public void addUpdateLaterYAmtParam(Object[] param){
			updateLaterYAmtParams.add(param);
		}
		public List<Object[]> getUpdateLaterYAmtParams(){
			return updateLaterYAmtParams;
		}
		public void addUpdateNoCheckSubParams(Object[] param){
			updateNoCheckSubParams.add(param);
		}
		public List<Object[]> getUpdateNoCheckSubAmtParams(){
			return updateNoCheckSubParams;
		}
		public void addUpdateNoCheckAddParams(Object[] param){
			updateNoCheckAddParams.add(param);
		}
		public List<Object[]> getUpdateNoCheckAddAmtParams(){
			return updateNoCheckAddParams;
		}
		public void addRemovePuchId(long puchId){
			removePuchIds.add(puchId);
		}

		public Set<Long> getRemovePuchIds() {
			return removePuchIds;
		}
	}

}
