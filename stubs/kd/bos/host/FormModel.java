// Stand-in for the platform's form data model: field values typed by the form metadata; setValue fires propertyChanged.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel implements IDataModel {

	private final FormMeta meta;
	private final DynamicObject data;
	private final Set<String> changed = new LinkedHashSet<>();
	AbstractFormPlugin plugin;
	private int initLevel;

	FormModel(FormMeta meta) {
		this.meta = meta;
		Map<String, Object> values = new LinkedHashMap<>();
		for (String key : meta.fields().keySet()) {
			values.put(key, convert(key, meta.field(key).get("default")));
		}
		this.data = new DynamicObject(meta.formId, new JSONObject(), values);
	}

	/** A field's value; a key the form does not have (keys match exactly) gives null. */
	@Override
	public Object getValue(String key) {
		return meta.field(key) == null ? null : data.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		Object newValue = convert(key, value);
		Object oldValue = data.get(key);
		data.set(key, newValue);
		if (same(oldValue, newValue)) {
			return;
		}
		changed.add(key);
		if (initLevel == 0 && plugin != null) {
			plugin.propertyChanged(new PropertyChangedArgs(() -> key,
					new ChangeData[] { new ChangeData(oldValue, newValue) }));
		}
	}

	public void beginInit() {
		initLevel++;
	}

	public void endInit() {
		initLevel--;
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	@Override
	public DynamicObjectType getDataEntityType() {
		// Each call gives a new type that carries only the form id as its name. The platform's
		// entity type also describes the entity's properties.
		return new DynamicObjectType(meta.formId);
	}

	/** The fields changed since the last call. */
	List<String> takeChanged() {
		List<String> keys = new ArrayList<>(changed);
		changed.clear();
		return keys;
	}

	/** The filter values as a report query sees them: mulbasedata as the picked objects, or null when none. */
	FilterInfo toFilterInfo() {
		FilterInfo filter = new FilterInfo();
		for (String key : meta.fields().keySet()) {
			Object value = data.get(key);
			if ("mulbasedata".equals(meta.fieldType(key))) {
				DynamicObjectCollection picked = new DynamicObjectCollection();
				((DynamicObjectCollection) value).forEach(row -> picked.add(row.getDynamicObject("fbasedataid")));
				value = picked.isEmpty() ? null : picked;
			}
			filter.put(key, value);
		}
		return filter;
	}

	/** The filter text shown above the report: each filled filter field but the check boxes as key：value. */
	String filterText() {
		List<String> parts = new ArrayList<>();
		for (String key : meta.fields().keySet()) {
			String shown = display(data.get(key));
			if (!shown.isEmpty() && !"0".equals(shown) && !"boolean".equals(meta.fieldType(key))) {
				parts.add(key + "：" + shown);
			}
		}
		return String.join("; ", parts);
	}

	private Object convert(String key, Object value) {
		JSONObject field = meta.field(key);
		String type = field == null ? "text" : field.getString("type");
		String entity = field == null ? null : field.getString("entity");
		switch (type) {
		case "basedata":
			return toObject(entity, value);
		case "mulbasedata":
			DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
			for (Object item : items(value)) {
				DynamicObject obj = toObject(entity, item instanceof DynamicObject row && row.containsProperty("fbasedataid")
						? row.getDynamicObject("fbasedataid") : item);
				if (obj != null) {
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("fbasedataid", obj);
					row.put("fbasedataid_id", obj.getPkValue());
					rows.add(new DynamicObject(null, row));
				}
			}
			return rows;
		case "boolean":
			return value != null && Boolean.parseBoolean(value.toString());
		case "decimal":
			return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
		case "integer":
			return value == null || "".equals(value) ? 0 : Integer.valueOf(value.toString());
		case "date":
			if (value instanceof String s && !s.isEmpty()) {
				try {
					return new SimpleDateFormat("yyyy-MM-dd").parse(s);
				} catch (ParseException e) {
					throw new IllegalArgumentException(s);
				}
			}
			return "".equals(value) ? null : value;
		case "text":
			return value == null ? "" : value.toString();
		default:
			return value == null || "".equals(value) ? null : value.toString();
		}
	}

	private static DynamicObject toObject(String entity, Object value) {
		if (value == null || value instanceof DynamicObject) {
			return (DynamicObject) value;
		}
		String id = value.toString().trim();
		return id.isEmpty() ? null : DynamicObject.load(entity, Long.valueOf(id));
	}

	private static List<Object> items(Object value) {
		List<Object> items = new ArrayList<>();
		if (value instanceof Collection<?> c) {
			items.addAll(c);
		} else if (value instanceof Object[] arr) {
			items.addAll(List.of(arr));
		} else if (value instanceof String s) {
			for (String part : s.split(",")) {
				if (!part.isBlank()) {
					items.add(part);
				}
			}
		} else if (value != null) {
			items.add(value);
		}
		return items;
	}

	static boolean same(Object a, Object b) {
		return Objects.equals(display(a), display(b));
	}

	/** What a user sees of a value: an object by its number (else id), a collection as a list. */
	static String display(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof DynamicObjectCollection rows) {
			List<String> parts = new ArrayList<>();
			for (DynamicObject row : rows) {
				parts.add(display(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
			}
			return String.join(",", parts);
		}
		if (value instanceof BigDecimal d) {
			return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
		}
		if (value instanceof java.util.Date d) {
			return new SimpleDateFormat("yyyy-MM-dd").format(d);
		}
		return value.toString();
	}
}
