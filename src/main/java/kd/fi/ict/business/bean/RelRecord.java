/*
 * Mutable bean for one relation record, used by both account and cash flow reconciliation, with
 * subclasses adding their own columns. Every field is a plain getter and setter pair except
 * bizDateInt, which has only a setter. AbstractReconciliation sorts records by voucherId,
 * voucherEntryId and id, keys its used-record set on id, and compares org with equals. Records it
 * handles therefore need those four values non-null. Dates are stored and returned by reference,
 * so changing a Date passed in or taken out changes the record too.
 */
package kd.fi.ict.business.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 关联记录（内部交易往来流水）
 */
public class RelRecord {

    /**
     * Identity used to mark a record as paired. Two different records must not share an id, or
     * pairing skips one of them.
     */
    private Long id;
    /**
     * First sort key, and the key used to split record loading into batches.
     */
    private Long voucherId;
    /**
     * Second sort key. AbstractReconciliation groups records by this value to rebuild balance
     * groups.
     */
    private Long voucherEntryId;
    /**
     * matchPairs calls equals on this value of the driving record, so a null here throws during
     * matching.
     */
    private Long org;
    /**
     * Mirrors org: a record of one side carries the other side as its opposite organization.
     */
    private Long oporg;
    private Long booktype;
    private Long period;
    private Long ori_period;
    private Long reconscheme;
    private Long vouchertype;
    private Long vchcreator;
    /**
     * Account reconciliation filters records on this currency.
     */
    private Long currency;
    private Long assgrp;
    private Long accounttable;
    /**
     * Cash flow reconciliation filters records on this currency instead of currency.
     */
    private Long concurrency;
    /**
     * Like the other Date fields, kept by reference without copying.
     */
    private Date createtime;
    private Date lastupdatetime;
    private Date bookedate;
    private Date bizdate;
    /**
     * Write-only in this class: there is no getter.
     */
    private Long bizDateInt;
    private String relevanceType;
    private String edescription;
    private String billno;
    private String sourcetype;
    private String sourcesys;
    private String status;
    /**
     * Defaults to "0" rather than null, so a record that never sets it still carries a value.
     */
    private String isinitrecord = "0";
    /**
     * Kept as text; readers that need a sign must convert it themselves.
     */
    private String dc;
    private String baldc;
    private String commonAssgrp;
    private String oppValueSource;
    /**
     * Typed as Object, so callers must cast it to the type they expect.
     */
    private Object oppFlexItemId;
    /**
     * The BigDecimal amounts may stay null when never set, and callers doing arithmetic must allow
     * for that.
     */
    private BigDecimal amt;
    private BigDecimal amtbal;
    private BigDecimal convertamt;

    /**
     * Boxed Long: compare with equals, not ==. HashSet lookups already use equals.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public Long getVoucherEntryId() {
        return voucherEntryId;
    }

    public void setVoucherEntryId(Long voucherEntryId) {
        this.voucherEntryId = voucherEntryId;
    }

    /**
     * Read by matchPairs to prefer partners from the other organization.
     */
    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getOporg() {
        return oporg;
    }

    public void setOporg(Long oporg) {
        this.oporg = oporg;
    }

    public Long getBooktype() {
        return booktype;
    }

    public void setBooktype(Long booktype) {
        this.booktype = booktype;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getOri_period() {
        return ori_period;
    }

    public void setOri_period(Long ori_period) {
        this.ori_period = ori_period;
    }

    public Long getReconscheme() {
        return reconscheme;
    }

    public void setReconscheme(Long reconscheme) {
        this.reconscheme = reconscheme;
    }

    public Long getVouchertype() {
        return vouchertype;
    }

    public void setVouchertype(Long vouchertype) {
        this.vouchertype = vouchertype;
    }

    public Long getVchcreator() {
        return vchcreator;
    }

    public void setVchcreator(Long vchcreator) {
        this.vchcreator = vchcreator;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Long assgrp) {
        this.assgrp = assgrp;
    }

    public Long getAccounttable() {
        return accounttable;
    }

    public void setAccounttable(Long accounttable) {
        this.accounttable = accounttable;
    }

    public Long getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(Long concurrency) {
        this.concurrency = concurrency;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getLastupdatetime() {
        return lastupdatetime;
    }

    public void setLastupdatetime(Date lastupdatetime) {
        this.lastupdatetime = lastupdatetime;
    }

    public Date getBookedate() {
        return bookedate;
    }

    public void setBookedate(Date bookedate) {
        this.bookedate = bookedate;
    }

    public Date getBizdate() {
        return bizdate;
    }

    public void setBizdate(Date bizdate) {
        this.bizdate = bizdate;
    }

    public void setBizDateInt(Long bizDateInt) {
        this.bizDateInt = bizDateInt;
    }

    public String getRelevanceType() {
        return relevanceType;
    }

    public void setRelevanceType(String relevanceType) {
        this.relevanceType = relevanceType;
    }

    public String getEdescription() {
        return edescription;
    }

    public void setEdescription(String edescription) {
        this.edescription = edescription;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public String getSourcesys() {
        return sourcesys;
    }

    public void setSourcesys(String sourcesys) {
        this.sourcesys = sourcesys;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsinitrecord() {
        return isinitrecord;
    }

    public void setIsinitrecord(String isinitrecord) {
        this.isinitrecord = isinitrecord;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getBaldc() {
        return baldc;
    }

    public void setBaldc(String baldc) {
        this.baldc = baldc;
    }

    public String getCommonAssgrp() {
        return commonAssgrp;
    }

    public void setCommonAssgrp(String commonAssgrp) {
        this.commonAssgrp = commonAssgrp;
    }

    public String getOppValueSource() {
        return oppValueSource;
    }

    public void setOppValueSource(String oppValueSource) {
        this.oppValueSource = oppValueSource;
    }

    public Object getOppFlexItemId() {
        return oppFlexItemId;
    }

    public void setOppFlexItemId(Object oppFlexItemId) {
        this.oppFlexItemId = oppFlexItemId;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    /**
     * Balance amount. Subclasses may use it as the grouping key in queryAmtGroup.
     */
    public BigDecimal getAmtbal() {
        return amtbal;
    }

    public void setAmtbal(BigDecimal amtbal) {
        this.amtbal = amtbal;
    }

    public BigDecimal getConvertamt() {
        return convertamt;
    }

    public void setConvertamt(BigDecimal convertamt) {
        this.convertamt = convertamt;
    }
}
