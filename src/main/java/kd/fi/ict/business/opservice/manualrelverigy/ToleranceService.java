/*
 * Decides whether the gap between the own-side and opposite-side reconciliation totals falls
 * outside the allowed tolerance. Each calculation entry point signs and sums the amounts of both
 * sides. It loads the enabled schemes for each organization in the first own-side entry's
 * currency, and matches every entry against them, collecting fixed and percentage tolerance values
 * into shared lists. calMinValue then compares the absolute sum of the two totals with the
 * smallest tolerance. A true result means the pick does not satisfy the reconciliation condition.
 * calculateProcess matches entries by account and calculateCfProcess matches them by cash-flow
 * item. Both add to the same instance fields, so one instance serves one calculation.
 */
package kd.fi.ict.business.opservice.manualrelverigy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationEntityInfo;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;
import kd.fi.ict.constant.ReconToleranceField;
import kd.fi.ict.util.AccountServiceHelper;

/**
 * @className: ToleranceService
 */
public class ToleranceService {

    /**
     * Filled by the matching methods with one value per matching scheme, across both sides and
     * both organizations.
     */
    List<BigDecimal> valResult = new ArrayList<>(); // 匹配到的金额类容差值
    List<BigDecimal> percentageResult = new ArrayList<>(); // 匹配到的百分比类容差值
    /**
     * Signed totals of this time's amounts for the own side and the opposite side; opposing sides
     * that balance sum to zero.
     */
    BigDecimal b_totalAmt = BigDecimal.ZERO;
    BigDecimal d_totalAmt = BigDecimal.ZERO;
    // 存在未匹配到任何容差方案的分录时为true
    private boolean toleranceTag = false;
    /**
     * Set at the start of each calculation and used for the scheme filters.
     */
    private Long orgId;
    private Long oppOrgId;
    private Long currencyId;

    private static final Log logger = LogFactory.getLog(ToleranceService.class);

    /**
     * Account-based tolerance check; the currency is taken from the first own-side entry, so the
     * own side must not be empty.
     */
    public boolean calculateProcess(ManualReconciliationInfo manualReconciliationInfo) {
        orgId = manualReconciliationInfo.getOrg();
        oppOrgId = manualReconciliationInfo.getOppoorg();
        currencyId = manualReconciliationInfo.getBentityInfo().get(0).getCurrency();
        
		for (ManualReconciliationEntityInfo b_info : manualReconciliationInfo.getBentityInfo()) {
			// The entry direction string is parsed straight into a BigDecimal multiplier for the
			// amount.
			BigDecimal dc = new BigDecimal(b_info.getEntrydc());
			b_totalAmt = b_totalAmt.add(b_info.getTaoriamount().multiply(dc));
		}
		for (ManualReconciliationEntityInfo d_info : manualReconciliationInfo.getDentityInfo()) {
			// The opposite side parses the direction through Integer first; a non-integer string
			// throws NumberFormatException.
			BigDecimal dc = new BigDecimal(Integer.parseInt(d_info.getEntrydc()));
			d_totalAmt = d_totalAmt.add(d_info.getTaoriamount().multiply(dc));
		}
       
        // Schemes must match the currency, pass the organization's base-data filter and be
        // enabled.
        QFilter currFilter = new QFilter("currency", "=", currencyId);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("ict_recontolerance", orgId);
        QFilter oppOrgFilter = BaseDataServiceHelper.getBaseDataFilter("ict_recontolerance", oppOrgId);
        QFilter enable = new QFilter("enable", "=", "1"); //启用状态
        
		// 先找出我们公司当前组织下的所有方案
		Collection<DynamicObject> thisRuleList = BusinessDataServiceHelper.loadFromCache("ict_recontolerance", "name,accounttable.id,account,currency.id,tolerancetype,tolerancevalue",
				new QFilter[] { currFilter, orgFilter,enable }).values();
        
        // 遍历本方的所有分录
        for (ManualReconciliationEntityInfo b_info : manualReconciliationInfo.getBentityInfo()) {
            // Every scheme is tested even after a match, so each matching scheme adds its value to
            // the result lists.
            boolean tag = false; // 遍历单个分录，只要在所有方案里不存在则为false
            for (DynamicObject dy : thisRuleList) {
            	if (matchTolerance(orgId, b_info, dy)) { // 匹配容差规则
                    tag = true;
                }
            }
            // 如果所有的方案都没有匹配到
            if (!tag) {
                // 只要出现一个明细科目未匹配就不需要开展容差计算
                toleranceTag = true;
            }
        }
        // 获取对方相关容差方案
		Collection<DynamicObject> oppRuleList = BusinessDataServiceHelper.loadFromCache("ict_recontolerance", "name,accounttable.id,account,currency.id,tolerancetype,tolerancevalue",
				new QFilter[] { currFilter, oppOrgFilter,enable }).values();
        
        // 遍历对方的所有分录
        for (ManualReconciliationEntityInfo d_info : manualReconciliationInfo.getDentityInfo()) {
            boolean tag = false; // 遍历单个分录，只要在所有方案里不存在则为false
            for (DynamicObject dy : oppRuleList) {
                if (matchTolerance(oppOrgId, d_info, dy)) { // 匹配容差规则
                    tag = true;
                }
            }
            // 如果所有的方案都没有匹配到
            if (!tag) {
                //只要出现一个明细科目未匹配就不需要开展容差计算
                toleranceTag = true;
            }
        }
        // Logs the unmatched flag and both totals before the decision.
        logger.info("-ToleranceService toleranceTag：{} b_totalAmt:{} d_totalAmt:{}", new Object[]{toleranceTag, b_totalAmt, d_totalAmt});
        return calMinValue();
    }


