// Stand-in for the platform's DynamicObject: a row whose references and entries resolve through the data store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.store.DataStore;

/**
 * Property names match without regard to case; "a.b.c" follows references unless the row holds a property of that whole name. A field that the schema
 * declares as a reference yields the referenced DynamicObject, an entry yields a DynamicObjectCollection.
 */
public class DynamicObject extends DataEntityBase {

	private final String entityName;
	private final JSONObject type;
	private final Map<String, Object> values;

	public DynamicObject(String entityName, Map<String, Object> values) {
		this(entityName, DataStore.type(entityName), values);
	}

	public DynamicObject(String entityName, JSONObject type, Map<String, Object> values) {
		this.entityName = entityName;
		this.type = type;
		this.values = new LinkedHashMap<>(values);
	}

	/** The stored row of an entity by id, or null. */
	public static DynamicObject load(String entityName, Object id) {
		if (id instanceof DynamicObject obj) {
			return obj;
		}
		JSONObject row = DataStore.get().find(entityName, id);
		return row == null ? null : new DynamicObject(entityName, row);
	}

	public DynamicObjectType getDataEntityType() {
		return new DynamicObjectType(entityName);
	}

	@Override
	public Object getPkValue() {
		return get("id");
	}

	/**
	 * A name the row does not hold gives null here, and set adds any name it is given. The
	 * platform's DynamicObject throws for a name its type does not define.
	 */
	public Object get(String name) {
		int dot = name.indexOf('.');
		if (dot > 0 && !containsProperty(name)) {
			Object head = get(name.substring(0, dot));
			return head instanceof DynamicObject obj ? obj.get(name.substring(dot + 1)) : null;
		}
		String key = keyOf(name);
		Object raw = values.get(key);
		Object schema = DataStore.schemaOf(type, name);
		if (schema instanceof String ref && raw != null && !(raw instanceof DynamicObject)) {
			DynamicObject obj = load(ref, raw);
			values.put(key, obj);
			return obj;
		}
		if (schema instanceof JSONObject entry && !(raw instanceof DynamicObjectCollection)) {
			DynamicObjectCollection rows = new DynamicObjectCollection();
			if (raw instanceof List<?> list) {
				for (Object row : list) {
					rows.add(new DynamicObject(entityName + "." + name, entry, toMap(row)));
				}
			}
			values.put(key, rows);
			return rows;
		}
		return raw;
	}

	public void set(String name, Object value) {
		values.put(keyOf(name), value);
	}

	public boolean containsProperty(String name) {
		return values.containsKey(keyOf(name));
	}

	public long getLong(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject obj) {
			return obj.getLong("id");
		}
		if (v instanceof Number n) {
			return n.longValue();
		}
		return v == null || "".equals(v) ? 0L : Long.parseLong(v.toString());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		if (v instanceof BigDecimal d) {
			return d;
		}
		return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		return v instanceof Boolean b ? b : v != null && Boolean.parseBoolean(v.toString());
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		Object v = get(name);
		return v instanceof DynamicObject obj ? obj : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = get(name);
		return v instanceof DynamicObjectCollection rows ? rows : new DynamicObjectCollection();
	}

	private String keyOf(String name) {
		if (values.containsKey(name)) {
			return name;
		}
		for (String key : values.keySet()) {
			if (key.equalsIgnoreCase(name)) {
				return key;
			}
		}
		return name;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(Object row) {
		return row instanceof Map<?, ?> map ? (Map<String, Object>) map : new LinkedHashMap<>();
	}

	@Override
	public String toString() {
		Object number = values.get("number");
		return number != null ? number.toString() : String.valueOf(values.get("id"));
	}
}
