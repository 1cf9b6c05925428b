/*
 * Mutable holder for one record's id together with its org, book type, period range, opOrgId,
 * account table, account and cfitem ids. Only the id is set by the constructor.
 */
package kd.fi.ict.pullcheck;

public class Data{
	private long id;
	private long orgId;
	private long bookTypeId;
	/**
	 * periodId and endPeriodId are independent setters; nothing here checks that the start is not
	 * after the end.
	 */
	private long periodId;
	private long endPeriodId;
	private long opOrgId;
	private long accountTableId;
	private long accountId;
	private long cfitemId;
	
	/**
	 * Every other id stays 0 until its setter runs, so a caller reading 0 cannot tell an unset
	 * field from a stored 0.
	 */
	public Data(long id) {
		super();
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public long getEndPeriodId() {
		return endPeriodId;
	}

	public void setEndPeriodId(long endPeriodId) {
		this.endPeriodId = endPeriodId;
	}

	public long getAccountTableId() {
		return accountTableId;
	}

	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}

	public long getOpOrgId() {
		return opOrgId;
	}

	public void setOpOrgId(long opOrgId) {
		this.opOrgId = opOrgId;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public long getCfitemId() {
		return cfitemId;
	}

	public void setCfitemId(long cfitemId) {
		this.cfitemId = cfitemId;
	}
}
