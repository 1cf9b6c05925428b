/*
 * Identifies one pulled cash-flow amount record by adding the source record id, org, book type and
 * period to the fields of the parent CfPuchAmtKey. A key is built either from a query Row, whose
 * plain columns such as reconscheme and period are read directly, or from a DynamicObject, whose
 * referenced ids such as org.id and period.id are read. equals and hashCode extend the parent's
 * versions, so these keys can serve in hash-based maps and sets.
 */
package kd.fi.ict.pullcheck.cf;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 用来标识一条记录是唯一的
 * 
 *
 */
public class CfPuchAmtLogKey extends CfPuchAmtKey {
	private long relRecordId;
	private long orgId;
	private long bookTypeId;
	private long periodId;
	private long oriPeriodId;

	/**
	 * Takes every parent-key id from the row's own columns; the cash-flow item comes from
	 * cashflowitem.masterid.
	 */
	public CfPuchAmtLogKey(Row row) {
		this(row, row.getLong("reconscheme"), row.getLong("cashflowitem.masterid"), row.getLong("assgrp"),
				row.getLong("oporg"));
	}

	/**
	 * Delegation reads period from the row first; the assignment afterwards replaces it with the
	 * given period.
	 */
	public CfPuchAmtLogKey(Row row, long periodId) {
		this(row);
		this.periodId = periodId;
	}

	/**
	 * Callers supply the scheme, item, assgrp and oporg ids themselves, so the row's own columns
	 * for these are ignored; only currency comes from the row.
	 */
	public CfPuchAmtLogKey(Row row, long reconSchemeId, long cfItemId, long assgrpId, long opOrgId) {
		super(reconSchemeId, cfItemId, row.getLong("currency"), assgrpId, opOrgId);
		this.relRecordId = row.getLong("id");
		this.orgId = row.getLong("org");
		this.bookTypeId = row.getLong("booktype");
		this.periodId = row.getLong("period");
		this.oriPeriodId = row.getLong("ori_period");
	}

	/**
	 * Passes 0 for the assgrp and oporg ids, so such a key equals only keys that also hold 0 in
	 * both.
	 */
	public CfPuchAmtLogKey(DynamicObject record, long reconSchemeId, long cfItemId) {
		this(record, reconSchemeId, cfItemId, 0, 0);
	}

	/**
	 * oriPeriodId is not read on this path and keeps its default of 0.
	 */
	public CfPuchAmtLogKey(DynamicObject record, long reconSchemeId, long cfItemId, long assgrpId, long oporgId) {
		super(reconSchemeId, cfItemId, record.getLong("currency.id"), assgrpId, oporgId);
		this.relRecordId = record.getLong("id");
		this.orgId = record.getLong("org.id");
		this.bookTypeId = record.getLong("booktype.id");
		this.periodId = record.getLong("period.id");
	}

	@Override
	public long[] getKeyValues() {
		return new long[] {
				getReconSchemeId(), relRecordId, orgId,
				bookTypeId, oriPeriodId, periodId,
				getCfItemId(),getCurrencyId(),
				getAssgrpId(),getOpOrgId()};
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
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Each long is folded to an int by XOR-ing its high and low 32 bits, the same result as
		// Long.hashCode.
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
		// The parent's fields are compared before the class check and before this class's four
		// fields.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CfPuchAmtLogKey other = (CfPuchAmtLogKey) obj;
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
		return "voucherId=" + relRecordId + ", orgId=" + orgId + ", bookTypeId=" + bookTypeId + ", periodId=" + periodId + ","
				+ super.toString();
	}
	
}
