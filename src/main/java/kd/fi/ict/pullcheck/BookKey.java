/*
 * Identifies a book by organization id and book type id, so the two kinds of log key, or raw ids,
 * reduce to one hash key. Equality and hashing use only these two fields, which lets it serve in
 * the book sets passed to IPuchAmtLog.updateAmt.
 */
package kd.fi.ict.pullcheck;

import kd.fi.ict.pullcheck.acct.AcctPuchAmtLogKey;
import kd.fi.ict.pullcheck.cf.CfPuchAmtLogKey;

public class BookKey {
	private long orgId;
	private long bookTypeId;
	
	public BookKey(AcctPuchAmtLogKey key) {
		this.orgId = key.getOrgId();
		this.bookTypeId = key.getBookTypeId();
	}
	
	public BookKey(CfPuchAmtLogKey key) {
		this.orgId = key.getOrgId();
		this.bookTypeId = key.getBookTypeId();
	}
	
	public BookKey(long orgId, long bookTypeId) {
		this.orgId = orgId;
		this.bookTypeId = bookTypeId;
	}
	
	public long getOrgId() {
		return orgId;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds each 64-bit id into an int by XOR of its high and low halves, the same mix
		// Long.hashCode uses.
		result = prime * result + (int) (bookTypeId ^ (bookTypeId >>> 32));
		result = prime * result + (int) (orgId ^ (orgId >>> 32));
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BookKey other = (BookKey) obj;
		if (bookTypeId != other.bookTypeId)
			return false;
		if (orgId != other.orgId)
			return false;
		return true;
	}


	@Override
	public String toString() {
		return "BookKey [orgId=" + orgId + ", bookTypeId=" + bookTypeId + "]";
	}
	
}
