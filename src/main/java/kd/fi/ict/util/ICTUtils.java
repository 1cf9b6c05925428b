/*
 * Expands a set of organisations to all their descendants in bos_org. It works breadth first,
 * querying one level at a time for orgs whose parent is in the current level. It stops when a
 * level adds nothing new, so an empty input returns an empty set without querying.
 */
package kd.fi.ict.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集团内部交易工具
 */
public class ICTUtils {

    /**
     * 组织及其所有下级组织
     * @param orgIds 组织
     * @param includeSelf 是否包含组织本身
     * @return 可修改的组织集合
     */
    public static Set<Long> getChildOrgId(Set<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new HashSet<>(orgIds);
        Set<Long> parents = orgIds;
        while (!parents.isEmpty()) {
            Set<Long> children = new HashSet<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "in", parents).toArray())) {
                // Only ids not yet in the result seed the next level, so an org reached twice or a
                // cycle in parent links cannot loop forever.
                if (result.add(org.getLong("id"))) {
                    children.add(org.getLong("id"));
                }
            }
            parents = children;
        }
        if (!includeSelf) {
            // This also drops a given org that is a descendant of another given org; for input {1,
            // 2} where 2 is a child of 1, 2 is not returned.
            result.removeAll(orgIds);
        }
        return result;
    }
}
