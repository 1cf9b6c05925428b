// Stand-in for the platform API (kd.bos.algo): joins two DataSets on pairs of equal fields (null never matches) and
// selects "expr [alias]" columns from each side.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftColumns = new String[0];
    private String[] rightColumns = new String[0];

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftColumns, String[] rightColumns) {
        this.leftColumns = leftColumns;
        this.rightColumns = rightColumns;
        return this;
    }

    public DataSet finish() {
        int[] li = new int[on.size()];
        int[] ri = new int[on.size()];
        for (int k = 0; k < on.size(); k++) {
            li[k] = left.getRowMeta().indexOf(on.get(k)[0]);
            ri[k] = right.getRowMeta().indexOf(on.get(k)[1]);
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] row : right.rest()) {
            List<Object> key = key(row, ri);
            if (key != null) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        int n = leftColumns.length + rightColumns.length;
        Expr[] exprs = new Expr[n];
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        for (int i = 0; i < n; i++) {
            boolean isLeft = i < leftColumns.length;
            Object[] parsed = Expr.parseAliased(isLeft ? leftColumns[i] : rightColumns[i - leftColumns.length],
                    (isLeft ? left : right).getRowMeta());
            exprs[i] = (Expr) parsed[0];
            names[i] = (String) parsed[1];
            types[i] = exprs[i].type();
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rest()) {
            List<Object> key = key(l, li);
            for (Object[] r : key == null ? new ArrayList<Object[]>() : index.getOrDefault(key, new ArrayList<>())) {
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    values[i] = exprs[i].eval(i < leftColumns.length ? l : r);
                }
                out.add(values);
            }
        }
        return new DataSet(new RowMeta(names, types), out);
    }

    /** The join key of a row; numbers compare by value whatever their class; null when a key field is null. */
    private static List<Object> key(Object[] row, int[] fields) {
        List<Object> key = new ArrayList<>(fields.length);
        for (int f : fields) {
            Object v = row[f];
            if (v == null) {
                return null;
            }
            key.add(v instanceof Number ? Expr.decimal(v).stripTrailingZeros() : v);
        }
        return key;
    }
}
