// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): a Row over one stored value array.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

final class MemRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(int index) {
        return Values.toStr(get(index));
    }

    public String getString(String field) {
        return Values.toStr(get(field));
    }

    public Long getLong(int index) {
        return Values.toLong(get(index));
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(get(index));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    public Boolean getBoolean(int index) {
        return Values.toBool(get(index));
    }

    public Boolean getBoolean(String field) {
        return Values.toBool(get(field));
    }

    public Date getDate(int index) {
        return Values.toDate(get(index));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
