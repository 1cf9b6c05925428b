/*
 * Mutable amount record that is combined in place with another, negated, or tested for zero.
 */
package kd.fi.ict.pullcheck;

public interface Log{
	
	void add(Log rhs);
	
	void subtract(Log rhs);
	
	void negate();
	
	boolean isZero();
}
