// Stand-in for the platform API (kd.bos.dataentity.entity): copies a DynamicObject with its entry and multi-value rows
// (referenced objects are shared); clearPk drops the ids so that a save inserts the copy as new rows.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CloneUtils {

    private final boolean clearPk;

    public CloneUtils(boolean onlyDbProperty, boolean clearPk) {
        this.clearPk = clearPk;
    }

    public Object clone(DynamicObjectType type, Object source) {
        DynamicObject src = (DynamicObject) source;
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.getDataStorage().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    copyRows.add((DynamicObject) clone(rows.getDynamicObjectType(), row));
                }
                v = copyRows;
            }
            copy.getDataStorage().put(e.getKey(), v);
        }
        if (clearPk) {
            copy.getDataStorage().remove("id");
        }
        return copy;
    }
}
