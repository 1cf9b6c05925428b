// Stand-in for the platform API (kd.bos.db.tx): one transaction scope; close() commits it, or undoes it when
// markRollback() was called (the outermost scope by rollback, an inner one back to its savepoint).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

public class TXHandle implements AutoCloseable {
    private final Connection conn;
    private final Savepoint savepoint;
    private boolean rollback;

    TXHandle(Connection conn, Savepoint savepoint) {
        this.conn = conn;
        this.savepoint = savepoint;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.SCOPES.get().remove(this);
        try {
            if (savepoint != null) {
                if (rollback) {
                    conn.rollback(savepoint);
                } else {
                    conn.releaseSavepoint(savepoint);
                }
            } else {
                if (rollback) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new RuntimeException("cannot end transaction: " + e.getMessage(), e);
        }
    }
}
