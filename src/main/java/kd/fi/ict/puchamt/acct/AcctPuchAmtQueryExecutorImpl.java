/*
 * Queries stored purchase-amount rows from ict_acctpuchamt and reshapes them into one result set
 * that matches the caller's selector. getPuchAmt wraps the request in PuchQueryParamWarp, which
 * splits the selector into columns to query, account columns to join and reference fields to look
 * up. It then builds an AccountTreeModel, queries with filters drawn from both, and groups rows so
 * amounts collapse onto the requested period window. Account ids are mapped through the account
 * tree, optionally rolled up to parent levels and tagged with _tag_leaf, and account, period and
 * currency reference columns are joined before the final select. The param and accountModel fields
 * carry this state between the helpers, so those helpers work only after getPuchAmt has set them.
 */
package kd.fi.ict.puchamt.acct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.ict.puchamt.AcctPuchAmtQueryExecutor;

public class AcctPuchAmtQueryExecutorImpl implements AcctPuchAmtQueryExecutor {

	/**
	 * Amount groups tested by groupSum and setQuerySelector; membership is checked by substring
	 * against each comma-separated list.
	 */
	private final static String BEGIN_PROP = "pbeginfor,pbeginlocal,cbeginfor,cbeginlocal";
	private final static String END_PROP = "pendfor,pendlocal,cendfor,cendlocal";
	private final static String YEAR_PROP = "pyeardebitfor,pyeardebitlocal,pyearcreditfor,pyearcreditlocal,cyeardebitfor,cyeardebitlocal,cyearcreditfor,cyearcreditlocal";
	private final static String DCP_PROP = "pdebitfor,pdebitlocal,pcreditfor,pcreditlocal,cdebitfor,cdebitlocal,ccreditfor,ccreditlocal,"
			+ "curcdebitfor,curcdebitlocal,curccreditfor,curccreditlocal,curndebitfor,curndebitlocal,curncreditfor,curncreditlocal";

	private final static String THEN = " then ";
	private final static String ELSE0END = " else 0 end ";
	private final static String ELSE0_0END = " else 0.0 end";

	private final static String TAG_LEAF = "_tag_leaf";

	/**
	 * Set anew by each getPuchAmt call and read by every helper below.
	 */
	private PuchQueryParamWarp param;
	private AccountTreeModel accountModel;

