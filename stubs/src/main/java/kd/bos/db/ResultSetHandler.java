// Stand-in for the platform API (kd.bos.db): reads a JDBC result set into a value for DB.query.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
