// Stand-in for the platform API (kd.bos.servicehelper.basedata): the filter restricting base data to the rows an org may
// use: on the entity's `useorg` property (multi-value or ref) when it has one, else every row.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        Prop useOrg = EntityMetadataCache.getDataEntityType(entityName).getProperty("useorg");
        if (useOrg == null) {
            return new QFilter("id", ">", 0L);
        }
        return new QFilter(useOrg.isMulti() ? "useorg.fbasedataid" : "useorg", "=", orgId);
    }
}
