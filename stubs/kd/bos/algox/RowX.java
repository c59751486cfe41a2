// Stand-in for the platform's distributed DataSet API (kd.bos.algox), run in memory: one changeable row handed to the functions.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.impl.Values;

/** Getters convert like the algo engine's Row (numbers between types, null stays null). */
public class RowX {
    private final Object[] values;

    public RowX(int size) {
        this(new Object[size]);
    }

    /** Wraps the array (no copy). */
    public RowX(Object[] values) {
        this.values = values;
    }

    public int size() {
        return values.length;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return Values.toStr(values[index]);
    }

    public Long getLong(int index) {
        return Values.toLong(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(values[index]);
    }

    public Boolean getBoolean(int index) {
        return Values.toBool(values[index]);
    }

    public Date getDate(int index) {
        return Values.toDate(values[index]);
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
