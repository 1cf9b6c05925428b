// Stand-in for the platform API (kd.bos.orm): the entity layer's engine. Builds SQL over the entity metadata (joins for ref
// paths, entries and multi-value link tables), loads full objects (head, entries, multi-values, referenced objects) and
// saves/deletes them, all through kd.bos.db.DB on route "fi".
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertyField;

public class EntityStore {

    private static final DBRoute ROUTE = DBRoute.of("fi");

    /** Joins of one query: a path's segments become LEFT JOINs (reused per path prefix) from the root table t0. */
    private static final class Joins {
        final MainEntityType root;
        final StringBuilder from = new StringBuilder();
        final Map<String, String> aliases = new HashMap<>();
        boolean collection;

        Joins(MainEntityType root) {
            this.root = root;
        }

        String column(String path) {
            DynamicObjectType t = root;
            String alias = "t0";
            String[] segs = path.trim().split("\\.");
            for (int i = 0; i < segs.length; i++) {
                Prop p = t.getProperty(segs[i]);
                if ("id".equalsIgnoreCase(segs[i]) && t.pk != null && i == segs.length - 1) {
                    return alias + "." + t.pk;
                }
                if (p == null && t.pk == null) {
                    p = t.getProperty("fbasedataid");
                    i--;
                }
                if (p == null) {
                    throw new IllegalArgumentException("unknown property " + path + " of entity " + root.getName());
                }
                boolean last = i == segs.length - 1;
                if (!p.isCollection() && (last || !p.isRef())) {
                    return alias + "." + p.column;
                }
                String ownerCol = alias + "." + (p.isRef() ? p.column : t.pk);
                t = p.isRef() ? EntityMetadataCache.getDataEntityType(p.refEntity) : p.itemType;
                collection |= p.isCollection();
                String key = alias + "." + p.name.toLowerCase();
                alias = aliases.get(key);
                if (alias == null) {
                    alias = "t" + (aliases.size() + 1);
                    aliases.put(key, alias);
                    from.append(" LEFT JOIN ").append(t.table).append(' ').append(alias).append(" ON ").append(alias)
                            .append('.').append(p.isRef() ? t.pk : t.parentFk).append(" = ").append(ownerCol);
                }
                if (last) {
                    return alias + "." + (t.pk != null ? t.pk : t.getProperty("fbasedataid").column);
                }
            }
            throw new IllegalArgumentException("bad property path " + path);
        }
    }

