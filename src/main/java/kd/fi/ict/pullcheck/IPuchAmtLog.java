/*
 * Contract for turning record arrays or audit rows into deduct and add log entries, for plain and
 * check amounts, then storing a LogList and updating amounts per operation type. Three constant
 * sets group operation types, and the default methods test membership in two of them.
 */
package kd.fi.ict.pullcheck;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.business.cancelcheck.bean.AuditRecordRow;
import kd.fi.ict.enums.OperationType;

public interface IPuchAmtLog {

	 /**
	  * Interface fields are implicitly public static final. PULLDATA, IMPORTDATA and DELETE make
	  * isUpdatePullAmt return true.
	  */
	 Set<OperationType> updatePullAmtOp = new LinkedHashSet<>(
            Arrays.asList(OperationType.PULLDATA, OperationType.IMPORTDATA, OperationType.DELETE));
	 
	 /**
	  * No default method reads this set, so implementations test it themselves.
	  */
	 Set<OperationType> updateCheckAmtOp = new LinkedHashSet<>(
            Arrays.asList(OperationType.MANUALCHECK, OperationType.AUTOCHECK, OperationType.CANCELCHECK));
	 
	 /**
	  * CFRNEXTPERIOD and CANNEXTPERIOD are the only types for which isNextPeriod returns true.
	  */
	 Set<OperationType> updateNoCheckAmtOp = new LinkedHashSet<>(
	            Arrays.asList(OperationType.CFRNEXTPERIOD, OperationType.CANNEXTPERIOD));
	 

	void setDeductLog(DynamicObject[] allRecords, OperationType operationType);
	
	void setAddLog(DynamicObject[] allRecords, OperationType operationType);
	
	void setDeductCheckLog(DynamicObject[] allRecords, OperationType operationType);
	
	void setDeductCheckLog(List<AuditRecordRow> allRecords, OperationType operationType);
	
	void setAddCheckLog(DynamicObject[] allRecords, OperationType operationType);
	
	List<Object> setAddDisableCheckLog(List<AuditRecordRow> allRecords, OperationType operationType);

	void storeLog(LogList logList, OperationType operationType);
	
	void updateAmt(OperationType operationType);
	
	/**
	 * Because BookKey compares org and book type ids, a set holds each pair once.
	 */
	void updateAmt(Set<BookKey> bookKeySet, OperationType operationType);
	
	default boolean isUpdatePullAmt(OperationType operationType) {
        return updatePullAmtOp.contains(operationType);
    }
	
	default boolean isNextPeriod(OperationType operationType) {
        return updateNoCheckAmtOp.contains(operationType);
    }
}
