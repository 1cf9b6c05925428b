/*
 * Reads puch amounts from ict_cfpuchamt for a set of organizations, a book type and a period
 * range, and sums them per combination of the selected non-amount fields. When a cash-flow item
 * field is selected, it also adds summed rows for every parent item. Both entry points check the
 * periods and then call buildFilter, whose parseFilter step looks items up in gl_cashflowitem and
 * fills the CFITEMIDS, LEAFCFITEMIDS and ALLCFITEMSET instance fields. getCashFlow must run after
 * that, because its rollup through sumCfitemData and accountSum reads those fields. The two entry
 * points differ only in whether a caller-supplied entity type is used for the query.
 */
package kd.fi.ict.puchamt.cf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ict.puchamt.CfPuchAmtQueryExecutor;

public class CfPuchAmtQueryExecutorImpl implements CfPuchAmtQueryExecutor {

    /**
     * Floors a period id for the year-amount window: in long arithmetic, 20230006 / 10000 * 10000
     * gives 20230000.
     */
    public static final Long YEAR_PERIOD_L = 10000L;

    private static final List<String> AMOUNT_FIELDS
            = Arrays.asList("pamount", "camount", "curamount", "curnamount", "nocheckamount");

    private static final List<String> YEAR_AMOUNT_FIELDS
            = Arrays.asList("pyearamount", "cyearamount");

    private static final String CFITEM_SELECTOR = "id,number, masterid, parent.masterid pmasterid, isleaf, direction";

    // 过滤条件命中的现金流量项目id
    private Set<Long> CFITEMIDS = new HashSet<>();

    /**
     * Master ids of the leaf items reached from the filtered items; parseFilter turns them into a
     * cfitem filter on the amount query.
     */
    private Set<Long> LEAFCFITEMIDS = new HashSet<>();

    /**
     * Deduplicated item rows, each with its own master id and its parent's master id, which
     * accountSum joins against to climb from an item to its parent; set in parseFilter.
     */
    private DataSet ALLCFITEMSET;

    /**
     * Marks rows in accountSum's result: "true" for the grouped amount rows and "false" for
     * rolled-up parent rows.
     */
    private static final String TAG_LEAF = "_tag_leaf";

    @Override
    public DataSet getCfPuchAmt(CfPuchAmtQueryParam param) {
        checkPeriod(param.getBeginPeriodId(), param.getEndPeriodId());

        List<QFilter> filterList = buildFilter(param);
        return getCashFlow(filterList.toArray(new QFilter[filterList.size()]), param, null);
    }

    @Override
    public DataSet getCfPuchAmtEntity(CfPuchAmtQueryParam param, MainEntityType cashflowEntity) {
        checkPeriod(param.getBeginPeriodId(), param.getEndPeriodId());

        List<QFilter> filterList = buildFilter(param);
        return getCashFlow(filterList.toArray(new QFilter[filterList.size()]), param, cashflowEntity);
    }


