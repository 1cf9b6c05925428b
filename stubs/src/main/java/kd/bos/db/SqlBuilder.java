// Stand-in for the platform API (kd.bos.db): builds SQL text and its parameters; appendIn writes " col IN (?,..)".
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String col, Object[] values) {
        return appendIn(col, Arrays.asList(values));
    }

    public SqlBuilder appendIn(String col, List<?> values) {
        sql.append(' ').append(col).append(" IN (");
        sql.append(values.isEmpty() ? "NULL" : String.join(",", Collections.nCopies(values.size(), "?"))).append(')');
        params.addAll(values);
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
