/*
 * Extends the amount holder with one check-log entry's context: its entry and org, the absolute
 * amount and direction used for offsetting, and the currency of each amount. calculateAmt turns a
 * row into a partial deduction by scaling its three amounts to the deducted share. It uses
 * per-currency precisions that it loads once into a map held by the caller. setAmtArr snapshots
 * the amounts so that reAmt can later undo that scaling, and rows sort by absolute amount, largest
 * first.
 */
package kd.fi.ict.business.cancelcheck.bean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AuditRecordRow extends AuditRecord implements Comparable<AuditRecordRow> {
    private Long entryId;
    private Long orgId;
    private BigDecimal diffAmt;
    private BigDecimal absAmt;
    private String absDc;
    private Long periodId;

    private Long currencyId;
    private Long loccurId;
    private Long concurrencyId;
    /**
     * Set when the whole row is deducted, either by the caller or by calculateAmt when the
     * deducted amount equals absAmt.
     */
    private boolean fullDeduct = false;
    /**
     * 0 原币金额
     * 1 本位币金额
     * 2 折本金额
     */
    private BigDecimal[] amtArr;

    /**
     * Direction codes matched against absDc when choosing which rows to offset.
     */
    public static String DC_DEBIT = "1";
    public static String DC_CREDIT = "-1";

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getDiffAmt() {
        return diffAmt;
    }

    public void setDiffAmt(BigDecimal diffAmt) {
        this.diffAmt = diffAmt;
    }

    public BigDecimal getAbsAmt() {
        return absAmt;
    }

    public void setAbsAmt(BigDecimal absAmt) {
        this.absAmt = absAmt;
    }

    public String getAbsDc() {
        return absDc;
    }

    public void setAbsDc(String absDc) {
        this.absDc = absDc;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getLoccurId() {
        return loccurId;
    }

    public void setLoccurId(Long loccurId) {
        this.loccurId = loccurId;
    }

    public Long getConcurrencyId() {
        return concurrencyId;
    }

    public void setConcurrencyId(Long concurrencyId) {
        this.concurrencyId = concurrencyId;
    }

    public boolean isFullDeduct() {
        return fullDeduct;
    }

    public void setFullDeduct(boolean fullDeduct) {
        this.fullDeduct = fullDeduct;
    }

    /**
     * Snapshots the current three amounts; it must run before calculateAmt if reAmt is later
     * expected to restore them.
     */
    public void setAmtArr() {
        this.amtArr = new BigDecimal[]{this.getAmt(), this.getAmtloc(), this.getConvertamt()};
    }

    /**
     * Restores the amounts from the snapshot; without a prior setAmtArr call it does nothing.
     */
    public void reAmt() {
        if (this.amtArr != null && this.amtArr.length == 3) {
            this.setAmt(this.amtArr[0]);
            this.setAmtloc(this.amtArr[1]);
            this.setConvertamt(this.amtArr[2]);
        }
    }

    /**
     * 按扣减金额占比重新计算各金额
     *
     * @param deductAmt 扣减金额
     * @param curAmtPrecisions 币别金额精度缓存
     */
    public void calculateAmt(BigDecimal deductAmt, Map<Long, Integer> curAmtPrecisions) {
        // Deducting the whole absolute amount needs no scaling, so the row is only flagged and
        // keeps its amounts as they are.
        if (this.absAmt.compareTo(deductAmt) == 0) {
            this.fullDeduct = true;
            return;
        }
        loadCurPrecisions(curAmtPrecisions);
        Integer curPrecisions = curAmtPrecisions.get(this.currencyId);
        Integer locCurPrecisions = curAmtPrecisions.get(this.loccurId);
        Integer conCurPrecisions = curAmtPrecisions.get(this.concurrencyId);
        // 扣减比例
        BigDecimal deductRatio = deductAmt.divide(this.absAmt, 10, RoundingMode.CEILING);
        // With amt 250.00 and currency precision 2, 250.00 × 0.4 gives 100.00; a currency missing
        // from the map falls back to ten places. After these steps the row holds only the deducted
        // share, not its remaining amount.
        BigDecimal amt = this.getAmt().multiply(deductRatio).setScale(curPrecisions != null ? curPrecisions : 10, RoundingMode.HALF_UP);
        this.setAmt(amt);
        BigDecimal amtloc = this.getAmtloc().multiply(deductRatio).setScale(locCurPrecisions != null ? locCurPrecisions : 10, RoundingMode.HALF_UP);
        this.setAmtloc(amtloc);
        BigDecimal convertamt = this.getConvertamt().multiply(deductRatio).setScale(conCurPrecisions != null ? conCurPrecisions : 10, RoundingMode.HALF_UP);
        this.setConvertamt(convertamt);
        // absAmt now equals the deducted amount, so later comparisons see the share being
        // cancelled.
        this.absAmt = deductAmt;
    }

    /**
     * Queries only the currency ids not yet in the map, in one cached load, then stores each
     * result so the same map serves later rows. An id that matches no currency is stored with
     * precision 10.
     */
    private void loadCurPrecisions(Map<Long, Integer> curAmtPrecisions) {
        Long[] curIds = new Long[]{this.currencyId, this.loccurId, this.concurrencyId};
        List<Long> missingCurIds = new ArrayList<>(5);
        for (Long curId : curIds) {
            if (!curAmtPrecisions.containsKey(curId)) {
                missingCurIds.add(curId);
            }
        }
        if (!missingCurIds.isEmpty()) {
            QFilter idFilter = new QFilter("id", "in", missingCurIds);
            Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache("bd_currency", "amtprecision", new QFilter[]{idFilter});
            for (Long curId : missingCurIds) {
                DynamicObject cur = currencyMap.get(curId);
                // 未找到币别时默认精度为10
                Integer amtprecision = cur != null ? cur.getInt("amtprecision") : 10;
                curAmtPrecisions.put(curId, amtprecision);
            }
        }
    }

    @Override
    public int compareTo(AuditRecordRow o) {
        // The arguments are reversed so that an ascending sort yields descending absolute amounts;
        // two rows with equal absAmt compare as 0.
        return o.getAbsAmt().compareTo(this.absAmt);
    }
}
