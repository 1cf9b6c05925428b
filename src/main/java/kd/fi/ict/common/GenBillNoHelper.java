/*
 * Loads the org's number from cached bos_org data by id and returns it unchanged for use as a
 * bill-number prefix.
 */
package kd.fi.ict.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 对账单编号前缀：组织编码
 */
public class GenBillNoHelper {

    public static String genBillNo(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number",
                new QFilter("id", "=", orgId).toArray());
        return org.getString("number");
    }
}
