// Stand-in for the platform API (kd.bos.dataentity.entity): a data object as a case-insensitive map of property values;
// reads dotted paths ("org.id", "account.masterid") through referenced objects, "x_id"/"x.id" as the id of ref x.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values set or loaded, by lower-case property name (what a save writes). */
    public Map<String, Object> getDataStorage() {
        return values;
    }

    public Object getParent() {
        return parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return "id".equals(rest) ? head : null;
        }
        if (key.endsWith("_id")) {
            Object ref = get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        Prop prop = type == null ? null : type.getProperty(key);
        if (prop != null && prop.isCollection()) {
            DynamicObjectCollection coll = new DynamicObjectCollection(prop.itemType, this);
            values.put(key, coll);
            return coll;
        }
        // A name that is neither stored, nor a dotted path, nor an "_id" form, nor a collection
        // property gives null here, while the platform's DynamicObject throws for a property its
        // type does not define.
        return null;
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        if (type != null && type.getProperty(key) == null && (key.endsWith("_id") || key.endsWith(".id"))) {
            key = key.substring(0, key.length() - 3);
        }
        // Any key is stored, even one the type does not define, whereas the platform's
        // DynamicObject rejects a property its type lacks.
        values.put(key, value);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof String) {
            return ((String) v).trim().isEmpty() ? 0L : Long.parseLong(((String) v).trim());
        }
        return v == null ? 0L : ((Number) v).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