    private DataSet getCashFlow(QFilter[] filters, CfPuchAmtQueryParam param, MainEntityType cashflowEntity) {
        StringBuilder aliasField = new StringBuilder();
        Map<String, String> sumSelectMap = new HashMap<>();
        Map<String, String> groupSelectMap = new HashMap<>();
        StringBuffer groupByField = new StringBuffer();
        DataSet cashFlowData;

        // Changes the caller's param object itself by adding the item direction, because
        // accountSum needs a direction column to decide signs when rolling up.
        if (!param.getSelector().contains("cfitem.direction")) {
            param.setSelector(param.getSelector() + ",cfitem.direction direction");
        }
        // Splits each trimmed entry into a name and an alias. Names in the amount lists become
        // sums, every other entry becomes a group-by key, and the alias list fixes the order of
        // the returned columns.
        String[] strField = param.getSelector().split(",");
        Set<String> selectSet = new LinkedHashSet<>(strField.length);
        for (int i = 0; i < strField.length; i++) {
            String field = strField[i].trim();
            selectSet.add(field);
            PropertyField pField = new PropertyField(field);
            String name = pField.getName();
            String alias = pField.getAlias();
            aliasField.append(alias).append(",");
            if (AMOUNT_FIELDS.contains(name) || YEAR_AMOUNT_FIELDS.contains(name)) {
                sumSelectMap.put(name, alias);
            } else {
                groupByField.append(alias).append(",");
                groupSelectMap.put(name, alias);
            }
        }
        // Adds period, endperiod and the period year only so the case expressions can test them.
        // They are not in the alias list, so the last select drops them. The presence checks
        // compare whole trimmed entries.
        String selector = param.getSelector();
        if (StringUtils.isNotBlank(selector)) {
            if (!selectSet.contains("period")) {
                selector += ",period";
            }
            if (!selectSet.contains("endperiod")) {
                selector += ",endperiod";
            }

            selector += ",period.periodyear endyear";
        }

        cashFlowData = getCashflowData(this.getClass().getName(), filters, cashflowEntity, selector);
        if (StringUtils.isNotBlank(groupByField)) {
            GroupbyDataSet group = cashFlowData.groupBy(groupByField.toString().split(","));

            Iterator<Map.Entry<String, String>> iter = sumSelectMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String name = entry.getKey();
                String alias = entry.getValue();
                if (AMOUNT_FIELDS.contains(name)) {
                    // Rows are fetched from the start up to the end period, so this zeroes the
                    // earlier ones: with begin 20230003, a row of period 20230002 adds 0.0 and a
                    // row of 20230003 adds its amount.
                    String expr
                            = "case when period >=" + param.getBeginPeriodId() + " then " + alias + " else 0.0 end";
                    group.sum(expr, alias);
                } else if (YEAR_AMOUNT_FIELDS.contains(name)) {
                    // Keeps a row only if its period is after the floored end and at or before the
                    // end, and its endperiod is after the end. With an end of 20230006 the window
                    // is 20230001 to 20230006, and a row whose endperiod is 20230006 itself is
                    // excluded.
                    String expr
                            = "case when endperiod >" + param.getEndPeriodId() + " and period <=" + param.getEndPeriodId() + " and (period >" + (param.getEndPeriodId() / YEAR_PERIOD_L * YEAR_PERIOD_L) + ") then " + alias + " else 0.0 end";
                    group.sum(expr, alias);
                } else if ("count".equals(name)) {
                    String expr
                            = "case when period =" + param.getBeginPeriodId() + " then " + alias + " else 0 end";
                    group.sum(expr, alias);
                } else {
                    group.sum(alias);
                }
            }

            cashFlowData
                    = group.finish();

        }

