// Stand-in for the platform's common filter grid: the columns it offers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterGrid extends Control {

	private List<Map<String, Object>> filterColumns = new ArrayList<>();

	public List<Map<String, Object>> getFilterColumns() {
		return filterColumns;
	}

	public void setFilterColumns(List<Map<String, Object>> filterColumns) {
		this.filterColumns = filterColumns;
	}
}
