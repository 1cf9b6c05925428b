/*
 * Loads account books from gl_accountbook for a set of organizations under one book type, and
 * copies each row into a read-only value object. The static factory builds a two-part filter, runs
 * one query with the fixed field list, and maps each returned row by the same dotted field names.
 * The getters only return the copied values.
 */
package kd.fi.ict.accsys;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算组织的账簿信息
 */
public class AccountBookInfo {

    /**
     * Each dotted path reads the id or name of a referenced object. The same strings are the keys
     * read in of(), so a change here must be matched there.
     */
    private static final String SELECT = "org.id,org.name,booktype.id,startperiod.id,periodtype.id,accounttable.id,basecurrency.id";

    private Long orgId;
    private String orgName;
    private Long bookTypeId;
    /** 启用期间，0为未启用 */
    private long startPeriodId;
    /**
     * Boxed like orgId and bookTypeId, while startPeriodId and accountTableId are primitive long
     * and so can never be null.
     */
    private Long periodTypeId;
    private long accountTableId;
    private Long baseCurrencyId;

    /**
     * 组织在账簿类型下的账簿
     */
    public static List<AccountBookInfo> of(Set<Long> orgIds, Long bookTypeId) {
        // Rows must belong to one of the given organizations and also have the given book type.
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("booktype", "=", bookTypeId));
        // The org count is only a capacity hint. The result can hold fewer rows when an
        // organization has no book, or more if one has several.
        List<AccountBookInfo> books = new ArrayList<>(orgIds.size());
        for (DynamicObject row : QueryServiceHelper.query("gl_accountbook", SELECT, filter.toArray())) {
            AccountBookInfo book = new AccountBookInfo();
            book.orgId = row.getLong("org.id");
            book.orgName = row.getString("org.name");
            book.bookTypeId = row.getLong("booktype.id");
            book.startPeriodId = row.getLong("startperiod.id");
            book.periodTypeId = row.getLong("periodtype.id");
            book.accountTableId = row.getLong("accounttable.id");
            book.baseCurrencyId = row.getLong("basecurrency.id");
            books.add(book);
        }
        return books;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public Long getBaseCurrencyId() {
        return baseCurrencyId;
    }
}
