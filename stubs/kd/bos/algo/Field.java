// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): one column of a RowMeta.
package kd.bos.algo;

import java.util.Locale;

/** Two fields are equal when their names match without regard to case. */
public class Field {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType == null ? DataType.ObjectType : dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Field && ((Field) o).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
