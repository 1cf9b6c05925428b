// Stand-in for the platform API (kd.bos.algo): groups the rows of a DataSet by key fields and aggregates each group
// (sum of a field or expression, max of a field); the result has the key fields, then the aggregates.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<Expr> exprs = new ArrayList<>();
    private final List<String> aliases = new ArrayList<>();
    private final List<Boolean> isSum = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field.trim());
    }

    public GroupbyDataSet sum(String expr, String alias) {
        return add(expr, alias, true);
    }

    public GroupbyDataSet max(String field) {
        return add(field, field.trim(), false);
    }

    private GroupbyDataSet add(String expr, String alias, boolean sum) {
        exprs.add(Expr.parse(expr, source.getRowMeta()));
        aliases.add(alias);
        isSum.add(sum);
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keyIndex = new int[keys.length];
        String[] names = new String[keys.length + exprs.size()];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < keys.length; i++) {
            keyIndex[i] = meta.indexOf(keys[i]);
            names[i] = keys[i].trim();
            types[i] = meta.field(keyIndex[i]).getDataType();
        }
        for (int j = 0; j < exprs.size(); j++) {
            DataType t = exprs.get(j).type();
            names[keys.length + j] = aliases.get(j);
            types[keys.length + j] = !isSum.get(j) || t == DataType.LongType || t == DataType.BigDecimalType ? t
                    : t == DataType.IntegerType ? DataType.LongType : DataType.BigDecimalType;
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rest()) {
            Object[] key = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                key[i] = row[keyIndex[i]];
            }
            Object[] out = groups.computeIfAbsent(Arrays.asList(key), k -> Arrays.copyOf(key, names.length));
            for (int j = 0; j < exprs.size(); j++) {
                Object v = exprs.get(j).eval(row);
                Object acc = out[keys.length + j];
                if (v == null) {
                    continue;
                }
                if (isSum.get(j)) {
                    BigDecimal total = acc == null ? Expr.decimal(v) : Expr.decimal(acc).add(Expr.decimal(v));
                    out[keys.length + j] = Expr.convert(total, types[keys.length + j]);
                } else if (acc == null || Expr.compare(v, acc) > 0) {
                    out[keys.length + j] = v;
                }
            }
        }
        return new DataSet(new RowMeta(names, types), new ArrayList<>(groups.values()));
    }
}
