// Stand-in for the platform API (kd.bos.servicehelper.operation): runs the "save" operation of an entity on objects
// (the only operation the project runs); a save the database refuses comes back as a failed result.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operation, String entityName, DynamicObject[] objs, OperateOption option) {
        // Unlike the platform, which runs other operations too, this stub runs only "save" and
        // throws for the rest.
        if (!"save".equals(operation)) {
            throw new UnsupportedOperationException("operation " + operation + " of " + entityName);
        }
        try {
            EntityStore.save(objs);
        } catch (RuntimeException e) {
            return new OperationResult(false, e.getMessage());
        }
        return new OperationResult(true, null);
    }
}
