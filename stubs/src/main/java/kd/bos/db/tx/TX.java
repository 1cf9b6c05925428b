// Stand-in for the platform API (kd.bos.db.tx): opens transaction scopes on the thread's connection; the outermost
// scope turns autocommit off, inner scopes nest as savepoints.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew(String name) {
        Connection conn = DB.connection();
        Deque<TXHandle> scopes = SCOPES.get();
        try {
            TXHandle handle;
            if (scopes.isEmpty()) {
                conn.setAutoCommit(false);
                handle = new TXHandle(conn, null);
            } else {
                handle = new TXHandle(conn, conn.setSavepoint());
            }
            scopes.push(handle);
            return handle;
        } catch (SQLException e) {
            throw new RuntimeException("cannot open transaction " + name + ": " + e.getMessage(), e);
        }
    }
}
