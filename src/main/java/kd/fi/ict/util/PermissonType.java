/*
 * Permission items, each holding the permission id string that getPermId returns.
 */
package kd.fi.ict.util;

/**
 * 权限项
 */
public enum PermissonType {
    /** 集团内部交易拉取 */
    JTNBJYPULL("ict_pulldata"),
    /** 集团内部交易初始化 */
    JTNBJYINIT("ict_initdata");

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
