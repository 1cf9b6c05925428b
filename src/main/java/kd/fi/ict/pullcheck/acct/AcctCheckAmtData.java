/*
 * Data record that adds check-side amounts to the pull amounts held by AcctPullAmtData: begin,
 * period debit and credit, year debit and credit, end, and a "curc" debit and credit pair, each
 * kept in foreign and local currency. No field has a default, so each stays null until a setter
 * runs. Arithmetic and compareTo calls on an unset field, such as those in the calculator's zero
 * test, would then fail. The calculator fills every field from a database row.
 */
package kd.fi.ict.pullcheck.acct;

import java.math.BigDecimal;

public class AcctCheckAmtData
  extends AcctPullAmtData
{
  /**
   * Opening balance on the check side; the calculator copies the previous record's check end
   * amounts into a new record's begin.
   */
  private BigDecimal checkBeginFor;
  private BigDecimal checkBeginLocal;
  /**
   * Per-period check debit and credit; the calculator selects these columns only when
   * recalculating.
   */
  private BigDecimal checkDebitFor;
  private BigDecimal checkCreditFor;
  private BigDecimal checkDebitLocal;
  private BigDecimal checkCreditLocal;
  /**
   * Check totals for the year so far; a new record continues them only while the previous record
   * lies in the same year.
   */
  private BigDecimal checkYearDebitFor;
  private BigDecimal checkYearDebitLocal;
  private BigDecimal checkYearCreditFor;
  private BigDecimal checkYearCreditLocal;
  /**
   * Closing check balance; it seeds both begin and end of the next record the calculator inserts.
   */
  private BigDecimal checkEndFor;
  private BigDecimal checkEndLocal;
  /**
   * The curc debit and credit pair, which must be zero along with the other period amounts for the
   * calculator's zero test to pass.
   */
  private BigDecimal curcDebitFor;
  private BigDecimal curcCreditFor;
  private BigDecimal curcDebitLocal;
  private BigDecimal curcCreditLocal;
  
  /**
   * The id is passed straight to AcctPullAmtData, which holds it.
   */
  public AcctCheckAmtData(long id)
  {
    super(id);
  }
  
  /**
   * The accessors below only read and write their field; none copies or checks its value.
   */
  public BigDecimal getCheckBeginFor()
  {
    return this.checkBeginFor;
  }
  
  public void setCheckBeginFor(BigDecimal checkBeginFor)
  {
    this.checkBeginFor = checkBeginFor;
  }
  
  public BigDecimal getCheckBeginLocal()
  {
    return this.checkBeginLocal;
  }
  
  public void setCheckBeginLocal(BigDecimal checkBeginLocal)
  {
    this.checkBeginLocal = checkBeginLocal;
  }
  
  public BigDecimal getCheckDebitFor()
  {
    return this.checkDebitFor;
  }
  
  public void setCheckDebitFor(BigDecimal checkDebitFor)
  {
    this.checkDebitFor = checkDebitFor;
  }
  
  public BigDecimal getCheckCreditFor()
  {
    return this.checkCreditFor;
  }
  
  public void setCheckCreditFor(BigDecimal checkCreditFor)
  {
    this.checkCreditFor = checkCreditFor;
  }
  
  public BigDecimal getCheckDebitLocal()
  {
    return this.checkDebitLocal;
  }
  
  public void setCheckDebitLocal(BigDecimal checkDebitLocal)
  {
    this.checkDebitLocal = checkDebitLocal;
  }
  
  public BigDecimal getCheckCreditLocal()
  {
    return this.checkCreditLocal;
  }
  
  public void setCheckCreditLocal(BigDecimal checkCreditLocal)
  {
    this.checkCreditLocal = checkCreditLocal;
  }
  
  public BigDecimal getCheckYearDebitFor()
  {
    return this.checkYearDebitFor;
  }
  
  public void setCheckYearDebitFor(BigDecimal checkYearDebitFor)
  {
    this.checkYearDebitFor = checkYearDebitFor;
  }
  
  public BigDecimal getCheckYearDebitLocal()
  {
    return this.checkYearDebitLocal;
  }
  
  public void setCheckYearDebitLocal(BigDecimal checkYearDebitLocal)
  {
    this.checkYearDebitLocal = checkYearDebitLocal;
  }
  
  public BigDecimal getCheckYearCreditFor()
  {
    return this.checkYearCreditFor;
  }
  
  public void setCheckYearCreditFor(BigDecimal checkYearCreditFor)
  {
    this.checkYearCreditFor = checkYearCreditFor;
  }
  
  public BigDecimal getCheckYearCreditLocal()
  {
    return this.checkYearCreditLocal;
  }
  
  public void setCheckYearCreditLocal(BigDecimal checkYearCreditLocal)
  {
    this.checkYearCreditLocal = checkYearCreditLocal;
  }
  
  public BigDecimal getCheckEndFor()
  {
    return this.checkEndFor;
  }
  
  public void setCheckEndFor(BigDecimal checkEndFor)
  {
    this.checkEndFor = checkEndFor;
  }
  
  public BigDecimal getCheckEndLocal()
  {
    return this.checkEndLocal;
  }
  
  public void setCheckEndLocal(BigDecimal checkEndLocal)
  {
    this.checkEndLocal = checkEndLocal;
  }
  
  public BigDecimal getCurcDebitFor()
  {
    return this.curcDebitFor;
  }
  
  public void setCurcDebitFor(BigDecimal curcDebitFor)
  {
    this.curcDebitFor = curcDebitFor;
  }
  
  public BigDecimal getCurcCreditFor()
  {
    return this.curcCreditFor;
  }
  
  public void setCurcCreditFor(BigDecimal curcCreditFor)
  {
    this.curcCreditFor = curcCreditFor;
  }
  
  public BigDecimal getCurcDebitLocal()
  {
    return this.curcDebitLocal;
  }
  
  public void setCurcDebitLocal(BigDecimal curcDebitLocal)
  {
    this.curcDebitLocal = curcDebitLocal;
  }
  
  public BigDecimal getCurcCreditLocal()
  {
    return this.curcCreditLocal;
  }
  
  public void setCurcCreditLocal(BigDecimal curcCreditLocal)
  {
    this.curcCreditLocal = curcCreditLocal;
  }
}
