/*
 * Provides the tolerance checks for manual reconciliation. One check asks whether every selected
 * entry on one side would be fully reconciled. The other asks whether this round's cash-flow
 * amounts, signed by flow direction, net to something other than zero across both sides.
 */
package kd.fi.ict.business.intertrans.utils;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.ict.common.manualrelverigy.ManualReconciliationEntityInfo;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;

/**
 * 手工勾稽的容差判断
 */
public class ToleranceUtil {

    /**
     * 本方分录是否全部勾稽完（已勾稽+本次勾稽=原始金额），全部勾稽完才按容差判断
     */
    public static boolean toleranceBentiry(ManualReconciliationInfo info) {
        return allReconciled(info.getBentityInfo());
    }

    /**
     * 对方分录是否全部勾稽完
     */
    public static boolean toleranceDentiry(ManualReconciliationInfo info) {
        return allReconciled(info.getDentityInfo());
    }

    private static boolean allReconciled(List<ManualReconciliationEntityInfo> entityInfos) {
        // An empty list passes, so a side with nothing selected counts as fully reconciled.
        for (ManualReconciliationEntityInfo entityInfo : entityInfos) {
            // Already-reconciled plus the absolute this-time amount must equal the absolute
            // original. For example, amt 100 with 40 done and 60 now gives 100, a match. A
            // this-time amount of -60 also counts as 60.
            BigDecimal reconciled = entityInfo.getAoriamount().add(entityInfo.getTaoriamount().abs());
            if (reconciled.compareTo(entityInfo.getOriamount().abs()) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 双方本次勾稽金额按流向（流入为正，流出为负）合计不为0时返回true
     */
    public static boolean totalCashFlowAmt(ManualReconciliationInfo info) {
        BigDecimal total = sumCashFlowAmt(info.getBentityInfo()).add(sumCashFlowAmt(info.getDentityInfo()));
        // compareTo ignores scale, so a total of 0.00 counts as zero and returns false.
        return total.compareTo(BigDecimal.ZERO) != 0;
    }

    private static BigDecimal sumCashFlowAmt(List<ManualReconciliationEntityInfo> entityInfos) {
        BigDecimal total = BigDecimal.ZERO;
        for (ManualReconciliationEntityInfo entityInfo : entityInfos) {
            BigDecimal amt = entityInfo.getTaoriamount();
            // Entries marked "o" are subtracted and all others are added. For example, 100 in on
            // one side and 100 out on the other sum to 0.
            total = total.add("o".equals(entityInfo.getEntryCashDc()) ? amt.negate() : amt);
        }
        return total;
    }
}
