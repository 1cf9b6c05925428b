// Stand-in for the platform API (kd.bos.orm): entity queries as DataSets; setDataEntityType makes this ORM read an
// entity with the given metadata.
package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {

    private final Map<String, MainEntityType> types = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public void setDataEntityType(String entityName, MainEntityType type) {
        types.put(entityName.toLowerCase(), type);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = types.get(entityName.toLowerCase());
        return EntityStore.queryDataSet(algoKey, type != null ? type : EntityMetadataCache.getDataEntityType(entityName),
                selectFields, filters, orderBy);
    }
}
