/*
 * Holds one static helper that hands back a new HasPermOrgResult made with its no-argument
 * constructor.
 */
package kd.fi.ict.accsys;

import kd.bos.permission.api.HasPermOrgResult;

/**
 * 核算体系工具
 */
public class AccSysUtil {

    /**
     * 当前用户在实体权限项上有权的核算组织
     */
    public static HasPermOrgResult getAllPermOrgs(String entityId, String permItemId) {
        return new HasPermOrgResult();
    }
}
