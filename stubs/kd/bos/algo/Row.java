// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** Getters convert between number types and to text; null stays null. Names match without regard to case. */
public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(int index);

    String getString(String field);

    Long getLong(int index);

    Long getLong(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(int index);

    Boolean getBoolean(String field);

    Date getDate(int index);

    Date getDate(String field);
}
