// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): groupBy with sum, max, min, avg and maxP.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;

/**
 * Groups come in order of first appearance; nulls group together. Output: the key fields (named as
 * given), then one field per aggregate (named by its alias, else as given). Aggregates skip nulls
 * and give null when a group has no value; a sum is Long when all its inputs are Long/Integer,
 * else BigDecimal. Without key fields there is exactly one group, even over no rows.
 */
final class MemGroupBy implements GroupbyDataSet {
    private final DataSet src;
    private final String[] keys;
    private final List<Agg> aggs = new ArrayList<>();

    private static final class Agg {
        final String kind;
        final Expr expr;
        final Expr maxField;
        final String name;

        Agg(String kind, Expr expr, Expr maxField, String name) {
            this.kind = kind;
            this.expr = expr;
            this.maxField = maxField;
            this.name = name;
        }
    }

    MemGroupBy(DataSet src, String[] keys) {
        this.src = src;
        this.keys = keys;
    }

    private GroupbyDataSet add(String kind, String field, String alias) {
        Expr e = Expr.parse(field);
        aggs.add(new Agg(kind, e, null, alias != null ? alias : e.toString()));
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field, null);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias);
    }

    public GroupbyDataSet max(String field) {
        return add("max", field, null);
    }

    public GroupbyDataSet min(String field) {
        return add("min", field, null);
    }

    public GroupbyDataSet avg(String field) {
        return add("avg", field, null);
    }

    public GroupbyDataSet maxP(String maxField, String expr, String alias) {
        aggs.add(new Agg("maxP", Expr.parse(expr), Expr.parse(maxField), alias));
        return this;
    }

    public DataSet finish() {
        MemDataSet.Scope scope = new MemDataSet.Scope().add(src.getRowMeta().getFields(), 0);
        int[] ki = new int[keys.length];
        for (int k = 0; k < keys.length; k++) {
            ki[k] = scope.indexOf(keys[k]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        if (keys.length == 0) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        for (Object[] r : MemDataSet.rowsOf(src)) {
            groups.computeIfAbsent(MemDataSet.key(r, ki), x -> new ArrayList<>()).add(r);
        }
        Object[][] out = new Object[groups.size()][keys.length + aggs.size()];
        Field[] fields = new Field[keys.length + aggs.size()];
        for (int k = 0; k < keys.length; k++) {
            fields[k] = new Field(keys[k], src.getRowMeta().getField(ki[k]).getDataType());
        }
        int g = 0;
        for (List<Object[]> rows : groups.values()) {
            for (int k = 0; k < keys.length; k++) {
                out[g][k] = rows.get(0)[ki[k]];
            }
            for (int a = 0; a < aggs.size(); a++) {
                out[g][keys.length + a] = aggregate(aggs.get(a), rows, scope);
            }
            g++;
        }
        for (int a = 0; a < aggs.size(); a++) {
            Agg agg = aggs.get(a);
            agg.expr.names().forEach(scope::indexOf);
            if (agg.maxField != null) {
                agg.maxField.names().forEach(scope::indexOf);
            }
            DataType t = agg.expr.type(scope::typeOf);
            if (agg.kind.equals("sum")) {
                t = t == DataType.IntegerType || t == DataType.LongType ? DataType.LongType
                        : t == null || t == DataType.ObjectType ? null : DataType.BigDecimalType;
            } else if (agg.kind.equals("avg")) {
                t = DataType.BigDecimalType;
            }
            fields[keys.length + a] = new Field(agg.name, MemDataSet.columnType(t, out, keys.length + a));
        }
        return MemDataSet.owned(fields, new ArrayList<>(List.of(out)));
    }

    private static Object aggregate(Agg agg, List<Object[]> rows, MemDataSet.Scope scope) {
        if (agg.kind.equals("maxP")) {
            Object best = null;
            Object[] bestRow = null;
            for (Object[] r : rows) {
                Object m = agg.maxField.eval(scope.resolver(r));
                if (m != null && (bestRow == null || Values.compare(m, best) > 0)) {
                    best = m;
                    bestRow = r;
                }
            }
            return bestRow == null ? null : agg.expr.eval(scope.resolver(bestRow));
        }
        Object acc = null;
        BigDecimal total = BigDecimal.ZERO;
        boolean integral = true;
        int n = 0;
        for (Object[] r : rows) {
            Object v = agg.expr.eval(scope.resolver(r));
            if (v == null) {
                continue;
            }
            n++;
            switch (agg.kind) {
                case "max":
                    acc = acc == null || Values.compare(v, acc) > 0 ? v : acc;
                    break;
                case "min":
                    acc = acc == null || Values.compare(v, acc) < 0 ? v : acc;
                    break;
                default: // sum, avg
                    total = total.add(Values.toBigDecimal(v));
                    integral &= Values.isIntegral(v);
            }
        }
        if (agg.kind.equals("max") || agg.kind.equals("min") || n == 0) {
            return acc;
        }
        if (agg.kind.equals("sum")) {
            return integral ? (Object) total.longValue() : total;
        }
        BigDecimal count = BigDecimal.valueOf(n);
        try {
            return total.divide(count); // exact when it terminates, e.g. 36 / 3 = 12
        } catch (ArithmeticException e) {
            return total.divide(count, 10, RoundingMode.HALF_UP);
        }
    }
}
