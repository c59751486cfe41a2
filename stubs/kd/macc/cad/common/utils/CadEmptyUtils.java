// Stand-in for the sibling module's empty check: null, zero, blank text and empty collections are empty.
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class CadEmptyUtils {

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
		if (value instanceof Map<?, ?> m) {
			return m.isEmpty();
		}
		return value instanceof Object[] arr && arr.length == 0;
	}
}