	@Override
	public DataSet getPuchAmt(AcctPuchAmtQueryParam queryParam) {
		// A null request is replaced by a default parameter object, so the wrapper below always
		// receives an instance.
		queryParam = Optional.ofNullable(queryParam).orElseGet(() -> new AcctPuchAmtQueryParam());
		this.param = new PuchQueryParamWarp(queryParam);

		// Must run before getPuchAmtData, because getFilters reads the account ids held by
		// accountModel.
		init(param);
		DataSet balance = getPuchAmtData();

		DataSet result = getGroupAmt(balance);

		Field[] fields = result.getRowMeta().getFields();

		Set<String> leftSelectSet = new HashSet<>(16);

		boolean existAccountSelect = false;
		for (Field field : fields) {
			String name = field.getName().toLowerCase();
			// When amounts are not summed by assistant group, assgrp is left out of the join's
			// selected columns and so disappears from the result.
			if (!param.getAcctParam().isSumAssgrp() && "assgrp".equals(name))
				continue;
			if ("account".equalsIgnoreCase(name)) {
				existAccountSelect = true;
			} else {
				leftSelectSet.add(name);
			}
		}

		// Stored account values are matched to the tree's masterid for the same org and replaced
		// by the tree's id; rows with no tree match, or whose mapped id is 0, are dropped.
		if (existAccountSelect) {
			result = result.join(accountModel.getTreeDataSet(), JoinType.INNER).on("org", "org").on("account", "masterid")
					.select(leftSelectSet.toArray(new String[0]), new String[] { "id account" }).finish().filter("account !=0");
		}

		// Parent-level totals are built only when the caller does not restrict the result to leaf
		// accounts.
		if (!param.getAcctParam().isOnlyLeafAcctAmt()) {
			result = levelSumAccountAmt(result);

			List<String> resultCols = BDUtil.getDataSetCols(result);
			// Period is dropped here because the joined account columns replace the account-level
			// grouping, and the display join below does not carry it.
			resultCols.removeIf((str) -> str.equalsIgnoreCase("period"));

			String[] accountCols = null;
			if (param.acctSelector.trim().length() > 0) {
				// acctSelector always ends with "id", so ", id" is removed; an entry of the form
				// "field alias" keeps only the alias as the output column name.
				accountCols = param.acctSelector.replace(", id", "").split(",");
				for (int i = 0; i < accountCols.length; i++) {
					String[] sel = accountCols[i].trim().split(" ");
					if (sel.length > 1)
						accountCols[i] = sel[1].trim();
				}
			}

			// The inner join keeps only accounts in the model's display set, so leaf or parent
			// rows outside it are dropped.
			DataSet acctDataSet = getAccountSet(param.acctSelector, new QFilter("id", "in", accountModel.getDisplayAccountIds()));
			result = result.join(acctDataSet, JoinType.INNER).on("account", "id")
					.select(resultCols.toArray(new String[0]), accountCols).finish();
			// Account columns are now flat in the result, so "account.isleaf" maps to the leaf tag
			// and the other "account." prefixes are stripped to match.
			param.oriSelector = param.oriSelector.replace("account.isleaf", TAG_LEAF).replace("account.", "");
		}

		if (param.getAcctParam().isAddAmountFilter()) {

		}

		result = addEntityRefField(result);
		return result.select(param.oriSelector);
	}

