// Stand-in for the platform API (kd.bos.data): writes entity objects straight to their tables (as a save does).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;

public class BusinessDataWriter {

    public static void update(MainEntityType type, DynamicObject[] objs) {
        // The type argument is ignored here, unlike the platform, which writes through the given
        // entity type.
        EntityStore.save(objs);
    }
}
