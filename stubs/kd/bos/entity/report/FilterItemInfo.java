// Stand-in for the platform's one filter value of a report query.
package kd.bos.entity.report;

public class FilterItemInfo {

	private final Object value;

	/**
	 * propName is dropped here, unlike in the platform, which keeps it.
	 */
	public FilterItemInfo(String propName, Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
