// Stand-in for the platform API (kd.bos.servicehelper.basedata): the filter restricting base data to the rows an org may
// use: on the entity's `useorg` property (multi-value or ref) when it has one, else every row; rows whose control
// strategy is '5' are shared by every org.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        Prop useOrg = type.getProperty("useorg");
        if (useOrg == null) {
            return new QFilter("id", ">", 0L);
        }
        QFilter filter = new QFilter(useOrg.isMulti() ? "useorg.fbasedataid" : "useorg", "=", orgId);
        if (type.getProperty("ctrlstrategy") != null) {
            filter.or(new QFilter("ctrlstrategy", "=", "5"));
        }
        return filter;
    }
}
