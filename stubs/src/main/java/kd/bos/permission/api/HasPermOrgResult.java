// Stand-in for the platform API (kd.bos.permission.api): the orgs the current user may act on — every org in bos_org (t_org_org).
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class HasPermOrgResult {

    public boolean hasAllOrgPerm() {
        return true;
    }

    public List<Long> getHasPermOrgs() {
        return DB.query(DBRoute.of("fi"), "SELECT fid FROM t_org_org ORDER BY fid", new Object[0], rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }
}
