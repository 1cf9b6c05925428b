/*
 * Carries the settings for an account-side puch amount query as one serializable object. It holds
 * the selector and ordering strings, the reconciliation scheme, organization and
 * operating-organization id arrays, the book type, the account table, a begin and end period id,
 * an entity type, and a nested AcctParam of account-level options. The copy constructor routes
 * every field through the setters, so the copy shares the same arrays, AcctParam instance and
 * entity type with its source. Both toString methods print arrays element by element through
 * Arrays.toString, so logs show ids rather than array identities.
 */
package kd.fi.ict.puchamt.acct;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class AcctPuchAmtQueryParam implements Serializable {

   private String selector;
   private String queryOrder;
   private Long reconschemeId;
   private Long[] orgIds;
   private Long bookTypeId;
   private Long accountTableId;
   private Long[] opOrgIds;
   private Long beginPeriodId;
   private Long endPeriodID;
   private MainEntityType puchEntityType;
   /**
    * Starts as a fresh AcctParam with its defaults, so getAcctParam returns a usable object until
    * setAcctParam replaces it, possibly with null.
    */
   private AcctParam acctParam = new AcctParam();

   public AcctPuchAmtQueryParam() {
   }

   /**
    * Shallow copy: assigning a new org array on the copy leaves the source alone. Editing an
    * element of orgIds or opOrgIds, or any AcctParam option, is seen by both objects because they
    * hold the same references. A null argument fails with NullPointerException at the first getter
    * call.
    */
   public AcctPuchAmtQueryParam(AcctPuchAmtQueryParam param) {
      this.setReconschemeId(param.getReconschemeId());
      this.setOrgIds(param.getOrgIds());
      this.setBookTypeId(param.getBookTypeId());
      this.setAccountTableId(param.getAccountTableId());
      this.setOpOrgIds(param.getOpOrgIds());
      this.setBeginPeriodId(param.getBeginPeriodId());
      this.setEndPeriodID(param.getEndPeriodID());
      this.setSelector(param.getSelector());
      this.setQueryOrder(param.getQueryOrder());
      this.setAcctParam(param.getAcctParam());
      this.setPuchEntityType(param.getPuchEntityType());
   }

   /**
    * Account-level switches and filters for the query. Unless set, every boolean flag is false
    * except isSumAssgrp, which is true, and assGrpIds is an empty set. accountFilter, currencyIds
    * and customFilter stay null, so readers must handle null for those three.
    */
   public static class AcctParam implements Serializable {
      private QFilter accountFilter;
      private boolean isOnlyLeafAcctAmt = false;
      private boolean isSpecialAccount = false;
      /**
       * Initialised empty rather than null so a caller can iterate or add without a null check;
       * the setter can still replace it with null.
       */
      private Set<Long> assGrpIds = new HashSet<>(0);
      private Long[] currencyIds;
      /**
       * 是否添加了金额组过滤条件
       */
      private boolean isAddAmountFilter = false;

      //是否过滤金额为零数据项,默认为false
      private boolean zeroAmtNoDisplay = false;
      //是否过滤核对对象预处理金额为零数据项,默认为false
      private boolean zeroPuchAmtNoDisplay = false;
      //是否按照核对对象汇总核对金额，反过来说即为对每一个核对对象都拆行显示对账金额(默认true)
      private boolean isSumAssgrp = true;

      private List<QFilter> customFilter;

      public AcctParam() {
      }

      public QFilter getAccountFilter() {
         return accountFilter;
      }

      public void setAccountFilter(QFilter accountFilter) {
         this.accountFilter = accountFilter;
      }

      public boolean isOnlyLeafAcctAmt() {
         return isOnlyLeafAcctAmt;
      }

      public void setOnlyLeafAcctAmt(boolean onlyLeafAcctAmt) {
         isOnlyLeafAcctAmt = onlyLeafAcctAmt;
      }

      public boolean isSpecialAccount() {
         return isSpecialAccount;
      }

      public void setSpecialAccount(boolean specialAccount) {
         isSpecialAccount = specialAccount;
      }

      public Set<Long> getAssGrpIds() {
         return assGrpIds;
      }

      /**
       * Stores the caller's set itself, so later changes to that set also change this parameter.
       */
      public void setAssGrpIds(Set<Long> assGrpIds) {
         this.assGrpIds = assGrpIds;
      }

      public Long[] getCurrencyIds() {
         return currencyIds;
      }

      public void setCurrencyIds(Long[] currencyIds) {
         this.currencyIds = currencyIds;
      }

      public boolean isAddAmountFilter() {
         return isAddAmountFilter;
      }

      public void setAddAmountFilter(boolean addAmountFilter) {
         isAddAmountFilter = addAmountFilter;
      }

      public boolean isZeroAmtNoDisplay() {
         return zeroAmtNoDisplay;
      }

      public void setZeroAmtNoDisplay(boolean zeroAmtNoDisplay) {
         this.zeroAmtNoDisplay = zeroAmtNoDisplay;
      }

      public boolean isZeroPuchAmtNoDisplay() {
         return zeroPuchAmtNoDisplay;
      }

      public void setZeroPuchAmtNoDisplay(boolean zeroPuchAmtNoDisplay) {
         this.zeroPuchAmtNoDisplay = zeroPuchAmtNoDisplay;
      }

      public boolean isSumAssgrp() {
         return isSumAssgrp;
      }

      public void setSumAssgrp(boolean sumAssgrp) {
         isSumAssgrp = sumAssgrp;
      }

      public List<QFilter> getCustomFilter() {
         return customFilter;
      }

      public void setCustomFilter(List<QFilter> customFilter) {
         this.customFilter = customFilter;
      }

      /**
       * Called from the outer toString, so one log line shows the whole parameter, with currency
       * ids printed element by element and a null array printed as null.
       */
      @Override
      public String toString() {
         return "AcctParam{" +
                 "accountFilter=" + accountFilter +
                 ", isOnlyLeafAcctAmt=" + isOnlyLeafAcctAmt +
                 ", isSpecialAccount=" + isSpecialAccount +
                 ", assGrpIds=" + assGrpIds +
                 ", currencyIds=" + Arrays.toString(currencyIds) +
                 ", isAddAmountFilter=" + isAddAmountFilter +
                 ", zeroAmtNoDisplay=" + zeroAmtNoDisplay +
                 ", zeroPuchAmtNoDisplay=" + zeroPuchAmtNoDisplay +
                 ", isSumAssgrp=" + isSumAssgrp +
                 ", customFilter=" + customFilter +
                 '}';
      }
   }

   public String getSelector() {
      return selector;
   }

   /**
    * Final, so the copy constructor's calls cannot be redirected by a subclass override and always
    * assign the field directly.
    */
   public final void setSelector(String selector) {
      this.selector = selector;
   }

   public String getQueryOrder() {
      return queryOrder;
   }

   public final void setQueryOrder(String queryOrder) {
      this.queryOrder = queryOrder;
   }

   public Long getReconschemeId() {
      return reconschemeId;
   }

   public final void setReconschemeId(Long reconschemeId) {
      this.reconschemeId = reconschemeId;
   }

   public Long[] getOrgIds() {
      return orgIds;
   }

   public final void setOrgIds(Long[] orgIds) {
      this.orgIds = orgIds;
   }

   public Long getBookTypeId() {
      return bookTypeId;
   }

   public final void setBookTypeId(Long bookTypeId) {
      this.bookTypeId = bookTypeId;
   }

   public Long getAccountTableId() {
      return accountTableId;
   }

   public final void setAccountTableId(Long accountTableId) {
      this.accountTableId = accountTableId;
   }

   public Long[] getOpOrgIds() {
      return opOrgIds;
   }

   public final void setOpOrgIds(Long[] opOrgIds) {
      this.opOrgIds = opOrgIds;
   }

   public Long getBeginPeriodId() {
      return beginPeriodId;
   }

   public final void setBeginPeriodId(Long beginPeriodId) {
      this.beginPeriodId = beginPeriodId;
   }

   public Long getEndPeriodID() {
      return endPeriodID;
   }

   public final void setEndPeriodID(Long endPeriodID) {
      this.endPeriodID = endPeriodID;
   }

   public MainEntityType getPuchEntityType() {
      return puchEntityType;
   }

   public final void setPuchEntityType(MainEntityType puchEntityType) {
      this.puchEntityType = puchEntityType;
   }

   /**
    * Returns the held instance, not a copy; setting an option on the result changes this parameter
    * and any copy made from it with the copy constructor.
    */
   public AcctParam getAcctParam() {
      return acctParam;
   }

   public final void setAcctParam(AcctParam acctParam) {
      this.acctParam = acctParam;
   }

   @Override
   public String toString() {
      return "AcctPuchAmtQueryParam{" +
              "selector='" + selector + '\'' +
              ", queryOrder='" + queryOrder + '\'' +
              ", reconschemeId=" + reconschemeId +
              ", orgIds=" + Arrays.toString(orgIds) +
              ", bookTypeId=" + bookTypeId +
              ", accountTableId=" + accountTableId +
              ", opOrgIds=" + Arrays.toString(opOrgIds) +
              ", beginPeriodId=" + beginPeriodId +
              ", endPeriodID=" + endPeriodID +
              ", puchEntityType=" + puchEntityType +
              ", acctParam=" + acctParam +
              '}';
   }
}
