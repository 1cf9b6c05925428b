// Stand-in for the platform API (kd.bos.dataentity.metadata.dynamicobject): the type of a DynamicObject, read from schema/*.meta
// (an entity, an entry, or the item of a multi-value property): its table, key column, link column to the owner, and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {

    /** A property: kind is a simple type (long, int, string, decimal, date, datetime, boolean), ref, entry or multi. */
    public static class Prop {
        public final String name;
        public final String column;
        public final String kind;
        public final String refEntity;
        public final DynamicObjectType itemType;

        public Prop(String name, String column, String kind, String refEntity, DynamicObjectType itemType) {
            this.name = name;
            this.column = column;
            this.kind = kind;
            this.refEntity = refEntity;
            this.itemType = itemType;
        }

        public boolean isRef() {
            return "ref".equals(kind);
        }

        public boolean isCollection() {
            return itemType != null;
        }

        public boolean isMulti() {
            return "multi".equals(kind);
        }
    }

    private final String name;
    private final Map<String, Prop> properties = new LinkedHashMap<>();
    public String table;
    public String pk;
    public String parentFk;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Collection<Prop> getProperties() {
        return properties.values();
    }

    public Prop getProperty(String propName) {
        return properties.get(propName.toLowerCase());
    }

    public void addProperty(Prop prop) {
        properties.put(prop.name.toLowerCase(), prop);
    }
}