	/**
	 * Splits columns into decimal amounts to sum and everything else as group keys, then hands off
	 * to accountSum for the parent roll-up.
	 */
	private DataSet levelSumAccountAmt(DataSet puchAmt) {
		boolean notSumAssgrp = false;
		Field[] fields = puchAmt.getRowMeta().getFields();
		Set<String> sumFieldSet = new HashSet<>();
		Set<String> groupFieldSet = new HashSet<>();
		List<String> selectSet = new ArrayList<>();
		
		Set<String> leftSelectSet = new HashSet<>();
		
		for (Field field : fields) {
			String name = field.getName().toLowerCase();
			// Remembered so accountSum can put a zero assgrp column back and keep the column
			// layout equal to the leaf rows for the union.
			if (!param.getAcctParam().isSumAssgrp() && "assgrp".equals(name)) {
				notSumAssgrp = true;
				continue;
			}
			selectSet.add(name);
			if (!"account".equalsIgnoreCase(name)) {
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
		String[] leftSelector = leftSelectSet.toArray(new String[0]);
		return accountSum(puchAmt, notSumAssgrp, groupFields, sumFields, selector, leftSelector);
	}

	private DataSet addEntityRefField(DataSet result) {
		for (Map.Entry<String, Set<String>> entry : param.entityRefMap.entrySet()) {
			String rfield = entry.getKey();
			Set<String> fileldList = entry.getValue();
			DataSet dataSet = null;

			List<QFilter> reFilters = new ArrayList<>();
			// Account references are looked up here only in leaf mode; otherwise they were already
			// joined through acctSelector.
			if (rfield.startsWith("account") && param.getAcctParam().isOnlyLeafAcctAmt()) {
				StringBuilder sb = new StringBuilder("id account");
				for (String reField : fileldList) {
					// Each reference field looks like "account.name": dropping the 8-character
					// prefix gives the source property, aliased back to the full dotted name.
					String field = reField.substring(8) + " " + reField;
					sb.append(",").append(field);
				}
				if (param.getAcctParam().getAccountFilter() != null) {

					if (!accountModel.getFilterAccountIds().isEmpty()) {
						reFilters.add(new QFilter("masterid", "in", accountModel.getFilterAccountIds()));
					} else {
						// With no precomputed ids, the caller's account filter is resolved to its
						// ids and master ids.
						reFilters.add(getBalanceAcctFilter(param.getAcctParam().getAccountFilter(), "id"));
					}
				}

				dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", sb.toString(), reFilters.toArray(new QFilter[0]),
						null);
			} else if (rfield.startsWith("period")) {
				StringBuilder sb = new StringBuilder("id period");
				for (String reField : fileldList) {
					String field = reField.substring(7) + " " + reField;
					sb.append(",").append(field);
				}
				// Same period range as the main query in getFilters: from the end period id
				// rounded down to a multiple of TYPE_PERIOD_L up to the end period id.
				reFilters.add(new QFilter("id", ">=", param.getEndPeriodID() / PeriodUtil.TYPE_PERIOD_L * PeriodUtil.TYPE_PERIOD_L));
				reFilters.add(new QFilter("id", "<=", param.getEndPeriodID()));
				dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", sb.toString(), reFilters.toArray(new QFilter[0]), null);
			} else if (rfield.startsWith("currency")) {
				StringBuilder sb = new StringBuilder("id currency");
				for (String reField : fileldList) {
					String field = reField.substring(9) + " " + reField;
					sb.append(",").append(field);
				}
				Long[] currencyIds = param.getAcctParam().getCurrencyIds();
				if (currencyIds != null && currencyIds.length > 0) {
					reFilters.add(new QFilter("id", "in", currencyIds));
				}
				dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_currency", sb.toString(), reFilters.toArray(new QFilter[0]), null);
			}

			if (dataSet != null) {
				List<String> leftList = getDSFileds(result);
				List<String> rightList = getDSFileds(dataSet);
				// Columns already present on the left are removed from the right side so the join
				// does not produce duplicate names.
				rightList.removeAll(leftList);
				result = result.join(dataSet).on(rfield, rfield).select(leftList.toArray(new String[0]), rightList.toArray(new String[0])).finish();
			}

		}
		return result;
	}

	public List<String> getDSFileds(DataSet dataSet) {
		RowMeta rowMeta = dataSet.getRowMeta();
		Field[] fields = rowMeta.getFields();
		List<String> result = new ArrayList<>(fields.length);
		for (Field field : fields) {
			String alias = field.getAlias();
			result.add(alias);
		}

		return result;
	}

	/**
	 * Collects both id and masterid of every matching account into one set, so the returned filter
	 * matches rows keyed by either.
	 */
	private QFilter getBalanceAcctFilter(QFilter accountFilter, String prefix) {
		Set<Long> set = new HashSet<>(0);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+".acct", "bd_accountview", "id,masterid", new QFilter[] { accountFilter }, null);) {
			for (Row row : dataSet) {
				set.add(row.getLong("id"));
				set.add(row.getLong("masterid"));
			}
		}
		return new QFilter(prefix, "in", set);
	}

	/**
	 * Rolls amounts up the account tree one level per loop pass, then returns the leaf rows tagged
	 * true plus the merged parent rows tagged false.
	 */
	private DataSet accountSum(DataSet puchAmt, boolean notSumAssgrp, String[] groupFields, String[] sumFields, String[] selector, String[] leftSelector) {
		DataSet pacctDataSet = puchAmt;
		DataSet sumDataSet = null;

		boolean existParent = false;
		// Index 2 of each tree row holds the parent; if no row has one, there is nothing to roll
		// up.
		for (Object[] acc : accountModel.getAccountTreeData()) {
			if (acc[2] != null) {
				existParent = true;
				break;
			}
		}
		while (existParent) {
			// Each pass replaces every row's account with its parent. copy() leaves puchAmt, the
			// first level, intact for the final union.
			DataSet ds = pacctDataSet.copy().join(accountModel.getTreeDataSet(), JoinType.INNER)
					.on("org", "org").on("account", "id")
					.select(leftSelector, new String[] { " parent account" })
					.finish().filter(" account != 0");
			
			// Stops once no row has a parent left, e.g. after the top-level accounts are reached.
			if(!ds.hasNext()) {
				break;
			}
			GroupbyDataSet group = ds.groupBy(groupFields);
			for (String sumField : sumFields) {
				group.sum(sumField);
			}
			pacctDataSet = group.finish().select(selector);
			// Each level's totals are appended, so sumDataSet holds every ancestor level produced
			// so far.
			sumDataSet = sumDataSet == null ? pacctDataSet : sumDataSet.union(pacctDataSet);
		}

		if (sumDataSet != null) {
			// A parent can be reached in more than one pass: if leaf A sits under P and leaf B
			// sits under C, which sits under P, then P gets A's amounts in pass one and B's in
			// pass two; this regrouping merges them into one row.
			GroupbyDataSet group = sumDataSet.groupBy(groupFields);
			for (String sumField : sumFields) {
				group.sum(sumField);
			}
			sumDataSet = group.finish().select(selector);

			if (notSumAssgrp) {
				// assgrp was excluded from grouping, so a zero column is added and columns are
				// reordered to match puchAmt before the union.
				sumDataSet = sumDataSet.addField("0L", "assgrp");
				List<String> cols = BDUtil.getDataSetCols(puchAmt);
				sumDataSet = sumDataSet.select(cols.toArray(new String[0]));
			}

			return puchAmt.addField("true", TAG_LEAF).union(sumDataSet.addField("false", TAG_LEAF));
		}

		return puchAmt.addField("true", TAG_LEAF);
	}

	private DataSet getAccountSet(String selector, QFilter filter) {
		return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview", selector, filter.toArray(), null);
	}

	private DataSet getPuchAmtData() {
		QFilter[] filters = getFilters();

		DataSet balanceData;
		// When a custom entity type is supplied, it is registered on an ORM instance under
		// ict_acctpuchamt so the query uses that metadata instead of the default.
		if (param.getPuchEntityType() != null) {
			MainEntityType puchEntityType = param.getPuchEntityType();
			ORM orm = ORM.create();
			orm.setDataEntityType("ict_acctpuchamt", puchEntityType);
			balanceData = orm.queryDataSet(this.getClass().getName(), "ict_acctpuchamt", param.querySelector, filters, param.getQueryOrder());
		} else {
			balanceData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ict_acctpuchamt", param.querySelector,
					filters, param.getQueryOrder());
		}

		return balanceData;
	}

	/**
	 * Groups by every non-decimal column whose name lacks "period", which removes period and
	 * endperiod, and sums every decimal column.
	 */
	private DataSet getGroupAmt(DataSet ds) {
		List<String> groups = new ArrayList<>();
		List<String> sums = new ArrayList<>();
		Field[] fields = ds.getRowMeta().getFields();
		for (Field field : fields) {
			String name = field.getName().toLowerCase();
			if (field.getDataType() instanceof BigDecimalType) {
				sums.add(name);
			} else if (!name.contains("period")) {
				groups.add(name);
			}
		}
		// Only when the caller asked for period is it kept as a group key, with plain sums per
		// period; otherwise groupSum folds all periods into one window.
		if (param.showPeriod) {
			groups.add("period");
		}
		GroupbyDataSet groupSet = ds.groupBy(groups.toArray(new String[0]));
		if (param.showPeriod) {
			for (String sum : sums) {
				groupSet.sum(sum);
			}
		} else {
			groupSum(sums, groupSet);
		}

		return groupSet.finish();
	}

	/**
	 * Rows store amounts valid from period until endperiod, so each amount group picks which rows
	 * count through a case expression over those two columns.
	 */
	private void groupSum(List<String> sums, GroupbyDataSet groupSet) {
		for (String field : sums) {
			if (BEGIN_PROP.contains(field)) {
				// Begin amounts: a row starting in the begin period gives its begin value; a row
				// starting earlier and still open gives its end value. With begin period 5, a row
				// with period 3 and endperiod 9 contributes its end amount, and one with endperiod
				// 4 contributes 0.
				groupSet.sum("case when period =" + param.getBeginPeriodId() + THEN + field + " when period < " + param.getBeginPeriodId()
						+ " and endperiod > " + param.getBeginPeriodId() + THEN + field.replace("begin", "end") + ELSE0_0END, field);
			} else if (DCP_PROP.contains(field)) {
				// Debit and credit amounts count only from rows dated on or after the begin
				// period.
				groupSet.sum("case when period >=" + param.getBeginPeriodId() + THEN + field + ELSE0_0END, field);
			} else if (YEAR_PROP.contains(field)) {
				// Year-to-date amounts come from the row open at the end period, and only if it
				// starts after the end period id rounded down to a multiple of YEAR_PERIOD_L.
				groupSet.sum("case when endperiod >" + param.getEndPeriodID() + " and period <=" + param.getEndPeriodID() + " and (period >"
						+ (param.getEndPeriodID() / PeriodUtil.YEAR_PERIOD_L * PeriodUtil.YEAR_PERIOD_L + ")" + THEN + field + ELSE0_0END), field);
			} else if (END_PROP.contains(field)) {
				// End amounts come from the row that is open at the end period.
				groupSet.sum("case when period<=" + param.getEndPeriodID() + " and endperiod >" + param.getEndPeriodID() + THEN + field + ELSE0_0END,
						field);
			}
		}
	}

	private void init(PuchQueryParamWarp param) {
		accountModel = new AccountTreeModel(param.getOrgIds(), param.getAccountTableId(), param.getEndPeriodID(), param);
	}

	private QFilter[] getFilters() {
		List<QFilter> filters = new ArrayList<>(5);
		if (Objects.nonNull(param.getReconschemeId())) {
			filters.add(new QFilter("reconscheme", "=", param.getReconschemeId()));
		}
		filters.add(new QFilter("org", "in", param.getOrgIds()));
		filters.add(new QFilter("booktype", "=", param.getBookTypeId()));
		if (Objects.nonNull(param.getOpOrgIds()) && param.getOpOrgIds().length > 0) {
			filters.add(new QFilter("oporg", "in", param.getOpOrgIds()));
		}
		filters.add(new QFilter("period", ">=", param.getEndPeriodID() / PeriodUtil.TYPE_PERIOD_L * PeriodUtil.TYPE_PERIOD_L));
		filters.add(new QFilter("period", "<=", param.getEndPeriodID()));

		if (Objects.nonNull(param.getAcctParam().getCurrencyIds()) && param.getAcctParam().getCurrencyIds().length > 0) {
			filters.add(new QFilter("currency", "in", param.getAcctParam().getCurrencyIds()));
		}
		if (Objects.nonNull(param.getAcctParam().getAssGrpIds()) && param.getAcctParam().getAssGrpIds().size() > 0) {
			filters.add(new QFilter("assgrp", "in", param.getAcctParam().getAssGrpIds()));
		}

		if (param.getAcctParam().getAccountFilter() != null) {
			// Without precomputed ids, the account filter is resolved through bd_accountview;
			// otherwise the model's filtered account ids are used directly.
			if (accountModel.getFilterAccountIds().isEmpty()) {
				filters.add(getPuchAcctFilter(param.getAcctParam().getAccountFilter(), "account"));
			} else {
				filters.add(new QFilter("account", "in", accountModel.getFilterAccountIds()));
			}
		}
		if (param.getAcctParam().getCustomFilter() != null) {
			// Caller-supplied filters are appended to the built ones and applied together with
			// them.
			filters.addAll(param.getAcctParam().getCustomFilter());
		}

		return filters.toArray(new QFilter[0]);
	}

	public QFilter getPuchAcctFilter(QFilter accountFilter, String prefix) {
		Set<Long> set = new HashSet<>(0);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+".acct","bd_accountview", "id,masterid", new QFilter[] { accountFilter }, null);) {
			for (Row row : dataSet) {
				set.add(row.getLong("id"));
				set.add(row.getLong("masterid"));
			}
		}
		return new QFilter(prefix, "in", set);
	}

	/**
	 * Parses the caller's selector once into the strings used by the query, the account join and
	 * the reference lookups, plus the showPeriod flag.
	 */
	static class PuchQueryParamWarp extends AcctPuchAmtQueryParam {

		private String oriSelector;
		private String acctSelector;
		private String querySelector;
		private Map<String, Set<String>> entityRefMap = new HashMap<>(8);
		private boolean showPeriod;

		public PuchQueryParamWarp(AcctPuchAmtQueryParam queryParam) {
			super(queryParam);
			// Removing ".id" turns selections like "account.id" into the plain key column
			// "account".
			this.oriSelector = queryParam.getSelector().replace(".id", "");
			setQuerySelector(queryParam);
		}
		
		private void setQuerySelector(AcctPuchAmtQueryParam queryParam) {
			String[] fields = oriSelector.split(",");
			List<String> oriSel = getOriSel(fields);

			Set<String> querySet = new LinkedHashSet<>();
			Set<String> acctSet = new LinkedHashSet<>();
			for (String sel : oriSel) {
				if (BEGIN_PROP.contains(sel)) {
					querySet.add(sel);
					// Begin amounts also need the matching end column, because groupSum reads the
					// end value for rows that started before the begin period.
					querySet.add(sel.replace("begin", "end"));
				} else if (sel.startsWith("account.")) {
					// Outside leaf mode, account properties are read from the display-account
					// join; in leaf mode, they are looked up by addEntityRefField.
					if (!queryParam.getAcctParam().isOnlyLeafAcctAmt()) {
						acctSet.add(sel.substring(8));
					} else {
						entityRefMap.computeIfAbsent("account", x -> new HashSet<>()).add(sel.trim());
						querySet.add("account");
					}
				} else if (sel.startsWith("currency.")) {
					entityRefMap.computeIfAbsent("currency", x -> new HashSet<>()).add(sel.trim());
					querySet.add("currency");
				} else if (sel.startsWith("period.")) {
					entityRefMap.computeIfAbsent("period", x -> new HashSet<>()).add(sel.trim());
					querySet.add("period");
				} else {
					querySet.add(sel);
				}
			}

			if (queryParam.getAcctParam().isZeroAmtNoDisplay()) {
				querySet.add("pendfor");
				querySet.add("pendlocal");
				querySet.add("cendfor");
				querySet.add("cendlocal");
			}

			// Tested before period is added unconditionally below, so showPeriod reflects only an
			// explicit request for period.
			if (querySet.contains("period")) {
				showPeriod = true;
			}
			// These columns are needed by the filters, grouping expressions and account-tree join
			// whatever the caller selected.
			querySet.add("org");
			querySet.add("booktype");
			querySet.add("period");
			querySet.add("endperiod");
			
			if (!queryParam.getAcctParam().isOnlyLeafAcctAmt()) {
				querySet.add("account");
			}
			
			String str = querySet.toString();
			// LinkedHashSet keeps the first-seen order and drops duplicates; its toString "[a, b]"
			// minus the brackets gives "a, b".
			querySelector = str.substring(1, str.length() - 1);

			acctSet.add("id");
			str = acctSet.toString();
			acctSelector = str.substring(1, str.length() - 1);
		}

		/**
		 * Lowercases each selected field and keeps only the part before the first blank, dropping
		 * any alias.
		 */
		private List<String> getOriSel(String[] fields) {
			List<String> oriSel = new ArrayList<>(fields.length);
			for (String field : fields) {
				field = field.trim().toLowerCase();
				int blank = field.indexOf(" ");
				if (blank == -1) {
					oriSel.add(field);
				} else {
					oriSel.add(field.substring(0, blank));
				}
			}
			return oriSel;
		}

	}

}
