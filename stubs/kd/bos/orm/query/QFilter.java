// Stand-in for the platform's query filter, evaluated in memory against store rows.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** A condition "property cp value"; and/or append to the receiver and return it, evaluated left to right. */
public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase(Locale.ROOT);
		this.value = value;
	}

	/** A filter written as an expression, e.g. "1=0". */
	public static QFilter of(String expression, Object... params) {
		// The params are stored as the value but never bound, so the expression is evaluated on
		// its own, unlike the platform, which fills the expression's ? placeholders with them.
		return new QFilter(expression, "expr", params);
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] { "and", filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] { "or", filter });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}

	public String toSerializedString() {
		return toString();
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** Every property this filter and its nested filters read. */
	public List<String> properties() {
		List<String> props = new ArrayList<>();
		props.addAll("expr".equals(cp) ? kd.bos.algo.impl.Expr.parse(property).names() : List.of(property));
		for (Object[] nest : nests) {
			props.addAll(((QFilter) nest[1]).properties());
		}
		return props;
	}

	/** Evaluates the filter with the values the resolver gives for each property. */
	public boolean test(Function<String, Object> resolver) {
		boolean result = compare("expr".equals(cp) ? kd.bos.algo.impl.Expr.parse(property).eval(resolver) : resolver.apply(property));
		for (Object[] nest : nests) {
			boolean next = ((QFilter) nest[1]).test(resolver);
			result = "and".equals(nest[0]) ? result && next : result || next;
		}
		return result;
	}

	private boolean compare(Object actual) {
		switch (cp) {
		case "expr":
			return Boolean.TRUE.equals(actual);
		case "is null":
			return actual == null || "".equals(actual);
		case "is not null":
			return actual != null && !"".equals(actual);
		case "in":
			return contains(actual);
		case "not in":
			return !contains(actual);
		case "like":
			return actual != null && actual.toString().matches(
					("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
		default:
			int c = compareValues(actual, value);
			switch (cp) {
			case "=":
				return c == 0;
			case "<>":
			case "!=":
				return c != 0;
			case ">":
				return actual != null && c > 0;
			case ">=":
				return actual != null && c >= 0;
			case "<":
				return actual != null && c < 0;
			case "<=":
				return actual != null && c <= 0;
			default:
				throw new IllegalArgumentException("unknown compare operator " + cp);
			}
		}
	}

	private boolean contains(Object actual) {
		for (Object item : items(value)) {
			if (compareValues(actual, item) == 0) {
				return true;
			}
		}
		return false;
	}

	private static List<Object> items(Object value) {
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection<?> c) {
			list.addAll(c);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else {
			list.add(value);
		}
		return list;
	}

	/** Numbers by value, dates by time, booleans and others by text; 0 when equal, 2 when not comparable. */
	static int compareValues(Object a, Object b) {
		if (a instanceof kd.bos.dataentity.entity.DynamicObject obj) {
			a = obj.getPkValue();
		}
		if (b instanceof kd.bos.dataentity.entity.DynamicObject obj) {
			b = obj.getPkValue();
		}
		if (a == null || b == null) {
			return a == b ? 0 : 2;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return asBoolean(a) == asBoolean(b) ? 0 : 2;
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
			} catch (NumberFormatException e) {
				return 2;
			}
		}
		if (a instanceof Date da && b instanceof Date db) {
			return da.compareTo(db);
		}
		return a.toString().compareTo(b.toString());
	}

	/** Booleans are stored as '1'/'0' too. */
	private static boolean asBoolean(Object v) {
		return v instanceof Boolean b ? b : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
		for (Object[] nest : nests) {
			sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
		}
		return sb.toString();
	}
}