    /**
     * 判断当前组织某个科目是否匹配有科目匹配的容差母方案
     *
     * @param org
     * @param info
     * @param dy
     * @return
     */
    private boolean matchTolerance(Long org, ManualReconciliationEntityInfo info, DynamicObject dy) {
        // Collects the master ids of the accounts listed on the scheme, then expands them to
        // leaf-account master ids within the scheme's account table.
        DynamicObjectCollection account = dy.getDynamicObjectCollection("account");
        List<Long> accountMasterId = new ArrayList<>();
        for (DynamicObject dynamicObject : account) {
            accountMasterId.add(dynamicObject.getDynamicObject("fbasedataid").getLong("masterid"));
        }
        Long accountTabId = dy.getLong(ReconToleranceField.id_("accounttable"));
        // masterId可以查询到所有的明细科目
        List<Long> detailMasterList = AccountServiceHelper.getAllLeafAccountMasterIds(org, accountTabId, accountMasterId);
        logger.info("方案:{}上所有明细科目的masterId:{}", dy.getString("name"), SerializationUtils.toJsonString(detailMasterList));
        String type = dy.getString("tolerancetype");
        BigDecimal value = dy.getBigDecimal("tolerancevalue");
        // 判断当前分录是否在明细科目列表
        if (detailMasterList.contains(info.getAccountMasterId())) {
            // Type "1" adds to the fixed values and type "2" to the percentage values; any other
            // type still counts as a match but adds no value.
            if ("1".equals(type)) {
                valResult.add(value);
            } else if ("2".equals(type)) {
                percentageResult.add(value);
            }
            return true;
        }
        return false;

    }


