// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): the DataSet over a list of value arrays.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    /** Copies the rows; each array must hold one value per field. */
    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            if (r.length != meta.getFieldCount()) {
                throw new IllegalArgumentException("Row has " + r.length + " values for fields " + meta);
            }
            this.rows.add(r.clone());
        }
    }

    /** Takes the list as it is: stored rows are never changed, so DataSets may share them. */
    private MemDataSet(RowMeta meta, List<Object[]> rows, boolean shared) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Column types come from the first non-null value of each column (ObjectType when all are null). */
    public static DataSet of(String[] names, List<Object[]> rows) {
        Field[] fields = new Field[names.length];
        for (int c = 0; c < names.length; c++) {
            DataType t = DataType.ObjectType;
            for (Object[] r : rows) {
                if (r[c] != null) {
                    t = Values.typeOf(r[c]);
                    break;
                }
            }
            fields[c] = new Field(names[c], t);
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    static MemDataSet owned(Field[] fields, List<Object[]> rows) {
        return new MemDataSet(new RowMeta(fields), rows, true);
    }

    /** The stored rows of any DataSet (read through its rows when it is not a MemDataSet). */
    static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof MemDataSet) {
            return ((MemDataSet) ds).rows;
        }
        List<Object[]> out = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        for (Row row : ds.copy()) {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = row.get(i);
            }
            out.add(values);
        }
        return out;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /**
     * Each call starts a fresh pass over the stored rows, separate from the cursor that hasNext
     * and next move, so this stub can be read any number of times, unlike the platform's DataSet,
     * which one pass uses up, so that copy() is needed to read it again.
     */
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new MemRow(meta, it.next());
            }
        };
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(cursor++));
    }

    public DataSet select(String selectList) {
        return project(Expr.parseSelectList(selectList), false);
    }

    public DataSet select(String[] items) {
        List<SelectItem> list = new ArrayList<>();
        for (String item : items) {
            list.addAll(Expr.parseSelectList(item));
        }
        return project(list, false);
    }

    public DataSet filter(String condition) {
        Expr e = Expr.parse(condition);
        Scope scope = new Scope().add(meta.getFields(), 0);
        e.names().forEach(scope::indexOf);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Values.truth(e.eval(scope.resolver(r)))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out, true);
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        if (exprs.length != aliases.length) {
            throw new IllegalArgumentException("addFields: " + exprs.length + " expressions for " + aliases.length + " names");
        }
        List<SelectItem> items = new ArrayList<>();
        for (int i = 0; i < exprs.length; i++) {
            items.add(new SelectItem(Expr.parse(exprs[i]), aliases[i]));
        }
        return project(items, true);
    }

    public DataSet addNullField(String... fields) {
        Field[] out = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + fields.length);
        for (int i = 0; i < fields.length; i++) {
            out[meta.getFieldCount() + i] = new Field(fields[i], DataType.ObjectType);
        }
        List<Object[]> outRows = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            outRows.add(Arrays.copyOf(r, out.length));
        }
        return owned(out, outRows);
    }

    public DataSet removeFields(String... fields) {
        Set<Integer> drop = new LinkedHashSet<>();
        for (String f : fields) {
            drop.add(meta.getFieldIndex(f));
        }
        List<Field> keep = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (!drop.contains(i)) {
                keep.add(meta.getField(i));
            }
        }
        List<Object[]> outRows = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = new Object[keep.size()];
            for (int i = 0, j = 0; i < r.length; i++) {
                if (!drop.contains(i)) {
                    o[j++] = r[i];
                }
            }
            outRows.add(o);
        }
        return owned(keep.toArray(new Field[0]), outRows);
    }

    public JoinDataSet join(DataSet right) {
        return new MemJoin(this, right, false, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new MemJoin(this, right, true, false);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return new MemJoin(this, right, true, true);
    }

    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet o : others) {
            if (o.getRowMeta().getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union needs the same field count: " + meta + " vs " + o.getRowMeta());
            }
            out.addAll(rowsOf(o));
        }
        return new MemDataSet(meta, out, true);
    }

    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new MemGroupBy(this, fields == null ? new String[0] : fields);
    }

    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : fields) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length > 1 && parts[parts.length - 1].equalsIgnoreCase("desc");
            boolean dir = parts.length > 1 && (desc || parts[parts.length - 1].equalsIgnoreCase("asc"));
            String name = dir ? item.trim().substring(0, item.trim().length() - parts[parts.length - 1].length()).trim() : item.trim();
            int idx = meta.getFieldIndex(name);
            Comparator<Object[]> c = (a, b) -> Values.compare(a[idx], b[idx]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return new MemDataSet(meta, out, true);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new java.util.HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (seen.add(key(r, null))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out, true);
    }

    public DataSet copy() {
        return new MemDataSet(meta, rows, true);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public String toString() {
        return "DataSet" + Arrays.toString(meta.getFieldNames()) + " rows=" + rows.size();
    }

    /** Evaluates select items on every row; with keep, the items are appended to the current fields. */
    private DataSet project(List<SelectItem> items, boolean keep) {
        Scope scope = new Scope().add(meta.getFields(), 0);
        int base = keep ? meta.getFieldCount() : 0;
        Field[] out = keep ? Arrays.copyOf(meta.getFields(), base + items.size()) : new Field[items.size()];
        Object[][] values = compute(items, scope, rows, out, base);
        List<Object[]> outRows = new ArrayList<>(rows.size());
        for (int r = 0; r < rows.size(); r++) {
            Object[] o = keep ? Arrays.copyOf(rows.get(r), out.length) : values[r];
            if (keep) {
                System.arraycopy(values[r], 0, o, base, items.size());
            }
            outRows.add(o);
        }
        return owned(out, outRows);
    }

    /**
     * One value array per row for the items; out[offset..] receives the item fields. A column's type
     * is the expression's static type, else that of its first non-null value; numbers are widened to it.
     */
    static Object[][] compute(List<SelectItem> items, Scope scope, List<Object[]> rows, Field[] out, int offset) {
        Object[][] res = new Object[rows.size()][items.size()];
        for (int c = 0; c < items.size(); c++) {
            Expr e = items.get(c).expr;
            e.names().forEach(scope::indexOf);
            DataType type = e.type(scope::typeOf);
            for (int r = 0; r < rows.size(); r++) {
                res[r][c] = e.eval(scope.resolver(rows.get(r)));
            }
            type = columnType(type, res, c);
            for (Object[] row : res) {
                row[c] = Values.widen(row[c], type);
            }
            out[offset + c] = new Field(items.get(c).alias, type);
        }
        return res;
    }

    static DataType columnType(DataType type, Object[][] values, int c) {
        if (type != null && type != DataType.ObjectType) {
            return type;
        }
        for (Object[] row : values) {
            if (row[c] != null) {
                return Values.typeOf(row[c]);
            }
        }
        return DataType.ObjectType;
    }

    /** Values at the given indexes (all when null) as hash keys: equal numbers match, nulls match. */
    static List<Object> key(Object[] row, int[] idx) {
        List<Object> k = new ArrayList<>();
        if (idx == null) {
            for (Object v : row) {
                k.add(Values.key(v));
            }
        } else {
            for (int i : idx) {
                k.add(Values.key(row[i]));
            }
        }
        return k;
    }

    /** Name lookup without regard to case over one or more field lists placed side by side in a row. */
    static final class Scope {
        private final Map<String, Integer> index = new HashMap<>();
        private final Map<String, DataType> types = new HashMap<>();
        private final List<String> names = new ArrayList<>();

        /** Adds fields found at row[offset..]; names already present keep their earlier place. */
        Scope add(Field[] fields, int offset) {
            for (int i = 0; i < fields.length; i++) {
                String k = fields[i].getName().trim().toLowerCase(Locale.ROOT);
                if (!index.containsKey(k)) {
                    index.put(k, offset + i);
                    types.put(k, fields[i].getDataType());
                    names.add(fields[i].getName());
                }
            }
            return this;
        }

        int indexOf(String name) {
            Integer i = index.get(name.trim().toLowerCase(Locale.ROOT));
            if (i == null) {
                throw new IllegalArgumentException("Field '" + name + "' not found in " + names);
            }
            return i;
        }

        DataType typeOf(String name) {
            indexOf(name);
            return types.get(name.trim().toLowerCase(Locale.ROOT));
        }

        Function<String, Object> resolver(Object[] row) {
            return n -> row[indexOf(n)];
        }
    }
}
