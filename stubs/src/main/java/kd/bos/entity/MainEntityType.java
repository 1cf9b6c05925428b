// Stand-in for the platform API (kd.bos.entity): the type of a main entity (head table), see DynamicObjectType.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
