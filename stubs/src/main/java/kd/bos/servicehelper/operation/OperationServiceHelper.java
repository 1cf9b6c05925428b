// Stand-in for the platform API (kd.bos.servicehelper.operation): runs the "save" or "delete" operation of an entity on
// objects and reports the pks it handled.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operation, String entityName, DynamicObject[] objs, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> pks = new ArrayList<>();
        if ("save".equals(operation)) {
            EntityStore.save(type, objs);
        } else if (!"delete".equals(operation)) {
            throw new UnsupportedOperationException("operation " + operation + " of " + entityName);
        }
        for (DynamicObject obj : objs) {
            pks.add(obj.getPkValue());
        }
        if ("delete".equals(operation)) {
            EntityStore.delete(type, pks.toArray());
        }
        return new OperationResult(pks);
    }
}
