/*
 * Declares a whole-book calculation and a period-bounded recalculation, both returning int.
 */
package kd.fi.ict.pullcheck;

public interface ICalculatorPuchAmt {

	public int calculate(long orgId, long bookTypeId);
	
	public int reCalculate(long orgId, long bookTypeId, long periodId);
	
}
