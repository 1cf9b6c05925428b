// Stand-in for the platform API (kd.bos.ext.fi.accountref): the account table an org's book uses (from gl_accountbook, one table per book).
package kd.bos.ext.fi.accountref;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AccountRefUtils {
    public static Long getCurDateAccountTableId(Long orgId, Long bookTypeId, Date date) {
        return DB.query(DBRoute.of("fi"), "SELECT faccounttableid FROM t_gl_accountbook WHERE forgid = ? AND fbooktypeid = ?",
                new Object[]{orgId, bookTypeId}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
