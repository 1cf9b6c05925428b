/*
 * Finds the enabled verification schemes an org may use, either under one account table or across
 * all tables. It then loads them as full objects. schemaFilter builds the shared conditions and
 * load turns a filter into objects. Load first queries only the ids through a DataSet, then loads
 * all objects by those ids in one call.
 */
package kd.fi.ict.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.enums.VerifyType;

/**
 * 核销方案工具
 */
public class VerifySchemaUtils {

    private static final String ENTITY = "ict_verifyscheme";

    /**
     * 组织可用的、科目表下的启用核销方案
     */
    public static DynamicObject[] getVerifySchema(Long orgId, Long accountTableId, VerifyType verifyType) {
        QFilter filter = schemaFilter(orgId, verifyType);
        filter.and(new QFilter("accounttable", "=", accountTableId));
        return load(filter);
    }

    /**
     * 组织可用的启用核销方案
     */
    public static DynamicObject[] getVerifySchemaByOrg(Long orgId, VerifyType verifyType) {
        return load(schemaFilter(orgId, verifyType));
    }

    /**
     * 现金流量方案的关联方类型为现金流量，科目方案为其他类型
     */
    private static QFilter schemaFilter(Long orgId, VerifyType verifyType) {
        // Base data visibility for the org, as the platform grants it through its assignment
        // rules.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId);
        filter.and(new QFilter("enable", "=", "1"));
        // CASHFLOW selects schemes whose transaction type is cash flow; every other verify type
        // selects schemes of any other transaction type.
        filter.and(new QFilter("transactiontype", verifyType == VerifyType.CASHFLOW ? "=" : "!=",
                TransactionType.CASH_FLOW.getTransactionType()));
        return filter;
    }

    private static DynamicObject[] load(QFilter filter) {
        List<Long> ids = new ArrayList<>();
        // No sort order is given, so the order of the returned schemes is not fixed.
        try (DataSet ds = QueryServiceHelper.queryDataSet(VerifySchemaUtils.class.getName(), ENTITY, "id", filter.toArray(), null)) {
            for (Row row : ds) {
                ids.add(row.getLong("id"));
            }
        }
        return BusinessDataServiceHelper.load(ids.toArray(new Long[0]), EntityMetadataCache.getDataEntityType(ENTITY));
    }
}
