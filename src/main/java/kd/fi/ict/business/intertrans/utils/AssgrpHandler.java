/*
 * Fills in the counterparty org of relation records from their counterparty flexible item, then
 * removes every record left without a distinct counterparty org. The list is changed in place.
 */
package kd.fi.ict.business.intertrans.utils;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.business.bean.RelRecord;

/**
 * 处理核销流水的辅助核算：由交互辅助核算值确定对方组织
 */
public class AssgrpHandler {

    /**
     * 客户、供应商、业务伙伴取其内部公司为对方组织；
     * 没有对方组织或对方组织为本组织的流水不是内部交易，移除
     */
    public void handle(List<RelRecord> records) {
        for (RelRecord record : records) {
            String valueSource = record.getOppValueSource();
            // A record is looked up only when it has no oporg and its value source is some base
            // data other than bos_org, such as bd_customer.
            if (Objects.isNull(record.getOporg()) && Objects.nonNull(valueSource) && !"bos_org".equals(valueSource)) {
                DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache(
                        Long.valueOf(record.getOppFlexItemId().toString()), valueSource, "internal_company");
                // An internal_company_id of 0 means no internal company is linked. oporg then
                // stays null, and the record is removed below.
                if (Objects.nonNull(company) && company.getLong("internal_company_id") != 0L) {
                    record.setOporg(company.getLong("internal_company_id"));
                }
            }
        }
        // For example, a record with org 100 and oporg 100 is dropped, and so is one whose oporg
        // is null or 0.
        records.removeIf(record -> Objects.isNull(record.getOporg()) || record.getOporg() == 0L
                || record.getOporg().equals(record.getOrg()));
    }
}
