// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): the ordered fields of a DataSet.
package kd.bos.algo;

import java.util.Arrays;
import java.util.List;

/** Field names are looked up without regard to case; the first match wins. */
public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public RowMeta(List<Field> fields) {
        this(fields.toArray(new Field[0]));
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** Returns -1 for an unknown name when throwIfAbsent is false, else throws. */
    public int getFieldIndex(String name, boolean throwIfAbsent) {
        String key = name == null ? null : name.trim();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(key)) {
                return i;
            }
        }
        if (throwIfAbsent) {
            throw new IllegalArgumentException("Field '" + name + "' not found in " + Arrays.toString(getFieldNames()));
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
