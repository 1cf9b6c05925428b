// Stand-in for the platform API (kd.bos.servicehelper.operation): runs the "save" operation of an entity on objects
// (the only operation the project runs).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class OperationServiceHelper {

    public static void executeOperate(String operation, String entityName, DynamicObject[] objs, OperateOption option) {
        if (!"save".equals(operation)) {
            throw new UnsupportedOperationException("operation " + operation + " of " + entityName);
        }
        EntityStore.save(objs);
    }
}
