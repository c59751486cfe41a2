// Stand-in for the platform's report filter values, built by the host from the filter panel's model.
package kd.bos.entity.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {

	private final Map<String, Object> values = new HashMap<>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	/**
	 * compareType is dropped here, unlike in the platform, which keeps it on the filter item.
	 */
	public void addFilterItem(String key, Object value, String compareType) {
		values.put(key, value);
	}

	public FilterItemInfo getFilterItem(String key) {
		return values.containsKey(key) ? new FilterItemInfo(key, values.get(key)) : null;
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	public DynamicObject getDynamicObject(String key) {
		return (DynamicObject) values.get(key);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		return (DynamicObjectCollection) values.get(key);
	}

	public long getLong(String key) {
		Object v = values.get(key);
		if (v instanceof DynamicObject obj) {
			return obj.getLong("id");
		}
		return v instanceof Number n ? n.longValue() : 0L;
	}

	public int getInt(String key) {
		return (int) getLong(key);
	}

	public String getString(String key) {
		Object v = values.get(key);
		return v == null ? null : v.toString();
	}

	public boolean getBoolean(String key) {
		return Boolean.TRUE.equals(values.get(key));
	}

	public Date getDate(String key) {
		return (Date) values.get(key);
	}

	@Override
	public String toString() {
		return new java.util.TreeMap<>(values).toString();
	}
}
