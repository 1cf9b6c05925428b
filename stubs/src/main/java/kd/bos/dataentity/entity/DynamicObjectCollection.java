// Stand-in for the platform API (kd.bos.dataentity.entity): a list of DynamicObjects of one type (entry rows, multi-value
// items or query rows); an added row gets the collection's owner as its parent.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;
    private final Object parent;

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null) {
            row.parent = parent;
        }
        return super.add(row);
    }
}
