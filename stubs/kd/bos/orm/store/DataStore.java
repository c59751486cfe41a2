// Stand-in for the platform's database: entity rows loaded from a JSON data file, entity schema from schema.json.
package kd.bos.orm.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The data file maps entity name -> array of rows; an entry is an array inside its row. Integers are
 * read as Long, "yyyy-MM-dd[ HH:mm:ss]" strings as dates. Key "context" holds the session (userId, orgId).
 * The schema maps entity -> field -> referenced entity name (a string), entry schema (an object) or, for a
 * number or yes/no field, its default value.
 */
public final class DataStore {

	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
	private static final JSONObject SCHEMA = readSchema();
	private static DataStore current = new DataStore(new JSONObject());

	private final JSONObject data;

	private DataStore(JSONObject data) {
		this.data = data;
		for (Map.Entry<String, Object> rows : data.entrySet()) {
			normalize(rows.getValue());
			fillDefaults(rows.getValue(), type(rows.getKey()));
		}
	}

	public static void load(Path file) throws IOException {
		current = new DataStore(JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8)));
	}

	public static DataStore get() {
		return current;
	}

	public JSONObject context() {
		JSONObject ctx = data.getJSONObject("context");
		return ctx == null ? new JSONObject() : ctx;
	}

	public List<JSONObject> rows(String entity) {
		JSONArray rows = data.getJSONArray(entity);
		if (rows == null) {
			return Collections.emptyList();
		}
		List<JSONObject> list = new ArrayList<>(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			list.add(rows.getJSONObject(i));
		}
		return list;
	}

	public JSONObject find(String entity, Object id) {
		if (id == null) {
			return null;
		}
		for (JSONObject row : rows(entity)) {
			if (String.valueOf(row.get("id")).equals(String.valueOf(id))) {
				return row;
			}
		}
		return null;
	}

	/** Schema of an entity: field -> referenced entity name or entry schema; empty when unknown. */
	public static JSONObject type(String entity) {
		JSONObject type = entity == null ? null : SCHEMA.getJSONObject(entity);
		return type == null ? new JSONObject() : type;
	}

	/** The value of a field in a row, its key matched without regard to case. */
	public static Object value(Map<String, Object> row, String field) {
		if (row == null) {
			return null;
		}
		Object v = row.get(field);
		if (v != null || row.containsKey(field)) {
			return v;
		}
		for (Map.Entry<String, Object> e : row.entrySet()) {
			if (e.getKey().equalsIgnoreCase(field)) {
				return e.getValue();
			}
		}
		return null;
	}

	public static Object schemaOf(JSONObject type, String field) {
		for (Map.Entry<String, Object> e : type.entrySet()) {
			if (e.getKey().equalsIgnoreCase(field)) {
				return e.getValue();
			}
		}
		return null;
	}

	private static void normalize(Object node) {
		if (node instanceof JSONArray arr) {
			for (int i = 0; i < arr.size(); i++) {
				Object v = arr.get(i);
				if (v instanceof Integer n) {
					arr.set(i, n.longValue());
				} else {
					normalize(v);
				}
			}
		} else if (node instanceof JSONObject obj) {
			for (Map.Entry<String, Object> e : obj.entrySet()) {
				Object v = e.getValue();
				if (v instanceof Integer n) {
					e.setValue(n.longValue());
				} else if (v instanceof String s && DATE.matcher(s).matches()) {
					e.setValue(parseDate(s));
				} else {
					normalize(v);
				}
			}
		}
	}

	/** As in the platform's database, a declared number or yes/no field that a row (or entry row) leaves out reads as its default. */
	private static void fillDefaults(Object rows, JSONObject type) {
		if (rows instanceof JSONArray arr) {
			for (Object row : arr) {
				for (Map.Entry<String, Object> field : type.entrySet()) {
					Object schema = field.getValue();
					if (schema instanceof JSONObject entry) {
						fillDefaults(value((JSONObject) row, field.getKey()), entry);
					} else if (!(schema instanceof String) && value((JSONObject) row, field.getKey()) == null) {
						((JSONObject) row).put(field.getKey(), schema);
					}
				}
			}
		}
	}

	private static Object parseDate(String s) {
		try {
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			return s;
		}
	}

	private static JSONObject readSchema() {
		try (InputStream in = DataStore.class.getResourceAsStream("/schema.json")) {
			JSONObject schema = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			normalize(schema);
			return schema;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
