// Stand-in for the platform API (kd.fi.bd.util): account versioning helper; the project only uses its class name as a query key.
package kd.fi.bd.util;

public class AccountVersionUtil {
    private AccountVersionUtil() {
    }
}