        List<String> selList = getFieldsByDs(cashFlowData);
        //现金流量项目层级处理
        if (groupSelectMap.get("cfitem") != null) {
            String cfitemAlias = groupSelectMap.get("cfitem");
            cashFlowData = sumCfitemData(cashFlowData, groupSelectMap);
            // Item rows matched by the caller's cash-flow filters, at any level. The inner join
            // replaces each master id with its item id under the same alias, and it drops rows,
            // rolled-up parents included, whose master id has none of these items.
            DataSet acctDataSet = getCashFlowItem(CFITEM_SELECTOR, new QFilter[]{new QFilter("id", "in", CFITEMIDS)});
            selList.remove(cfitemAlias);
            cashFlowData
                    = cashFlowData
                    .join(acctDataSet, JoinType.INNER)
                    .on(cfitemAlias, "masterid")
                    .select(selList.toArray(new String[0]), new String[]{"id " + cfitemAlias})
                    .finish();
        }
        // Returns the requested columns in selector order, dropping the helper period columns and
        // the leaf tag.
        cashFlowData = cashFlowData.select(aliasField.toString().split(","));
        return cashFlowData;
    }

    /**
     * Treats every BigDecimal column as an amount and every other column, cfitem and direction
     * included, as a grouping key, using lowercased names.
     */
    private DataSet sumCfitemData(DataSet cashFlowData, Map<String, String> groupSelectMap) {
        Field[] fields = cashFlowData.getRowMeta().getFields();
        Set<String> sumFieldSet = new HashSet<>();
        Set<String> groupFieldSet = new HashSet<>();
        List<String> selectSet = new ArrayList<>(fields.length);
        Set<String> leftSelectSet = new HashSet<>();
        for (Field field : fields) {
            String name = field.getName().toLowerCase();
            selectSet.add(name);
            if (!"cfitem".equalsIgnoreCase(name)) {
                leftSelectSet.add(name);
            }
            if (field.getDataType() instanceof BigDecimalType) {
                sumFieldSet.add(name);
            } else {
                groupFieldSet.add(name);
            }
        }
        String[] groupFields = groupFieldSet.toArray(new String[0]);
        String[] sumFields = sumFieldSet.toArray(new String[0]);
        String[] selector = selectSet.toArray(new String[0]);
        //按上级现金流量项目分组汇总数据
        return accountSum(cashFlowData, groupFields, sumFields, selector, leftSelectSet, groupSelectMap);
    }

    //按上级现金流量项目分组汇总数据
    private DataSet accountSum(DataSet cashFlowData, String[] groupFields, String[] sumFields, String[] selector, Set<String> leftSelector, Map<String, String> groupSelectMap) {
        // Climbs the item tree one level per pass of the loop. Each pass moves the current rows to
        // their parent's master id through ALLCFITEMSET, drops rows whose parent is 0, sums them
        // per key, and adds the result to sumDataSet. That result is also the input of the next
        // pass, so the loop ends once no row has a parent.
        DataSet pacctDataSet = cashFlowData;
        DataSet sumDataSet = null;
        String cfitemAlias = groupSelectMap.get("cfitem");
        // Select list for the second join: every left column except direction, the child's
        // direction renamed direction1, and the item column, so that the parent's direction can
        // take the name direction.
        List<String> leftDc1 = new ArrayList<>();
        leftDc1.addAll(leftSelector);
        leftDc1.removeIf(x -> x.equals("direction"));
        leftDc1.add("direction direction1");
        leftDc1.add(cfitemAlias);
        while (true) {
            DataSet ds = pacctDataSet.copy()
                    .join(ALLCFITEMSET.copy(), JoinType.INNER)
                    .on(cfitemAlias, "masterid")
                    .select(leftSelector.toArray(new String[0]), new String[]{"pmasterid " + cfitemAlias})
                    .finish()
                    .filter(cfitemAlias + "!=0");
            if (!ds.hasNext()) {
                if (sumDataSet != null) {
                    // Regrouping merges rows for a parent reached in more than one pass. A parent
                    // with a leaf child and a grandchild leaf is reached in both the first and the
                    // second pass.
                    GroupbyDataSet group = sumDataSet.groupBy(groupFields);
                    for (String sumField : sumFields) {
                        group.sum(sumField);
                    }
                    sumDataSet = group.finish().select(selector);
                    List<String> cols = getFieldsByDs(cashFlowData);
                    sumDataSet = sumDataSet.select(cols.toArray(new String[0]));
                    return cashFlowData.addField("true", TAG_LEAF).union(sumDataSet.addField("false", TAG_LEAF));
                }
                return cashFlowData.addField("true", TAG_LEAF);
            }

            ds = ds
                    .join(ALLCFITEMSET.copy(), JoinType.INNER)
                    .on(cfitemAlias, "masterid")
                    .select(leftDc1.toArray(new String[0]), new String[]{"direction"})
                    .finish().filter(cfitemAlias + "!=0");
            GroupbyDataSet group = ds.groupBy(groupFields);
            for (String sumField : sumFields) {
                // A child amount is negated when the parent's direction is b and the child's is o:
                // a child row of 100 with direction o under a b parent adds -100 to the parent.
                String sumStr = "case when (direction='b' and direction1='o') then " + sumField + "*(-1) else " + sumField + " end";
                group.sum(sumStr, sumField);
            }
            pacctDataSet = group.finish().select(selector);
            sumDataSet = (sumDataSet == null) ? pacctDataSet : sumDataSet.union(pacctDataSet);
        }
    }

    private List<QFilter> buildFilter(CfPuchAmtQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        // Every query is limited to the given organizations and book type; oporg is filtered only
        // when ids are given.
        filters.add(new QFilter("org", "in", param.getOrgIds()));
        if (param.getOpOrgIds() != null && param.getOpOrgIds().length > 0) {
            filters.add(new QFilter("oporg", "in", param.getOpOrgIds()));
        }

        filters.add(new QFilter("booktype", "=", param.getBookTypeId()));
        // Sets only an upper period bound. Earlier rows are still needed for the year amounts, and
        // the begin bound is applied inside the sums instead.
        filters.add(new QFilter("period", "<=", param.getEndPeriodId()));
        // orgIds must hold at least one id, because its first element chooses the organization for
        // the item base-data filter. Null filters count as none.
        List<QFilter> parseFilters = parseFilter(param.getFilters() == null ? new QFilter[0] : param.getFilters(), param.getOrgIds()[0]);
        filters.addAll(parseFilters);
        return filters;
    }

    private List<QFilter> parseFilter(QFilter[] filters, long orgId) {
        List<QFilter> qflist = new ArrayList<>();
        List<QFilter> qfCflist = new ArrayList<>();
        for (QFilter filter : filters) {
            String cfitemProperty = filter.getProperty();
            // Moves filters on the cash-flow item to the item query: cfitem becomes id, and
            // cfitem.number becomes number by dropping the first seven characters.
            if (cfitemProperty.startsWith("cfitem")) {
                String refFiled = "";
                if ("cfitem".equalsIgnoreCase(cfitemProperty)) {
                    refFiled = "id";
                } else {
                    refFiled = cfitemProperty.substring(7);
                }
                qfCflist.add(new QFilter(refFiled, filter.getCP(), filter.getValue()));
            } else {
                qflist.add(filter);
            }
        }

        // 未按现金流量项目过滤时取全部现金流量项目
        if (qfCflist.isEmpty()) {
            // With no item filter, every item whose id is above 0 is used.
            qfCflist.add(new QFilter("id", ">", 0L));
        }
        if (!qfCflist.isEmpty()) {
            DataSet cfitemIdSet = getCashFlowItem(CFITEM_SELECTOR, qfCflist.toArray(new QFilter[0]));
            Set<String> cfitemNumbers = new HashSet<>(32);
            for (Row row : cfitemIdSet) {
                //现金流量项目id(几级都有,需要合计用)
                CFITEMIDS.add(row.getLong("id"));
                // Numbers are kept so that every item carrying one of them is fetched, which can
                // be more rows than the ids matched here.
                cfitemNumbers.add(row.getString("number"));
            }

            DataSet cfitemSet = getCashFlowItem(CFITEM_SELECTOR, new QFilter[]{new QFilter("number", "in", cfitemNumbers)});

            // Returns the matched items plus all their descendants, filling LEAFCFITEMIDS along
            // the way.
            DataSet allLeafSet = getAllLeafCfItem(cfitemSet.copy(), cfitemSet);
            if (null != allLeafSet) {
                // 通过groupby去重
                QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
                Set<Long> idSet = new HashSet<>();
                for (Row row : allLeafSet) {
                    idSet.add(row.getLong("id"));
                }
                DataSet allCFSet = getCashFlowItem(CFITEM_SELECTOR, new QFilter[]{baseFilter, new QFilter("id", "in", idSet)});
                List<String> allLeafList = getFieldsByDs(allCFSet);
                ALLCFITEMSET = allCFSet.groupBy(allLeafList.toArray(new String[0])).finish();
                //叶子节点现金流量项目（所有级次）
                if (!LEAFCFITEMIDS.isEmpty()) {
                    // The amount query then reads only leaf items, matched on master ids; parent
                    // amounts come from the rollup in accountSum.
                    QFilter filter = new QFilter("cfitem", "in", LEAFCFITEMIDS);
                    qflist.add(filter);
                }
            }
        }
        return qflist;
    }

    private List<String> getFieldsByDs(DataSet dataSet) {
        List<String> fieldNames = new ArrayList<>();
        if (dataSet != null) {
            Field[] fields = dataSet.getRowMeta().getFields();
            for (Field field : fields) {
                fieldNames.add(field.getAlias());
            }
        }
        return fieldNames;
    }

    //通过上级现金流量项目逐级获取所有下级项目
    private DataSet getAllLeafCfItem(DataSet levelCfitemSet, DataSet dataSet) {
        // Non-leaf rows add both their id and their master id to the parent set, so children are
        // found whichever of the two their parent field holds; leaf rows add their master id to
        // LEAFCFITEMIDS. Each call fetches the next level, adds it to the union and recurses until
        // a level has no children, so the recursion is as deep as the tree.
        Set<Long> pSet = new HashSet<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long masterid = row.getLong("masterid");
            if (!row.getBoolean("isleaf")) {
                pSet.add(row.getLong("id"));
                pSet.add(masterid);
            } else {
                LEAFCFITEMIDS.add(masterid);
            }
        }
        QFilter qFilter = new QFilter("parent", "in", pSet);
        DataSet ds = getCashFlowItem(CFITEM_SELECTOR, qFilter.toArray());
        if (levelCfitemSet != null) {
            levelCfitemSet = levelCfitemSet.union(ds.copy());
        }
        if (ds.hasNext()) {
            return getAllLeafCfItem(levelCfitemSet, ds);
        }
        return levelCfitemSet;
    }

    private DataSet getCashFlowItem(String sel, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_cashflowitem", sel, filters, null);
    }

    /**
     * Equal begin and end ids pass; a begin id after the end throws IllegalArgumentException with
     * no message.
     */
    private void checkPeriod(long beginPeriodId, long endPeriodId) {
        if (beginPeriodId > endPeriodId) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * With an entity type, the ORM is set to use it for ict_cfpuchamt before querying; without
     * one, the query goes through QueryServiceHelper.
     */
    private DataSet getCashflowData(String algoKey, QFilter[] filters, MainEntityType cashflowEntity, String querySelector) {
        DataSet cashflow;
        if (cashflowEntity != null) {
            ORM orm = ORM.create();
            orm.setDataEntityType("ict_cfpuchamt", cashflowEntity);
            cashflow = orm.queryDataSet(algoKey, "ict_cfpuchamt", querySelector, filters);
        } else {
            cashflow = QueryServiceHelper.queryDataSet(algoKey, "ict_cfpuchamt", querySelector, filters, null);
        }
        return cashflow;
    }

}
