// Stand-in for the platform's distributed DataSet API (kd.bos.algox), run in memory: the data set of a job.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.impl.Values;
import kd.bos.algo.output.DataSetOutput;

/**
 * An immutable snapshot over the algo engine's in-memory DataSet; every operation runs at once and
 * returns a new DataSetX. Field names match without regard to case, expressions and null rules are
 * the engine's.
 */
public final class DataSetX {
    private final JobSession job;
    private final DataSet data;
    private final Grouper grouping;

    DataSetX(JobSession job, DataSet data, Grouper grouping) {
        this.job = job;
        this.data = data;
        this.grouping = grouping;
    }

    /** Numbers are widened to their column's type (never narrowed). */
    static DataSetX of(JobSession job, RowMeta meta, List<Object[]> rows) {
        for (Object[] r : rows) {
            for (int i = 0; i < r.length && i < meta.getFieldCount(); i++) {
                r[i] = Values.widen(r[i], meta.getField(i).getDataType());
            }
        }
        return new DataSetX(job, new MemDataSet(meta, rows), null);
    }

    /** Fresh value arrays of all rows of a DataSet (its own cursor is left alone). */
    static List<Object[]> rowsOf(DataSet ds) {
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> out = new ArrayList<>();
        for (Iterator<Row> it = ds.iterator(); it.hasNext();) {
            Row row = it.next();
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = row.get(i);
            }
            out.add(values);
        }
        return out;
    }

    JobSession job() {
        return job;
    }

    DataSet data() {
        return data;
    }

    private DataSetX with(DataSet ds) {
        return new DataSetX(job, ds, null);
    }

    public RowMeta getRowMeta() {
        return data.getRowMeta();
    }

    /** The result has the function's getResultRowMeta; map gets a copy of each row. */
    public DataSetX map(MapFunction fn) {
        fn.sourceRowMeta = getRowMeta();
        RowMeta out = fn.getResultRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : rowsOf(data)) {
            RowX res = Objects.requireNonNull(fn.map(new RowX(r)), "MapFunction.map returned null");
            rows.add(res.values().clone());
        }
        return of(job, out, rows);
    }

    public DataSetX filter(String condition) {
        return with(data.filter(condition));
    }

    public DataSetX filter(FilterFunction fn) {
        fn.sourceRowMeta = getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : rowsOf(data)) {
            if (fn.test(new RowX(r.clone()))) {
                rows.add(r);
            }
        }
        return with(new MemDataSet(getRowMeta(), rows));
    }

    /** Items "f", "expr alias" or "expr as alias"; an item may hold several comma-separated ones. */
    public DataSetX select(String... items) {
        return with(data.select(items));
    }

    public DataSetX addField(String expr, String alias) {
        return with(data.addField(expr, alias));
    }

    /** Appends the fields, each holding its constant value on every row. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        if (fields.length != values.length) {
            throw new IllegalArgumentException("addFields: " + fields.length + " fields for " + values.length + " values");
        }
        Field[] all = Arrays.copyOf(getRowMeta().getFields(), getRowMeta().getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, getRowMeta().getFieldCount(), fields.length);
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : rowsOf(data)) {
            Object[] o = Arrays.copyOf(r, all.length);
            System.arraycopy(values, 0, o, r.length, values.length);
            rows.add(o);
        }
        return of(job, new RowMeta(all), rows);
    }

    public DataSetX removeFields(String... fields) {
        return with(data.removeFields(fields));
    }

    /** The other must have the same field count; the result keeps this DataSetX's fields. */
    public DataSetX union(DataSetX other) {
        return with(data.union(other.data));
    }

    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(job, data.join(right.data));
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(job, data.leftJoin(right.data));
    }

    public Grouper groupBy(String[] fields) {
        return new Grouper(this, fields, new ArrayList<>());
    }

    /** Adds an aggregate to the grouping this DataSetX came from (only after a Grouper aggregate). */
    public DataSetX sum(String field) {
        return grouping().sum(field);
    }

    public DataSetX sum(String field, String alias) {
        return grouping().sum(field, alias);
    }

    public DataSetX max(String field) {
        return grouping().max(field);
    }

    public DataSetX min(String field) {
        return grouping().min(field);
    }

    private Grouper grouping() {
        if (grouping == null) {
            throw new IllegalStateException("sum/max/min on a DataSetX need a groupBy(..) aggregate before them");
        }
        return grouping;
    }

    /** Items "f", "f asc", "f desc"; nulls come first ascending. */
    public DataSetX orderBy(String[] fields) {
        return with(data.orderBy(fields));
    }

    /** The distinct combinations of the given fields (the result has only those fields). */
    public DataSetX distinct(String[] fields) {
        return with(data.select(fields).distinct());
    }

    /** Registers this DataSetX as the output; JobSession.readDataSet gives it after the commit. */
    public void output(DataSetOutput output) {
        RowMeta meta = output.getRowMeta() != null ? output.getRowMeta() : getRowMeta();
        if (meta.getFieldCount() != getRowMeta().getFieldCount()) {
            throw new IllegalArgumentException("Output fields " + meta + " do not fit " + getRowMeta());
        }
        job.register(output.getId(), new MemDataSet(meta, rowsOf(data)));
    }

    @Override
    public String toString() {
        return "DataSetX" + Arrays.toString(getRowMeta().getFieldNames());
    }
}
