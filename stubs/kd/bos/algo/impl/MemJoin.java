// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): inner, left and full joins on key pairs.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;

/**
 * Matched pairs and kept unmatched left rows come in left order; kept unmatched right rows follow.
 * Without select, all left fields then all right fields are kept.
 */
final class MemJoin implements JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean keepLeft;
    private final boolean keepRight;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    MemJoin(DataSet left, DataSet right, boolean keepLeft, boolean keepRight) {
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
        this.keepRight = keepRight;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftItems = leftFields;
        this.rightItems = rightFields;
        return this;
    }

    public DataSet finish() {
        Field[] lf = left.getRowMeta().getFields();
        Field[] rf = right.getRowMeta().getFields();
        int[] li = new int[keys.size()];
        int[] ri = new int[keys.size()];
        for (int k = 0; k < keys.size(); k++) {
            li[k] = left.getRowMeta().getFieldIndex(keys.get(k)[0]);
            ri[k] = right.getRowMeta().getFieldIndex(keys.get(k)[1]);
        }
        List<Object[]> lrows = MemDataSet.rowsOf(left);
        List<Object[]> rrows = MemDataSet.rowsOf(right);
        Map<List<Object>, List<Integer>> byKey = new HashMap<>();
        for (int j = 0; j < rrows.size(); j++) {
            byKey.computeIfAbsent(MemDataSet.key(rrows.get(j), ri), x -> new ArrayList<>()).add(j);
        }
        boolean[] used = new boolean[rrows.size()];
        List<Object[]> joined = new ArrayList<>();
        for (Object[] l : lrows) {
            List<Integer> hits = byKey.get(MemDataSet.key(l, li));
            if (hits != null) {
                for (int j : hits) {
                    joined.add(concat(l, rrows.get(j)));
                    used[j] = true;
                }
            } else if (keepLeft) {
                joined.add(concat(l, new Object[rf.length]));
            }
        }
        if (keepRight) {
            for (int j = 0; j < rrows.size(); j++) {
                if (!used[j]) {
                    joined.add(concat(new Object[lf.length], rrows.get(j)));
                }
            }
        }
        List<SelectItem> ls = items(leftItems, left);
        List<SelectItem> rs = items(rightItems, right);
        Field[] out = new Field[ls.size() + rs.size()];
        MemDataSet.Scope leftFirst = new MemDataSet.Scope().add(lf, 0).add(rf, lf.length);
        MemDataSet.Scope rightFirst = new MemDataSet.Scope().add(rf, lf.length).add(lf, 0);
        Object[][] lv = MemDataSet.compute(ls, leftFirst, joined, out, 0);
        Object[][] rv = MemDataSet.compute(rs, rightFirst, joined, out, ls.size());
        List<Object[]> rows = new ArrayList<>(joined.size());
        for (int r = 0; r < joined.size(); r++) {
            rows.add(concat(lv[r], rv[r]));
        }
        return MemDataSet.owned(out, rows);
    }

    private static List<SelectItem> items(String[] given, DataSet side) {
        List<SelectItem> out = new ArrayList<>();
        for (String item : given != null ? given : side.getRowMeta().getFieldNames()) {
            out.addAll(Expr.parseSelectList(item));
        }
        return out;
    }

    private static Object[] concat(Object[] a, Object[] b) {
        Object[] o = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, o, a.length, b.length);
        return o;
    }
}
