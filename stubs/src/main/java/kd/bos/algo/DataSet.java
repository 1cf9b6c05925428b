// Stand-in for the platform API (kd.bos.algo): an in-memory table (a RowMeta and a list of rows) read once as an
// iterator of Rows (hasNext() only peeks); its operations work on the rows not yet read and return new DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        // Only moves the cursor to the end so that later reads see no rows; the platform's close
        // also releases the resources behind the set.
        pos = rows.size();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rest()));
    }

    /** Columns "expr [alias]". */
    public DataSet select(String[] columns) {
        Expr[] exprs = new Expr[columns.length];
        String[] names = new String[columns.length];
        DataType[] types = new DataType[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Object[] parsed = Expr.parseAliased(columns[i], meta);
            exprs[i] = (Expr) parsed[0];
            names[i] = (String) parsed[1];
            types[i] = exprs[i].type();
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] values = new Object[exprs.length];
            for (int i = 0; i < exprs.length; i++) {
                values[i] = exprs[i].eval(row);
            }
            out.add(values);
        }
        return new DataSet(new RowMeta(names, types), out);
    }

    /** A comma list of "expr [alias]". */
    public DataSet select(String columns) {
        return select(columns.split(","));
    }

    public DataSet filter(String condition) {
        Expr e = Expr.parse(condition, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            if (Boolean.TRUE.equals(e.eval(row))) {
                out.add(row);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet addField(String expr, String alias) {
        Expr e = Expr.parse(expr, meta);
        int n = meta.size();
        String[] names = new String[n + 1];
        DataType[] types = new DataType[n + 1];
        for (int i = 0; i < n; i++) {
            names[i] = meta.field(i).getName();
            types[i] = meta.field(i).getDataType();
        }
        names[n] = alias;
        types[n] = e.type();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] values = Arrays.copyOf(row, n + 1);
            values[n] = e.eval(row);
            out.add(values);
        }
        return new DataSet(new RowMeta(names, types), out);
    }

    /** Appends the rows of another DataSet with as many columns, matched by position. */
    public DataSet union(DataSet other) {
        if (other.meta.size() != meta.size()) {
            throw new IllegalArgumentException("union of DataSets with different columns: " + meta.names() + " / " + other.meta.names());
        }
        List<Object[]> out = new ArrayList<>(rest());
        for (Object[] row : other.rest()) {
            Object[] values = new Object[row.length];
            for (int i = 0; i < row.length; i++) {
                values[i] = Expr.convert(row[i], meta.field(i).getDataType());
            }
            out.add(values);
        }
        return new DataSet(meta, out);
    }

    /** Sort keys "field [asc|desc]"; nulls first. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            int index = meta.indexOf(parts[0]);
            Comparator<Object[]> key = (a, b) -> a[index] == null ? (b[index] == null ? 0 : -1)
                    : b[index] == null ? 1 : Expr.compare(a[index], b[index]);
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? key.reversed() : key);
        }
        List<Object[]> out = new ArrayList<>(rest());
        out.sort(order);
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** INNER is the only join type. */
    public JoinDataSet join(DataSet right, JoinType type) {
        // The type argument is ignored, so a left or full join request still gives an inner join,
        // whereas the platform honours the requested join type.
        return join(right);
    }
}
