/*
 * Identifies one amount log entry. It uses the inherited key of recon scheme, account table,
 * account master id, currency, assgrp and oporg, and adds the source record id, org, book type and
 * two period ids. It can be built from an algo Row or from a record DynamicObject plus one of its
 * entries. equals and hashCode agree on the inherited fields plus record id, org, book type and
 * period and leave oriPeriodId out, while getKeyValues includes it.
 */
package kd.fi.ict.pullcheck.acct;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class AcctPuchAmtLogKey extends AcctPuchAmtKey {

	private long relRecordId;
	private long orgId;
	private long bookTypeId;
	private long periodId;
	private long oriPeriodId;
	
	public AcctPuchAmtLogKey(Row row) {
		super(row.getLong("reconscheme"),row.getLong("accounttable"),row.getLong("account.masterid"),row.getLong("currency"),row.getLong("assgrp"),row.getLong("oporg"));
		this.relRecordId = row.getLong("id");
		this.orgId = row.getLong("org");
		this.bookTypeId = row.getLong("booktype");
		this.periodId = row.getLong("period");
		this.oriPeriodId = row.getLong("ori_period");
	}

	/**
	 * This path reads no ori_period, so oriPeriodId stays 0.
	 */
	public AcctPuchAmtLogKey(DynamicObject record,DynamicObject entry) {
		super(entry.getLong("reconscheme.id"),entry.getLong("accountaccounttable.id"),entry.getLong("account.masterid"), entry.getLong("currency.id"), entry.getLong("assgrp.id"), entry.getLong("oporg.id"));
		this.relRecordId = record.getLong("id");
		this.orgId = record.getLong("org");
		this.bookTypeId = record.getLong("booktype");
		this.periodId = record.getLong("period");
	}

	@Override
	public long[] getKeyValues() {
		// oriPeriodId sits fifth, before periodId, even though equals ignores it, so two equal
		// keys can yield different arrays.
		return new long[] {getReconSchemeId(),getRelRecordId(),getOrgId(),getBookTypeId(),oriPeriodId,getPeriodId(),getAccountTableId(),getAccountId(),getCurrencyId(),getAssgrpId(),getOpOrgId()};
	}

	public long getRelRecordId() {
		return relRecordId;
	}

	public long getOrgId() {
		return orgId;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public long getPeriodId() {
		return periodId;
	}
	
	/**
	 * periodId feeds hashCode and equals, so changing it on a key already stored in a hash map or
	 * set leaves the key in the wrong bucket.
	 */
	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (int) (bookTypeId ^ (bookTypeId >>> 32));
		result = prime * result + (int) (orgId ^ (orgId >>> 32));
		result = prime * result + (int) (periodId ^ (periodId >>> 32));
		result = prime * result + (int) (relRecordId ^ (relRecordId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (this == obj) {
			return true;
		}

		if (!super.equals(obj)) {
			return false;
		}

		// Requiring the exact same class keeps equality symmetric between this key, its parent
		// type and any other subclass.
		if (getClass() != obj.getClass()) {
			return false;
		}

		AcctPuchAmtLogKey other = (AcctPuchAmtLogKey) obj;
		if (bookTypeId != other.bookTypeId) {
			return false;
		}

		if (orgId != other.orgId) {
			return false;
		}

		if (periodId != other.periodId) {
			return false;
		}
		
		if (relRecordId != other.relRecordId) {
			return false;
		}
		
		return true;
	}

	@Override
	public String toString() {
		return "voucherId="+relRecordId+",orgId=" + orgId + ", bookTypeId=" + bookTypeId
				+ ", periodId=" + periodId +","
				+ super.toString();
	}
}
