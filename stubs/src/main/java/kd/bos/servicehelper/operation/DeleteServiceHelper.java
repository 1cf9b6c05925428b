// Stand-in for the platform API (kd.bos.servicehelper.operation): deletes entity rows (head, entries, multi links) by pk.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;

public class DeleteServiceHelper {

    public static void delete(MainEntityType type, Object[] pks) {
        EntityStore.delete(type, pks);
    }
}
