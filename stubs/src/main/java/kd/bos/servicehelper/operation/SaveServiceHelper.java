// Stand-in for the platform API (kd.bos.servicehelper.operation): saves entity objects (insert new / update existing
// rows of head, entries and multi-value links).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objs) {
        EntityStore.save(objs);
    }
}
