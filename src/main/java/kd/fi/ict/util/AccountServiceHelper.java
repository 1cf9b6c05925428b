/*
 * Finds descendants of accounts or cash-flow items by longnumber prefix, within the base data
 * visible to an org. getChildrenIds first finds the item by masterid. queryDescendants then
 * collects the masterids of all rows whose longnumber starts with that item's longnumber, keeping
 * only leaves if asked. getAllLeafAccountMasterIds does the same for many accounts within one
 * account table and always keeps only leaves.
 */
package kd.fi.ict.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 科目、现金流量项目的层级查询
 */
public class AccountServiceHelper {

    private static final String ACCOUNT = "bd_accountview";
    private static final String CASHFLOWITEM = "gl_cashflowitem";

    /**
     * 组织可用的科目及其下级科目的masterid
     * @param includeSelf 是否包含科目本身
     * @param onlyLeaf 是否只取明细科目
     */
    public static Set<Long> getChildrenIdsByAcctNumber(Long orgId, Long masterId, boolean includeSelf, boolean onlyLeaf) {
        return getChildrenIds(ACCOUNT, orgId, masterId, includeSelf, onlyLeaf);
    }

    /**
     * 组织可用的现金流量项目及其下级项目的masterid
     * @param includeSelf 是否包含项目本身
     * @param onlyLeaf 是否只取明细项目
     */
    public static Set<Long> getChildrenIdsByCfItemNumber(Long orgId, Long masterId, boolean includeSelf, boolean onlyLeaf) {
        return getChildrenIds(CASHFLOWITEM, orgId, masterId, includeSelf, onlyLeaf);
    }

    /**
     * 科目表中科目的所有明细科目masterid
     */
    public static List<Long> getAllLeafAccountMasterIds(Long orgId, Long accountTableId, List<Long> masterIds) {
        // The same two filters limit both the seed query and the descendant query, so descendants
        // stay inside the account table.
        List<QFilter> scope = Arrays.asList(BaseDataServiceHelper.getBaseDataFilter(ACCOUNT, orgId),
                new QFilter("accounttable", "=", accountTableId));
        Collection<DynamicObject> items = QueryServiceHelper.query(ACCOUNT, "longnumber",
                new QFilter[]{scope.get(0), scope.get(1), new QFilter("masterid", "in", masterIds)});
        // Leaf accounts in masterIds are included themselves. The list order follows the HashSet,
        // not the input.
        return new ArrayList<>(queryDescendants(ACCOUNT, scope, items, true));
    }

    /**
     * 可取内部公司的核算维度取值来源
     */
    public static List<String> getValueSource() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList("bos_org", "bd_customer", "bd_supplier", "bd_bizpartner");
    }

    private static Set<Long> getChildrenIds(String entity, Long orgId, Long masterId, boolean includeSelf, boolean onlyLeaf) {
        QFilter scope = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
        Collection<DynamicObject> items = QueryServiceHelper.query(entity, "longnumber",
                new QFilter[]{scope, new QFilter("masterid", "=", masterId)});
        // An item matches its own prefix, so it is included unless onlyLeaf is set and it is not a
        // leaf. An unknown masterid gives an empty set.
        Set<Long> ids = queryDescendants(entity, Collections.singletonList(scope), items, onlyLeaf);
        if (!includeSelf) {
            // This removal works because the set holds masterids, the same kind of id as the
            // argument.
            ids.remove(masterId);
        }
        return ids;
    }

    /**
     * 范围内长编码以items的长编码开头的项目masterid
     */
    private static Set<Long> queryDescendants(String entity, List<QFilter> scope, Collection<DynamicObject> items, boolean onlyLeaf) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject item : items) {
            List<QFilter> filters = new ArrayList<>(scope);
            // An item with longnumber L matches every in-scope row whose longnumber starts with L,
            // including the item itself.
            filters.add(new QFilter("longnumber", "like", item.getString("longnumber") + "%"));
            for (DynamicObject child : QueryServiceHelper.query(entity, "masterid,isleaf", filters.toArray(new QFilter[0]))) {
                // With onlyLeaf false, every matched row is kept.
                if (!onlyLeaf || child.getBoolean("isleaf")) {
                    ids.add(child.getLong("masterid"));
                }
            }
        }
        return ids;
    }
}
