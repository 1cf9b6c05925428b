/*
 * Identifies one account amount line by reconciliation scheme, account table, account, currency,
 * assgrp and op org. The last four are kept in the base Key, and this class adds the two account
 * ids. Equality compares the base fields first and then both account ids.
 */
package kd.fi.ict.pullcheck.acct;

import kd.fi.ict.pullcheck.Key;

public class AcctPuchAmtKey
  extends Key
{
  private long accountId;
  private long accountTableId;
  
  /**
   * The parameters come in a different order from the super call, so callers must pass the account
   * table and account ids second and third.
   */
  public AcctPuchAmtKey(long reconSchemeId, long accountTableId, long accountId, long currencyId, long assgrpId, long opOrgId)
  {
    super(reconSchemeId, currencyId, assgrpId, opOrgId);
    this.accountTableId = accountTableId;
    this.accountId = accountId;
  }
  
  public long getAccountId()
  {
    return this.accountId;
  }
  
  public long getAccountTableId()
  {
    return this.accountTableId;
  }
  
  @Override
  public long[] getKeyValues()
  {
    // Returns the six ids in the same order as the constructor parameters.
    return new long[] { getReconSchemeId(), this.accountTableId, this.accountId, getCurrencyId(), getAssgrpId(), getOpOrgId() };
  }
  
  @Override
  public int hashCode()
  {
    int prime = 31;
    // Starts from the base Key hash so that equal keys, which also match in all base fields, hash
    // alike.
    int result = super.hashCode();
    result = prime * result + (int)(this.accountId ^ this.accountId >>> 32);
    return prime * result + (int)(this.accountTableId ^ this.accountId >>> 32);
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (obj == null) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    // Base fields are compared before the class check, so a plain Key or another subclass with
    // matching base fields still needs the class test to be rejected.
    if (!super.equals(obj)) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    AcctPuchAmtKey other = (AcctPuchAmtKey)obj;
    if (this.accountId != other.accountId) {
      return false;
    }
    if (this.accountTableId != other.accountTableId) {
      return false;
    }
    return true;
  }
  
  @Override
  public String toString()
  {
    return "accountTableId:" + this.accountTableId + "," + "accountId:" + this.accountId + "," + super.toString();
  }
}
