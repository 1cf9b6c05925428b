// Stand-in for the platform API (kd.bos.orm.query): a filter "property op value" with and/or nests that change it in place;
// renders itself as SQL, over entity columns (for the ORM, with parameters) or as text with inline literals (toString).
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public class QFilter {

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean recursive) {
        // The recursive flag is ignored and only direct nests are returned, whereas the platform
        // also returns nests of nested filters when it is true.
        return nests;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.op, nest.filter.copy()));
        }
        return copy;
    }

    /** SQL of this filter and its nests; column maps a property to its SQL expression; params null = inline literals. */
    public String toSql(Function<String, String> column, List<Object> params) {
        String sql = column.apply(property) + " ";
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<Object> values = values(value);
            if (values.isEmpty()) {
                sql = "in".equals(cp) ? "1 = 0" : "1 = 1";
            } else {
                StringBuilder list = new StringBuilder();
                for (Object v : values) {
                    list.append(list.length() == 0 ? "" : ",").append(literal(v, params));
                }
                sql += cp.toUpperCase() + " (" + list + ")";
            }
        } else if (!Arrays.asList("=", "!=", "<", "<=", ">", ">=", "like").contains(cp)) {
            // Operators outside this list, such as "is null", throw here when rendered, although
            // the platform accepts them.
            throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        } else {
            sql += cp.toUpperCase() + " " + literal(value, params);
        }
        for (QFilterNest nest : nests) {
            sql = "(" + sql + " " + nest.op + " " + nest.filter.toSql(column, params) + ")";
        }
        return sql;
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static String literal(Object v, List<Object> params) {
        if (v instanceof Boolean) {
            v = (Boolean) v ? "1" : "0";
        }
        if (params != null) {
            params.add(v);
            return "?";
        }
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Date) {
            v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        return toSql(p -> p, null);
    }
}
