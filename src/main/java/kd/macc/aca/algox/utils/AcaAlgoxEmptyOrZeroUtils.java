package kd.macc.aca.algox.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 空值或零值判断
 */
public class AcaAlgoxEmptyOrZeroUtils {

	/** Null, a zero number, blank text and empty collections or maps are empty. */
	public static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof BigDecimal d) {
			return d.signum() == 0;
		}
		if (value instanceof Number n) {
			return n.doubleValue() == 0d;
		}
		if (value instanceof CharSequence s) {
			return s.toString().trim().isEmpty();
		}
		if (value instanceof Collection<?> c) {
			return c.isEmpty();
		}
		return value instanceof Map<?, ?> m && m.isEmpty();
	}
}
