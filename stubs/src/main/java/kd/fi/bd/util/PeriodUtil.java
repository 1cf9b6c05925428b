// Stand-in for the platform API (kd.fi.bd.util): period-id arithmetic. id = periodtype * TYPE_PERIOD_L + year * YEAR_PERIOD_L + number.
package kd.fi.bd.util;

public class PeriodUtil {
    public static final long YEAR_PERIOD_L = 10000L;
    public static final long TYPE_PERIOD_L = 100000000L;
}
