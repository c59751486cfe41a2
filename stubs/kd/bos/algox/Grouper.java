// Stand-in for the platform's distributed DataSet API (kd.bos.algox), run in memory: a grouping of a DataSetX.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Values;

/**
 * Aggregates run on the algo engine's groupBy (key fields as given, then one field per aggregate;
 * nulls skipped). The DataSetX an aggregate returns accepts further sum/max/min on the same grouping.
 */
public final class Grouper {
    private final DataSetX src;
    private final String[] keys;
    private final List<String[]> aggs; // {kind, field, alias or null}

    Grouper(DataSetX src, String[] keys, List<String[]> aggs) {
        this.src = src;
        this.keys = keys == null ? new String[0] : keys.clone();
        this.aggs = aggs;
    }

    public DataSetX sum(String field) {
        return agg("sum", field, null);
    }

    public DataSetX sum(String field, String alias) {
        return agg("sum", field, alias);
    }

    public DataSetX max(String field) {
        return agg("max", field, null);
    }

    public DataSetX min(String field) {
        return agg("min", field, null);
    }

    private DataSetX agg(String kind, String field, String alias) {
        List<String[]> all = new ArrayList<>(aggs);
        all.add(new String[] {kind, field, alias});
        GroupbyDataSet g = src.data().groupBy(keys);
        for (String[] a : all) {
            if (a[0].equals("sum")) {
                g = a[2] == null ? g.sum(a[1]) : g.sum(a[1], a[2]);
            } else {
                g = a[0].equals("max") ? g.max(a[1]) : g.min(a[1]);
            }
        }
        return new DataSetX(src.job(), g.finish(), new Grouper(src, keys, all));
    }

    /**
     * Groups in order of first appearance (nulls group together, numbers by value); the result has
     * the function's getResultRowMeta.
     */
    public DataSetX reduceGroup(GroupReduceFunction fn) {
        DataSet ds = src.data();
        RowMeta meta = ds.getRowMeta();
        int[] idx = new int[keys.length];
        for (int k = 0; k < keys.length; k++) {
            idx[k] = meta.getFieldIndex(keys[k]);
        }
        Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
        for (Object[] r : DataSetX.rowsOf(ds)) {
            List<Object> key = new ArrayList<>(idx.length);
            for (int i : idx) {
                key.add(Values.key(r[i]));
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(new RowX(r));
        }
        fn.sourceRowMeta = meta;
        RowMeta out = fn.getResultRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (List<RowX> group : groups.values()) {
            fn.reduce(group, row -> rows.add(row.values().clone()));
        }
        return DataSetX.of(src.job(), out, rows);
    }
}
