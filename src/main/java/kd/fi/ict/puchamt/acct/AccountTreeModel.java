/*
 * Builds a per-organisation account tree for one account table, as of the end date of a given
 * period, and keeps it as rows of account id, master id, parent account id and org id. The
 * constructor picks the scope. Without an id, number or masterid condition in the query's account
 * filter, it loads the whole table. Otherwise it expands the matched accounts down to all
 * descendants, and up to all ancestors unless only leaf amounts are wanted, then loads that set by
 * master id. getData gathers accounts into nodes keyed by account number, then resolves each
 * node's parent id per org from the parent number.
 */
package kd.fi.ict.puchamt.acct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;

public class AccountTreeModel {
   /**
    * Column order must match the Object[] rows built at the end of getData (id, masterid, parent
    * id, org id), or getTreeDataSet mislabels values.
    */
   private RowMeta rowMeta = new RowMeta(new String[]{"id", "masterid", "parent", "org"}, new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType});
   /**
    * Property names parseAccFilter can translate into SQL columns; the check is case-sensitive,
    * unlike existAccIdFilter.
    */
   private String[] acctFileds = new String[]{"id", "masterid", "number"};
   /**
    * Left null when the constructor receives a null queryParam.
    */
   private List<Object[]> accountTreeData;
   /**
    * Master ids of the filtered accounts and all their descendants; stays empty when no id-type
    * filter is given.
    */
   private Set<Long> filterAccountIds;
   /**
    * Either only the accounts the filter matched (special account mode) or every id in
    * accountTreeData.
    */
   private Set<Object> displayAccountIds;

   public AccountTreeModel(Long[] realOrgIds, long accountTableId, long beginPeriodId, AcctPuchAmtQueryParam queryParam) {
      this.filterAccountIds = new HashSet(16);
      this.displayAccountIds = new HashSet(16);
      if (queryParam == null) {
         return;
      }
      // No account filter, or one not keyed on id, number or masterid: load every account of the
      // table for the orgs.
      if (queryParam.getAcctParam().getAccountFilter() == null || !this.existAccIdFilter(queryParam.getAcctParam().getAccountFilter())) {
         this.accountTreeData = this.getData(realOrgIds, accountTableId, beginPeriodId, null);
      } else {
         QFilter qfilter = new QFilter("accounttable", "=", accountTableId);
         // The first query only resolves which numbers match; the second re-reads every account of
         // this table with those numbers, dropping the rest of the filter, and also fetches parent
         // for the upward walk.
         DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountview", "id,masterid,number", new QFilter[]{qfilter, queryParam.getAcctParam().getAccountFilter()});
         HashSet<Object> accountNumbers = new HashSet();
         for (DynamicObject account : coll) {
            accountNumbers.add(account.getString("number"));
         }
         qfilter.and(new QFilter("number","in",accountNumbers));
         coll = QueryServiceHelper.query("bd_accountview", "id,masterid,parent", qfilter.toArray());
         if (queryParam.getAcctParam().isSpecialAccount()) {
            for (DynamicObject account : coll) {
               this.displayAccountIds.add(account.getLong("id"));
            }
         }
         // Despite the name, the result also contains the matched accounts' own master ids, not
         // only leaves.
         this.filterAccountIds = this.getAllLeafAccount(coll);
         Set<Long> masterIdSet = this.filterAccountIds;
         // Ancestors are added so the loaded tree keeps the full path from each matched account up
         // to its root.
         if (!queryParam.getAcctParam().isOnlyLeafAcctAmt()) {
            masterIdSet = this.getMasterIds(this.getParentIds(coll));
            masterIdSet.addAll(this.filterAccountIds);
         }
         this.accountTreeData = this.getData(realOrgIds, accountTableId, beginPeriodId, new QFilter("masterid","in",masterIdSet));
      }
      if (!queryParam.getAcctParam().isSpecialAccount()) {
         for (Object[] row : this.accountTreeData) {
            this.displayAccountIds.add(row[0]);
         }
      }
   }

   public DataSet getTreeDataSet() {
      return Algo.create(this.getClass().getName()).createDataSet(this.accountTreeData.iterator(), this.rowMeta);
   }

   /**
    * Returns true if the top-level property or any nested filter's property is id, number or
    * masterid, ignoring case.
    */
   private boolean existAccIdFilter(QFilter accFilter) {
      String property = accFilter.getProperty();
      if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("number") || property.equalsIgnoreCase("masterid")) {
         return true;
      }
      List<QFilter.QFilterNest> nests = accFilter.getNests(true);
      for (QFilter.QFilterNest nest : nests) {
         String prop = nest.getFilter().getProperty();
         if (prop.equalsIgnoreCase("id") || prop.equalsIgnoreCase("number") || prop.equalsIgnoreCase("masterid")) {
            return true;
         }
      }
      return false;
   }

   /**
    * Recursive downward walk: adds each given account's master id, then queries the accounts whose
    * parent is any given id or master id and recurses on them. It stops when a level has no
    * children. Example: A (id 10, master 5) has child B; B's master id is added on the next call,
    * then B's children.
    */
   private Set<Long> getAllLeafAccount(DynamicObjectCollection parents) {
      Set<Long> accountIdSet = new HashSet(64);
      Set<Long> pSet = new HashSet();
      for (DynamicObject p : parents) {
         long masterId = p.getLong("masterid");
         accountIdSet.add(masterId);
         pSet.add(masterId);
         // A child's parent may point at either the id or the master id, so both are matched.
         pSet.add(p.getLong("id"));
      }
      QFilter qFilter = new QFilter("parent", "in", pSet);
      DynamicObjectCollection accColl = QueryServiceHelper.query("bd_accountview", "id,masterid", qFilter.toArray());
      if (!accColl.isEmpty()) {
         accountIdSet.addAll(this.getAllLeafAccount(accColl));
      }
      return accountIdSet;
   }

   /**
    * Returns a new mutable set without querying for empty input, so the caller can addAll into it.
    */
   private Set<Long> getMasterIds(Set<Long> accountIdSet) {
      if (accountIdSet.isEmpty()) {
         return new HashSet(0);
      }
      DynamicObjectCollection accColl = QueryServiceHelper.query("bd_accountview", "id,masterid", new QFilter("id", "in", accountIdSet).toArray());
      Set<Long> masterIdSet = new HashSet(accColl.size());
      for (DynamicObject account : accColl) {
         masterIdSet.add(account.getLong("masterid"));
      }
      return masterIdSet;
   }

   /**
    * Recursive upward walk returning only ancestor ids, not the starting accounts; a parent of 0
    * marks a root and ends that branch.
    */
   private Set<Long> getParentIds(DynamicObjectCollection accounts) {
      Set<Long> parentIdSet = new HashSet(64);
      for (DynamicObject account : accounts) {
         long parentId = account.getLong("parent");
         if (parentId != 0L) {
            parentIdSet.add(parentId);
         }
      }
      if (!parentIdSet.isEmpty()) {
         DynamicObjectCollection accColl = QueryServiceHelper.query("bd_accountview", "id,masterid,parent", new QFilter("id", "in", parentIdSet).toArray());
         parentIdSet.addAll(this.getParentIds(accColl));
      }
      return parentIdSet;
   }

   private List<Object[]> getData(Long[] realOrgIds, long accountTableId, long beginPeriodId, QFilter accountFilter) {
      // Only the period's end date is used; an unknown period yields an empty tree.
      DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", beginPeriodId).toArray());
      List<Object[]> accountData = new ArrayList(64);
      if (period == null) {
         return accountData;
      }
      Map<String, AccountTreeModel.AccountTreeNode> accountNodeMap = null;
      String accFilterStr = null;
      if (accountFilter != null){
         accFilterStr = this.parseAccFilter(accountFilter.copy());
      }
      // A filter that cannot be turned into SQL, or a single org, goes through the per-org
      // base-data query. Otherwise the SQL path runs with the translated filter string, or none.
      if ((accountFilter != null && accFilterStr == null) || realOrgIds.length == 1) {
         accountNodeMap = this.queryAccount(realOrgIds, accountFilter, period, accountTableId);
      } else {
         accountNodeMap = this.queryAccount(realOrgIds, period, accountTableId, accFilterStr);
      }
      // First pass: for each org in which a node has a parent number, look up the parent node by
      // number and store that parent's id for the same org. A parent absent in that org gives a
      // null parent id.
      for (Entry<String, AccountTreeModel.AccountTreeNode> entry : accountNodeMap.entrySet()) {
         AccountTreeModel.AccountTreeNode node = entry.getValue();
         Map<Long, String> orgToPnumberMap = node.getOrgToPnumberMap();
         if (orgToPnumberMap != null) {
            for (Entry<Long, String> entryPnumber : orgToPnumberMap.entrySet()) {
               Long orgId = entryPnumber.getKey();
               String pNumber = entryPnumber.getValue();
               if (pNumber != null) {
                  AccountTreeModel.AccountTreeNode pnode = accountNodeMap.get(pNumber);
                  if (pnode != null) {
                     node.setOrgToPidMap(orgId, pnode.getOrgToObjsMap().get(orgId) == null ? null : (Long)pnode.getOrgToObjsMap().get(orgId)[0]);
                  }
               }
            }
         }
      }
      // Second pass flattens to one row per account number and org; roots have no parent entry, so
      // their parent column is null.
      for (Entry<String, AccountTreeModel.AccountTreeNode> entry : accountNodeMap.entrySet()) {
         AccountTreeModel.AccountTreeNode node = entry.getValue();
         for (Entry<Long, Object[]> entryObj : node.getOrgToObjsMap().entrySet()) {
            long orgId = entryObj.getKey();
            Object[] objs = entryObj.getValue();
            accountData.add(new Object[] { objs[0], objs[1], node.getOrgToPidMap() == null ? null : node.getOrgToPidMap().get(orgId), orgId });
         }
      }
      return accountData;
   }

   /**
    * Works on a copy so the caller's filter keeps its ORM property names, and rewrites each
    * property to its column, e.g. number to c.fnumber, so toString can be appended to SQL. Returns
    * null for any other property, for an empty collection value, or for a number compared with a
    * single string.
    */
   private String parseAccFilter(QFilter accFilter) {
      List<String> accList = Arrays.asList(this.acctFileds);
      String property = accFilter.getProperty();
      if (!accList.contains(property)) {
         return null;
      }
      if (this.isEmptyCollection(accFilter)) {
         return null;
      }
      property = this.addF_Id(property);
      accFilter.__setProperty(property);
      List<QFilter.QFilterNest> nests = accFilter.getNests(true);
      for (QFilter.QFilterNest nest : nests) {
         QFilter nestFilter = nest.getFilter();
         String prop = nestFilter.getProperty();
         if (!accList.contains(prop)) {
            return null;
         }
         prop = this.addF_Id(prop);
         nestFilter.__setProperty(prop);
      }
      return accFilter.toString();
   }

   /**
    * For number, true exactly when the value is a String; for other properties, true when the
    * value is an empty collection.
    */
   private boolean isEmptyCollection(QFilter accFilter) {
      String prop = accFilter.getProperty();
      Object valObj = accFilter.getValue();
      if ("number".equalsIgnoreCase(prop)) {
         return (valObj instanceof String);
      }
      if (valObj instanceof Collection) {
         Collection<?> setId = (Collection<?>)accFilter.getValue();
         if (setId == null || setId.isEmpty()) {
            return true;
         }
      }
      return false;
   }

   /**
    * E.g. masterid becomes c.fmasterid, matching the alias c of T_BD_ACCOUNT in queryAccount.
    */
   private String addF_Id(String property) {
      return "c.f" + property;
   }

   /**
    * SQL path that runs two queries. Accounts assigned to each use org are read through
    * T_BD_ACCOUNT_U. Accounts with fctrlstrategy '5' and fstatus 'C' are added for every requested
    * org. Both keep only versions whose start and end dates span the period end date.
    */
   private Map<String, AccountTreeModel.AccountTreeNode> queryAccount(Long[] realOrgIds, DynamicObject period, long accountTableId, String accFilterStr) {
      Map<String, AccountTreeModel.AccountTreeNode> numberToNodeMap = new HashMap(64);
      StringBuilder baseFilter = new StringBuilder();
      // Placeholder order must match baseParamObjs: table id, end date, end date.
      baseFilter.append(" c.f").append("accounttable").append("id").append("=").append("?");
      baseFilter.append(" AND c.f").append("startdate").append("<=").append("?");
      baseFilter.append(" AND c.f").append("enddate").append(">=").append("?");
      if (accFilterStr != null) {
         baseFilter.append(" AND ");
         baseFilter.append(accFilterStr);
      }
      List<Object> baseParamObjs = new ArrayList(16);
      baseParamObjs.add(Long.valueOf(accountTableId));
      baseParamObjs.add(period.getDate("enddate"));
      baseParamObjs.add(period.getDate("enddate"));
      StringBuilder baseFields = new StringBuilder();
      baseFields.append(" c.fid id, c.fmasterid masterid, c.fnumber number, c.flongnumber longnumber, c.fparentid parentid ");
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT u.fuseorgid orgid, ");
      sql.append(baseFields);
      sql.append(" FROM T_BD_ACCOUNT_U AS u INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid WHERE ");
      sql.append(baseFilter);
      sql.append(" AND u.fuseorgid IN (");
      // One placeholder per org, e.g. three orgs give "?,?,?", bound after the base parameters.
      for (int j = 0; j < realOrgIds.length; ++j) {
         sql.append((j > 0) ? ",?" : "?");
      }
      sql.append(")");
      List<Object> unitParams = new ArrayList();
      unitParams.addAll(baseParamObjs);
      unitParams.addAll(Arrays.asList(realOrgIds));
      try (DataSet dataSet = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of("gl"), sql.toString(), unitParams.toArray(new Object[0]))) {
         for (Row row : dataSet) {
            this.buildAccountTreeMap(row.getLong("orgid"), row, numberToNodeMap);
         }
      }
      sql.setLength(0);
      sql.append("SELECT ");
      sql.append(baseFields);
      // baseFilter starts with a space, so "AND" followed by it forms valid SQL.
      sql.append(" FROM T_BD_ACCOUNT AS c WHERE c.fctrlstrategy = '5' AND c.fstatus = 'C' AND");
      sql.append(baseFilter);
      try (DataSet ctrlDataSet = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of("gl"), sql.toString(), baseParamObjs.toArray(new Object[0]));) {
         for (Row row : ctrlDataSet) {
            // The same row is recorded under every org; if that number was already read for an org
            // in the first query, this row replaces it.
            for (Long orgId : realOrgIds) {
               this.buildAccountTreeMap(orgId, row, numberToNodeMap);
            }
         }
      }
      return numberToNodeMap;
   }

   /**
    * Per-org ORM path: each org's base-data visibility filter is combined with the account filter,
    * table and date range. parentid is not selected because parents are resolved from longnumber.
    */
   private Map<String, AccountTreeModel.AccountTreeNode> queryAccount(Long[] orgIds, QFilter accountFilter, DynamicObject period, long accountTableId) {
      Map<String, AccountTreeNode> numberToNodeMap = new HashMap(64);
      for (Long orgId : orgIds) {
         QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
         baseFilter.and(accountFilter);
         baseFilter.and(new QFilter("accounttable", "=", accountTableId));
         baseFilter.and(new QFilter("startdate", "<=", period.getDate("enddate")));
         baseFilter.and(new QFilter("enddate", ">=", period.getDate("enddate")));
         try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id,masterid,number,longnumber", baseFilter.toArray(), null)) {
            for (Row row : dataSet) {
               this.buildAccountTreeMap(orgId, row, numberToNodeMap);
            }
         }
      }
      return numberToNodeMap;
   }

   /**
    * Nodes are keyed by number, so the versions of one account in different orgs share a node; a
    * second row with the same number and org overwrites the first.
    */
   private void buildAccountTreeMap(long orgId, Row row, Map<String, AccountTreeModel.AccountTreeNode> numberToNodeMap) {
      String number = row.getString("number");
      AccountTreeNode treeNode = numberToNodeMap.computeIfAbsent(number, x -> new AccountTreeModel.AccountTreeNode());
      treeNode.buildAccountTreeNode(orgId, row);
      numberToNodeMap.put(number, treeNode);
   }

   public List<Object[]> getAccountTreeData() {
      return this.accountTreeData;
   }

   public Set<Object> getDisplayAccountIds() {
      return this.displayAccountIds;
   }

   public Set<Long> getFilterAccountIds() {
      return this.filterAccountIds;
   }

   /**
    * One node per account number, holding per org the id, master id and parent number triple, the
    * parent number, and the resolved parent id.
    */
   static class AccountTreeNode {
      private String number;
      private Map<Long, String> orgToPnumberMap = new HashMap(16);
      private Map<Long, Object[]> orgToObjsMap = new HashMap(16);
      private Map<Long, Long> orgToPidMap = new HashMap(16);

      private AccountTreeNode() {
      }

      /**
       * The parent number is the second-last segment of longnumber split on "_", e.g.
       * "1001_100101" gives "1001". A single-segment root records no parent and uses its own
       * number in the triple.
       */
      private void buildAccountTreeNode(long orgId, Row row) {
         this.number = row.getString("number");
         String longNumber = row.getString("longnumber");
         String[] numbers = longNumber.split("_");
         String parentNumber = this.number;
         if (numbers.length > 1) {
            int parentLen = numbers.length;
            parentNumber = numbers[parentLen - 2];
            this.orgToPnumberMap.put(orgId, parentNumber);
         }
         // getData reads only the first two elements of this array; the third is not used there.
         Object[] objs = new Object[] { row.getLong("id"), row.getLong("masterid"), parentNumber };
         this.orgToObjsMap.put(orgId, objs);
      }

      public String getNumber() {
         return this.number;
      }

      public Map<Long, String> getOrgToPnumberMap() {
         return this.orgToPnumberMap;
      }

      public Map<Long, Object[]> getOrgToObjsMap() {
         return this.orgToObjsMap;
      }

      public Map<Long, Long> getOrgToPidMap() {
         return this.orgToPidMap;
      }

      public void setOrgToPidMap(Long orgId, Long pid) {
         this.orgToPidMap.put(orgId, pid);
      }
   }
}