    /**
     * Returns true when the difference exceeds the tolerance, and false when it is within it.
     */
    public boolean calMinValue() {
        // Example: own side 1000 and opposite side -995 give a difference of 5.
        BigDecimal diff = b_totalAmt.add(d_totalAmt).abs();
        // If any entry matched no scheme, no tolerance applies, and only a zero difference passes.
        if (toleranceTag) {
            if (diff.compareTo(BigDecimal.ZERO) == 0) {
                return false;
            }
            return true;
        } else {
            // An empty list gives zero, which then means that kind of tolerance is absent.
            BigDecimal minPercent = percentageResult.size() == 0 ? BigDecimal.ZERO : Collections.min(percentageResult);
            BigDecimal minVal = valResult.size() == 0 ? BigDecimal.ZERO : Collections.min(valResult);
            // Percentages are applied to the smaller absolute side total, 995 in the example.
            BigDecimal minValAmt = b_totalAmt.abs().min(d_totalAmt.abs());
            BigDecimal minDiff;
            // With both kinds present, the smaller wins. For example, a stored percentage of 0.01
            // gives 995 × 0.01 = 9.95, and a fixed value of 8 makes the tolerance 8, so a
            // difference of 5 passes.
            if (0 != minPercent.compareTo(BigDecimal.ZERO) && 0 != minVal.compareTo(BigDecimal.ZERO)) {
                // 百分比和金额都存在的情况下，取最小的值
                minDiff = minValAmt.multiply(minPercent).min(minVal);
            } else if (minPercent.compareTo(BigDecimal.ZERO) > 0) {
                // Only a positive percentage reaches here; the stored value is multiplied as it
                // stands.
                minDiff = minValAmt.multiply(minPercent);
            } else {
                // Falls back to the fixed minimum, which is zero when neither kind matched, so
                // only a zero difference passes.
                minDiff = minVal;
            }
            logger.info("本次取得容差最小值:{}", minDiff);
            // 差额超过容差时不满足勾稽条件
            if (diff.compareTo(minDiff.abs()) > 0) {
                // The difference is compared against the absolute tolerance, so a negative
                // tolerance value acts as positive.
                return true;
            }
            return false;
        }
    }

    /**
     * 现金流量勾稽容差计算
     *
     * @param manualReconciliationInfo
     * @return
     */
    public boolean calculateCfProcess(ManualReconciliationInfo manualReconciliationInfo) {
        // Cash-flow variant. It resets none of the fields, so it must run on a fresh instance, and
        // the own side must not be empty.
        orgId = manualReconciliationInfo.getOrg();
        oppOrgId = manualReconciliationInfo.getOppoorg();
        currencyId = manualReconciliationInfo.getBentityInfo().get(0).getCurrency();
        for (ManualReconciliationEntityInfo b_info : manualReconciliationInfo.getBentityInfo()) {
            // Entries whose cash direction is "o" count negative; any other value, including null,
            // counts positive.
            if ("o".equals(b_info.getEntryCashDc())) {
                b_totalAmt = b_totalAmt.add(b_info.getTaoriamount().multiply(new BigDecimal("-1")));
            } else {
                b_totalAmt = b_totalAmt.add(b_info.getTaoriamount());
            }
        }
        for (ManualReconciliationEntityInfo d_info : manualReconciliationInfo.getDentityInfo()) {
            if ("o".equals(d_info.getEntryCashDc())) {
                d_totalAmt = d_totalAmt.add(d_info.getTaoriamount().multiply(new BigDecimal("-1")));
            } else {
                d_totalAmt = d_totalAmt.add(d_info.getTaoriamount());
            }
        }

        // Same filter pattern as the account variant, applied to the cash-flow tolerance schemes.
        QFilter currFilter = new QFilter("currency", "=", currencyId);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("ict_cashflowtolerance", orgId);
        QFilter oppOrgFilter = BaseDataServiceHelper.getBaseDataFilter("ict_cashflowtolerance", oppOrgId);
        QFilter enable = new QFilter("enable", "=", "1"); //启用状态
        
        // 先找出我们公司当前组织下的所有方案
		Collection<DynamicObject> thisRuleList = BusinessDataServiceHelper.loadFromCache("ict_cashflowtolerance",
				"name,currency.id,cashflowitem,tolerancetype,tolerancevalue", new QFilter[] { currFilter, orgFilter,enable })
				.values();

        // 遍历本方的所有分录
        for (ManualReconciliationEntityInfo b_info : manualReconciliationInfo.getBentityInfo()) {
            // All schemes are tested for each entry, so every match adds its tolerance value.
            boolean tag = false; // 遍历单个分录，只要在所有方案里不存在则为false
            for (DynamicObject dy : thisRuleList) {
                if (matchCfTolerance(b_info, dy)) { // 匹配容差规则
                    tag = true;
                }
            }
            // 如果所有的方案都没有匹配到
            if (!tag) {
                //只要出现一个明细现金流量未匹配就不需要开展容差计算
                toleranceTag = true;
            }
        }
        // 获取对方相关容差方案
		Collection<DynamicObject> oppRuleList = BusinessDataServiceHelper.loadFromCache("ict_cashflowtolerance",
				"name,currency.id,cashflowitem,tolerancetype,tolerancevalue", new QFilter[] { currFilter, oppOrgFilter,enable })
				.values();

        // 遍历对方的所有分录
        for (ManualReconciliationEntityInfo d_info : manualReconciliationInfo.getDentityInfo()) {
            boolean tag = false; // 遍历单个分录，只要在所有方案里不存在则为false
            for (DynamicObject dy : oppRuleList) {
                if (matchCfTolerance(d_info, dy)) { // 匹配容差规则
                    tag = true;
                }
            }
            // 如果所有的方案都没有匹配到
            if (!tag) {
                //只要出现一个明细现金流量未匹配就不需要开展容差计算
                toleranceTag = true;
            }
        }
        // calMinValue decides using the totals and lists built above.
        logger.info("-ToleranceService Cashflow toleranceTag：{} b_totalAmt:{} d_totalAmt:{}", new Object[]{toleranceTag, b_totalAmt, d_totalAmt});
        return calMinValue();

    }