    private static String select(MainEntityType type, String selectFields, QFilter[] filters, String orderBy, List<Object> params) {
        Joins joins = new Joins(type);
        StringBuilder cols = new StringBuilder();
        for (String item : selectFields.split(",")) {
            if (!item.trim().isEmpty()) {
                PropertyField field = new PropertyField(item);
                cols.append(cols.length() == 0 ? "" : ", ").append(joins.column(field.getName()))
                        .append(" AS \"").append(field.getAlias()).append('"');
            }
        }
        boolean selectsRows = joins.collection;
        joins.collection = false;
        StringBuilder where = new StringBuilder();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(filter.toSql(joins::column, params));
            }
        }
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(joins.column(parts[0]))
                        .append(parts.length > 1 ? " " + parts[1] : "");
            }
        }
        // a filter on entry/multi rows that the select doesn't read must not repeat the selected rows
        String distinct = joins.collection && !selectsRows ? "DISTINCT " : "";
        return "SELECT " + distinct + cols + " FROM " + type.table + " t0" + joins.from + where + order;
    }

    public static DataSet queryDataSet(String algoKey, MainEntityType type, String selectFields, QFilter[] filters, String orderBy) {
        List<Object> params = new ArrayList<>();
        String sql = select(type, selectFields, filters, orderBy, params);
        return DB.queryDataSet(algoKey, ROUTE, sql, params.toArray());
    }

    /** Query rows as plain DynamicObjects keyed by output column (path or alias). */
    public static DynamicObjectCollection query(MainEntityType type, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(null, null);
        for (Map<String, Object> map : rows(type, selectFields, filters, orderBy)) {
            DynamicObject row = new DynamicObject(null);
            row.getDataStorage().putAll(map);
            rows.add(row);
        }
        return rows;
    }

    private static List<Map<String, Object>> rows(MainEntityType type, String selectFields, QFilter[] filters, String orderBy) {
        List<Object> params = new ArrayList<>();
        String sql = select(type, selectFields, filters, orderBy, params);
        return DB.query(ROUTE, sql, params.toArray(), EntityStore::maps);
    }

    private static List<Map<String, Object>> maps(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.putIfAbsent(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    private static List<Map<String, Object>> fetch(String table, String keyCol, Collection<?> keys, String orderBy) {
        Object[] distinct = new LinkedHashSet<>(keys).toArray();
        if (distinct.length == 0) {
            return new ArrayList<>();
        }
        String sql = "SELECT * FROM " + table + " WHERE " + keyCol + " IN (" + marks(distinct.length) + ") ORDER BY " + orderBy;
        return DB.query(ROUTE, sql, distinct, EntityStore::maps);
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    // ---------------------------------------------------------------- load

    public static DynamicObject[] load(MainEntityType type, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : rows(type, "id", filters, null)) {
            ids.add(row.get("id"));
        }
        return load(type, ids);
    }

    /** Full objects for the pks, in their order: head, entries, multi-values, referenced objects. */
    public static DynamicObject[] load(DynamicObjectType type, Collection<?> pks) {
        List<Object[]> refs = new ArrayList<>();
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> row : fetch(type.table, type.pk, pks, type.pk)) {
            DynamicObject obj = build(type, row, refs);
            byId.put(obj.getLong("id"), obj);
        }
        loadRows(type, byId, refs);
        resolve(refs);
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : new LinkedHashSet<>(pks)) {
            DynamicObject obj = byId.get(toLong(pk));
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** An object from a row; refs == null: a shallow object (referenced ids stay ids), else refs collects what to resolve. */
    private static DynamicObject build(DynamicObjectType type, Map<String, Object> row, List<Object[]> refs) {
        DynamicObject obj = new DynamicObject(type);
        if (type.pk != null) {
            obj.set("id", toLong(row.get(type.pk.toLowerCase())));
        }
        for (Prop p : type.getProperties()) {
            if (p.isCollection()) {
                continue;
            }
            Object v = row.get(p.column.toLowerCase());
            obj.set(p.name, p.isRef() ? toLong(v) : convert(v, p.kind));
            if (p.isRef() && refs != null && toLong(v) != 0) {
                refs.add(new Object[] {obj, p.name, p.refEntity, toLong(v)});
            }
        }
        return obj;
    }

    /** Loads the entry and multi-value rows of the owners (by id), recursively. */
    private static void loadRows(DynamicObjectType type, Map<Long, DynamicObject> owners, List<Object[]> refs) {
        for (Prop p : type.getProperties()) {
            if (!p.isCollection()) {
                continue;
            }
            DynamicObjectType item = p.itemType;
            owners.values().forEach(o -> o.getDynamicObjectCollection(p.name));
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            String order = item.parentFk + (item.pk == null ? "" : ", " + item.pk);
            for (Map<String, Object> row : fetch(item.table, item.parentFk, owners.keySet(), order)) {
                DynamicObject obj = build(item, row, refs);
                owners.get(toLong(row.get(item.parentFk.toLowerCase()))).getDynamicObjectCollection(p.name).add(obj);
                if (item.pk != null) {
                    rows.put(obj.getLong("id"), obj);
                }
            }
            loadRows(item, rows, refs);
        }
    }

    /** Replaces the collected ref ids by shallow objects of the target entities. */
    private static void resolve(List<Object[]> refs) {
        Map<String, Map<Long, DynamicObject>> targets = new HashMap<>();
        for (Object[] ref : refs) {
            targets.computeIfAbsent((String) ref[2], k -> new HashMap<>()).put((Long) ref[3], null);
        }
        for (Map.Entry<String, Map<Long, DynamicObject>> e : targets.entrySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(e.getKey());
            for (Map<String, Object> row : fetch(type.table, type.pk, e.getValue().keySet(), type.pk)) {
                DynamicObject obj = build(type, row, null);
                e.getValue().put(obj.getLong("id"), obj);
            }
        }
        for (Object[] ref : refs) {
            DynamicObject target = targets.get(ref[2]).get(ref[3]);
            if (target != null) {
                ((DynamicObject) ref[0]).set((String) ref[1], target);
            }
        }
    }

    private static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    private static Object convert(Object v, String kind) {
        switch (kind) {
            case "long":
                return toLong(v);
            case "int":
                return (int) toLong(v);
            case "decimal":
                return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "boolean":
                return v instanceof Boolean ? v : v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
            default:
                return v;
        }
    }

    // ---------------------------------------------------------------- save / delete

    /** Inserts (id 0 -> a new id) or updates each object's row (of its own type), its entries and multi links. */
    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            saveRow(obj.getDataEntityType(), obj, null);
        }
    }

    private static void saveRow(DynamicObjectType type, DynamicObject obj, Object parentId) {
        long id = obj.getLong("id");
        if (id == 0) {
            id = DB.genLongId(type.table);
            obj.set("id", id);
        }
        Map<String, Object> data = obj.getDataStorage();
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (parentId != null) {
            cols.add(type.parentFk);
            vals.add(parentId);
        }
        for (Prop p : type.getProperties()) {
            Object v = data.get(p.name.toLowerCase());
            if (!p.isCollection() && v != null) {
                cols.add(p.column);
                vals.add(dbValue(v));
            }
        }
        boolean exists = DB.query(ROUTE, "SELECT 1 FROM " + type.table + " WHERE " + type.pk + " = ?", new Object[] {id}, ResultSet::next);
        if (exists && !cols.isEmpty()) {
            vals.add(id);
            DB.execute(ROUTE, "UPDATE " + type.table + " SET " + String.join(" = ?, ", cols) + " = ? WHERE " + type.pk + " = ?", vals.toArray());
        } else if (!exists) {
            cols.add(0, type.pk);
            vals.add(0, id);
            DB.execute(ROUTE, "INSERT INTO " + type.table + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")", vals.toArray());
        }
        for (Prop p : type.getProperties()) {
            Object v = data.get(p.name.toLowerCase());
            if (!p.isCollection() || v == null) {
                continue;
            }
            DynamicObjectType item = p.itemType;
            List<Object> keep = new ArrayList<>();
            keep.add(id);
            if (p.isMulti()) {
                DB.execute(ROUTE, "DELETE FROM " + item.table + " WHERE " + item.parentFk + " = ?", new Object[] {id});
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DB.execute(ROUTE, "INSERT INTO " + item.table + " (" + item.parentFk + ", " + item.getProperty("fbasedataid").column
                            + ") VALUES (?, ?)", new Object[] {id, row.getLong("fbasedataid")});
                }
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) v) {
                saveRow(item, row, id);
                keep.add(row.getLong("id"));
            }
            String notIn = keep.size() > 1 ? " AND " + item.pk + " NOT IN (" + marks(keep.size() - 1) + ")" : "";
            DB.execute(ROUTE, "DELETE FROM " + item.table + " WHERE " + item.parentFk + " = ?" + notIn, keep.toArray());
        }
    }

    private static Object dbValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v;
    }

    /** Deletes the heads with the pks, their entries and the multi links of both. */
    public static void delete(MainEntityType type, Object[] pks) {
        if (pks.length == 0) {
            return;
        }
        String in = " IN (" + marks(pks.length) + ")";
        for (Prop p : type.getProperties()) {
            if (!p.isCollection()) {
                continue;
            }
            DynamicObjectType item = p.itemType;
            for (Prop q : item.getProperties()) {
                if (q.isMulti()) {
                    DB.execute(ROUTE, "DELETE FROM " + q.itemType.table + " WHERE " + q.itemType.parentFk + " IN (SELECT " + item.pk
                            + " FROM " + item.table + " WHERE " + item.parentFk + in + ")", pks);
                }
            }
            DB.execute(ROUTE, "DELETE FROM " + item.table + " WHERE " + item.parentFk + in, pks);
        }
        DB.execute(ROUTE, "DELETE FROM " + type.table + " WHERE " + type.pk + in, pks);
    }
}
