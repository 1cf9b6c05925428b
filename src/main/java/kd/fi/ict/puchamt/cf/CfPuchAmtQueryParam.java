/*
 * Mutable settings for the cash-flow puch amount query read by CfPuchAmtQueryExecutorImpl.
 * Primitive ids default to 0, and the arrays, selector and filters default to null.
 */
package kd.fi.ict.puchamt.cf;

import kd.bos.orm.query.QFilter;

public class CfPuchAmtQueryParam {

   /**
    * Comma-separated entries; the executor appends a direction entry to it when one is missing.
    */
   private String selector;
   /**
    * Must hold at least one id: the executor filters on all of them and uses the first for the
    * item base-data filter.
    */
   private long[] orgIds;
   private long[] opOrgIds;
   private long bookTypeId;
   private long beginPeriodId;
   private long endPeriodId;
   /**
    * Optional, and null counts as no extra filters. Entries on cfitem properties are applied to
    * the item lookup, not the amount rows.
    */
   private QFilter[] filters;

   public String getSelector() {
      return selector;
   }

   public void setSelector(String selector) {
      this.selector = selector;
   }

   public long[] getOrgIds() {
      return orgIds;
   }

   public void setOrgIds(long[] orgIds) {
      this.orgIds = orgIds;
   }

   public long[] getOpOrgIds() {
      return opOrgIds;
   }

   public void setOpOrgIds(long[] opOrgIds) {
      this.opOrgIds = opOrgIds;
   }

   public long getBookTypeId() {
      return bookTypeId;
   }

   public void setBookTypeId(long bookTypeId) {
      this.bookTypeId = bookTypeId;
   }

   public long getBeginPeriodId() {
      return beginPeriodId;
   }

   public void setBeginPeriodId(long beginPeriodId) {
      this.beginPeriodId = beginPeriodId;
   }

   public long getEndPeriodId() {
      return endPeriodId;
   }

   public void setEndPeriodId(long endPeriodId) {
      this.endPeriodId = endPeriodId;
   }

   public QFilter[] getFilters() {
      return filters;
   }

   public void setFilters(QFilter[] filters) {
      this.filters = filters;
   }
}