    /**
     * 判断某个现金流量项目是否匹配当前容差方案
     *
     * @param info
     * @param dy
     * @return
     */
    private boolean matchCfTolerance(ManualReconciliationEntityInfo info, DynamicObject dy) {
        // Compares by master id: the scheme's cash-flow items are reduced to master ids, looked up
        // in gl_cashflowitem, and the result is checked against the entry's cash-flow item master
        // id.
        DynamicObjectCollection cashFlowitem = dy.getDynamicObjectCollection("cashflowitem");
        Set<Long> cftMasterIds = new HashSet<>(cashFlowitem.size());
        for (DynamicObject dynamicObject : cashFlowitem) {
            cftMasterIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("masterid"));
        }
        // 根据masterId查询现金流量项目id
        Set<Long> detailMasterSet = getDateIdByMasterId(cftMasterIds, "gl_cashflowitem");
        logger.info("方案:{}上所有明细现金流量的masterId:{}", dy.getString("name"), SerializationUtils.toJsonString(detailMasterSet));
        String type = dy.getString("tolerancetype");
        BigDecimal value = dy.getBigDecimal("tolerancevalue");
        // 判断当前分录是否在明细现金流量列表
        if (detailMasterSet.contains(info.getCfitemMasterId())) {
            // Same type rule as the account match: "1" is fixed, "2" is percentage, and other
            // types match without adding a value.
            if ("1".equals(type)) {
                valResult.add(value);
            } else if ("2".equals(type)) {
                percentageResult.add(value);
            }
            return true;
        }
        return false;

    }


    /**
     * 根据masterid得到id集合
     *
     * @param cftMasterIds
     * @param formKey
     * @return
     */
    public static Set<Long> getDateIdByMasterId(Set<Long> cftMasterIds, String formKey) {
        // Builds one "in" filter over all the given master ids; the result set is sized to the
        // input.
        QFilter filter = new QFilter("masterid", "in", cftMasterIds);
        ORM orm = ORM.create();
        Set<Long> ids = new HashSet<>(cftMasterIds.size());
        // The data set is closed by try-with-resources even if reading a row fails.
        try (DataSet ds = orm.queryDataSet("getDateIdByMasterId", formKey, "id,parent", filter.toArray())) {
            while (ds.hasNext()) {
                Row next = ds.next();
                // Only the id column is collected; rows sharing an id collapse in the set.
                ids.add(next.getLong("id"));
            }
        }
        return ids;
    }

}
