// Stand-in for the platform's ORM query engine: runs a select list with filters over the data store.
package kd.bos.orm.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.impl.Expr;
import kd.bos.algo.impl.SelectItem;
import kd.bos.orm.query.QFilter;

/**
 * One result row per stored row, or per entry row when the select list or a filter reads an entry
 * field, or per sub-entry row when it reads a field of a sub-entry of that entry (as a database join
 * would). A reference field read as a whole gives the referenced id (0 when empty); "a.b.c" follows
 * references. A row's property is named by its alias, else by the path.
 */
public final class OrmQuery {

	private final String entity;
	private final JSONObject type;
	private final List<SelectItem> items;
	private final QFilter[] filters;
	private final Map<String, String> filterAliases;

	public OrmQuery(String entity, String selectFields, QFilter[] filters) {
		this(entity, selectFields, filters, Map.of());
	}

	/** filterAliases: a name the filters use for a field path of the entity (its first segment is replaced). */
	public OrmQuery(String entity, String selectFields, QFilter[] filters, Map<String, String> filterAliases) {
		this.filterAliases = filterAliases;
		this.entity = entity;
		this.type = DataStore.type(entity);
		this.items = Expr.parseSelectList(selectFields);
		this.filters = filters == null ? new QFilter[0] : filters;
	}

	public String[] aliases() {
		return items.stream().map(i -> i.alias).toArray(String[]::new);
	}

	public List<Object[]> run(String orderBy) {
		Set<String> paths = new LinkedHashSet<>();
		items.forEach(i -> paths.addAll(i.expr.names()));
		for (QFilter f : filters) {
			if (f != null) {
				f.properties().forEach(prop -> paths.add(unalias(prop)));
			}
		}
		String entry = null;
		for (String path : paths) {
			String head = path.split("\\.")[0];
			if (DataStore.schemaOf(type, head) instanceof JSONObject) {
				entry = head;
			}
		}
		String sub = null;
		for (String path : paths) {
			String[] segs = path.split("\\.");
			if (segs[0].equalsIgnoreCase(entry) && inSubEntry(entity, path)) {
				sub = segs[1];
			}
		}
		List<Object[]> result = new ArrayList<>();
		for (JSONObject row : DataStore.get().rows(entity)) {
			for (JSONObject entryRow : children(row, entry)) {
				for (JSONObject subRow : children(entryRow, sub)) {
					String entryName = entry;
					String subName = sub;
					Function<String, Object> resolver = path -> resolve(row, entryName, entryRow, subName, subRow, path);
					Function<String, Object> filterResolver = path -> resolver.apply(unalias(path));
					if (Arrays.stream(filters).allMatch(f -> f == null || f.test(filterResolver))) {
						result.add(items.stream().map(i -> i.expr.eval(resolver)).toArray());
					}
				}
			}
		}
		if (orderBy != null && !orderBy.isBlank()) {
			result.sort(comparator(orderBy));
		}
		return result;
	}

	public List<Map<String, Object>> runAsMaps(String orderBy) {
		String[] aliases = aliases();
		List<Map<String, Object>> maps = new ArrayList<>();
		for (Object[] values : run(orderBy)) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (int i = 0; i < aliases.length; i++) {
				map.put(aliases[i], values[i]);
			}
			maps.add(map);
		}
		return maps;
	}

	private String unalias(String path) {
		int dot = path.indexOf('.');
		String head = dot < 0 ? path : path.substring(0, dot);
		for (Map.Entry<String, String> alias : filterAliases.entrySet()) {
			if (alias.getKey().equalsIgnoreCase(head)) {
				return alias.getValue() + (dot < 0 ? "" : path.substring(dot));
			}
		}
		return path;
	}

	/** Whether a field path of the entity lies in a sub-entry (an entry of an entry). */
	public static boolean inSubEntry(String entity, String path) {
		String[] segs = path.split("\\.");
		return segs.length > 2 && DataStore.schemaOf(DataStore.type(entity), segs[0]) instanceof JSONObject entry
				&& DataStore.schemaOf(entry, segs[1]) instanceof JSONObject;
	}

	/** The rows of an entry (or sub-entry) of a row; one null row when there are none or no entry is read. */
	private static List<JSONObject> children(JSONObject row, String entry) {
		List<JSONObject> rows = new ArrayList<>();
		if (entry != null && DataStore.value(row, entry) instanceof List<?> list) {
			list.forEach(e -> rows.add((JSONObject) e));
		}
		if (rows.isEmpty()) {
			rows.add(null);
		}
		return rows;
	}

	private Object resolve(JSONObject row, String entry, JSONObject entryRow, String sub, JSONObject subRow, String path) {
		String[] segs = path.split("\\.");
		JSONObject current = row;
		JSONObject currentType = type;
		int start = 0;
		if (entry != null && segs.length > 1 && segs[0].equalsIgnoreCase(entry)) {
			current = entryRow;
			currentType = (JSONObject) DataStore.schemaOf(type, entry);
			start = 1;
			if (sub != null && segs.length > 2 && segs[1].equalsIgnoreCase(sub)) {
				current = subRow;
				currentType = (JSONObject) DataStore.schemaOf(currentType, sub);
				start = 2;
			}
		}
		for (int i = start; i < segs.length && current != null; i++) {
			Object value = DataStore.value(current, segs[i]);
			Object schema = DataStore.schemaOf(currentType, segs[i]);
			if (i == segs.length - 1) {
				return schema instanceof String ? (value == null ? Long.valueOf(0L) : value) : value;
			}
			if (!(schema instanceof String ref)) {
				return null;
			}
			current = DataStore.get().find(ref, value);
			currentType = DataStore.type(ref);
		}
		return null;
	}

	private Comparator<Object[]> comparator(String orderBy) {
		List<String> names = Arrays.asList(aliases());
		Comparator<Object[]> cmp = (a, b) -> 0;
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			int idx = -1;
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).equalsIgnoreCase(words[0])) {
					idx = i;
				}
			}
			if (idx < 0) {
				continue;
			}
			int col = idx;
			Comparator<Object[]> one = (a, b) -> compare(a[col], b[col]);
			cmp = cmp.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
		}
		return cmp;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
		}
		return a instanceof Comparable c && a.getClass() == b.getClass() ? c.compareTo(b) : a.toString().compareTo(b.toString());
	}
}
