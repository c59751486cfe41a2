// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): value conversion and comparison rules.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;

/** Numbers compare by value whatever their class; null is smaller than everything. */
public final class Values {
    private Values() {
    }

    public static boolean isIntegral(Object o) {
        return o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte;
    }

    public static BigDecimal toBigDecimal(Object o) {
        if (o == null || o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (isIntegral(o)) {
            return BigDecimal.valueOf(((Number) o).longValue());
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = o.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Long toLong(Object o) {
        if (o == null || o instanceof Long) {
            return (Long) o;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        BigDecimal d = toBigDecimal(o);
        return d == null ? null : d.longValue();
    }

    public static Integer toInteger(Object o) {
        Long l = toLong(o);
        return l == null ? null : l.intValue();
    }

    public static String toStr(Object o) {
        if (o == null || o instanceof String) {
            return (String) o;
        }
        return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
    }

    public static Boolean toBool(Object o) {
        if (o == null || o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return toBigDecimal(o).signum() != 0;
        }
        String s = o.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Date toDate(Object o) {
        if (o == null || o instanceof Date) {
            return (Date) o;
        }
        if (o instanceof Number) {
            return new Date(((Number) o).longValue());
        }
        throw new IllegalArgumentException("Not a date: " + o);
    }

    /** Truth of a condition value: null is false. */
    public static boolean truth(Object o) {
        Boolean b = toBool(o);
        return b != null && b;
    }

    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (RuntimeException e) {
                // not numeric text: fall through to text comparison
            }
        }
        return toStr(a).compareTo(toStr(b));
    }

    /** Equality where two nulls are equal and null differs from any value. */
    public static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** A value usable as a hash key so that equal numbers of different classes collide. */
    public static Object key(Object o) {
        if (o instanceof Number) {
            BigDecimal d = toBigDecimal(o);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        return o instanceof Character ? o.toString() : o;
    }

    public static DataType typeOf(Object o) {
        if (o instanceof String || o instanceof Character) {
            return DataType.StringType;
        }
        if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return DataType.IntegerType;
        }
        if (o instanceof Long) {
            return DataType.LongType;
        }
        if (o instanceof Double || o instanceof Float) {
            return DataType.DoubleType;
        }
        if (o instanceof Number) {
            return DataType.BigDecimalType;
        }
        if (o instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (o instanceof java.sql.Timestamp) {
            return DataType.TimestampType;
        }
        return o instanceof Date ? DataType.DateType : DataType.ObjectType;
    }

    /** Widens a number to a wider numeric column type (Integer to Long, any number to BigDecimal); never narrows. */
    public static Object widen(Object o, DataType type) {
        if (!(o instanceof Number)) {
            return o;
        }
        if (type == DataType.BigDecimalType && !(o instanceof BigDecimal)) {
            return toBigDecimal(o);
        }
        if (type == DataType.LongType && (o instanceof Integer || o instanceof Short || o instanceof Byte)) {
            return ((Number) o).longValue();
        }
        return o;
    }
}
