// Stand-in for the platform's form metadata: read from forms/<formId>.json on the class path.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * name, appId, formPlugin, dataPlugin, filterColumns ([{fieldName, entity}]), fields (key -> {type, entity, default}),
 * columns ([{key, type, entity}]).
 */
public final class FormMeta {

	final String formId;
	final JSONObject json;

	private FormMeta(String formId, JSONObject json) {
		this.formId = formId;
		this.json = json;
	}

	public static FormMeta load(String formId) {
		try (InputStream in = FormMeta.class.getResourceAsStream("/forms/" + formId + ".json")) {
			if (in == null) {
				return null;
			}
			return new FormMeta(formId, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	JSONObject fields() {
		JSONObject fields = json.getJSONObject("fields");
		return fields == null ? new JSONObject() : fields;
	}

	JSONObject field(String key) {
		return fields().getJSONObject(key);
	}

	String fieldType(String key) {
		JSONObject field = field(key);
		return field == null ? null : field.getString("type");
	}

	/** The columns of the common filter grid: [{fieldName, entity}]. */
	List<Map<String, Object>> filterColumns() {
		List<Map<String, Object>> list = new ArrayList<>();
		JSONArray columns = json.getJSONArray("filterColumns");
		for (int i = 0; columns != null && i < columns.size(); i++) {
			list.add(columns.getJSONObject(i));
		}
		return list;
	}

	List<JSONObject> columns() {
		List<JSONObject> list = new ArrayList<>();
		JSONArray columns = json.getJSONArray("columns");
		if (columns != null) {
			for (int i = 0; i < columns.size(); i++) {
				list.add(columns.getJSONObject(i));
			}
		}
		return list;
	}
}
