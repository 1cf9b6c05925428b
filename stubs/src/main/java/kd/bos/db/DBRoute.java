// Stand-in for the platform API (kd.bos.db): names a database route; every route reaches the one database of DB.
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
