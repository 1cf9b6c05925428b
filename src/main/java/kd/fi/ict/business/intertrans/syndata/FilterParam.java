/*
 * Immutable filter for pulling relation records: organization ids, book type ids, and a date range
 * that is closed at the start and open at the end. When intellSchema is set, the range applies to
 * voucher modification time. The lists are kept as passed.
 */
package kd.fi.ict.business.intertrans.syndata;

import java.util.Date;
import java.util.List;

/**
 * 拉取核销流水的过滤参数
 */
public class FilterParam {

    /**
     * Stored by reference, so changes made to the list afterwards are visible here.
     */
    private final List<Long> orgIdLst;
    private final List<Long> booktypeIdLst;
    private final Date beginBookDate;
    /** 结束日期（不含） */
    private final Date endBookDate;
    /** 智能拉取：日期为凭证修改时间区间 */
    private final boolean intellSchema;

    public FilterParam(List<Long> orgIdLst, List<Long> booktypeIdLst, Date beginBookDate, Date endBookDate,
                       boolean intellSchema) {
        this.orgIdLst = orgIdLst;
        this.booktypeIdLst = booktypeIdLst;
        this.beginBookDate = beginBookDate;
        this.endBookDate = endBookDate;
        this.intellSchema = intellSchema;
    }

    public List<Long> getOrgIdLst() {
        return orgIdLst;
    }

    public List<Long> getBooktypeIdLst() {
        return booktypeIdLst;
    }

    public Date getBeginBookDate() {
        return beginBookDate;
    }

    public Date getEndBookDate() {
        return endBookDate;
    }

    public boolean isIntellSchema() {
        return intellSchema;
    }
}
