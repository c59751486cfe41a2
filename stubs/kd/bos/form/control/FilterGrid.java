// Stand-in for the platform's common filter grid: the columns it offers and the listeners of their pickers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class FilterGrid extends Control {

	private List<Map<String, Object>> filterColumns;
	private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

	public FilterGrid(List<Map<String, Object>> filterColumns) {
		this.filterColumns = filterColumns;
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		f7Listeners.add(listener);
	}

	public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
		return f7Listeners;
	}

	public List<Map<String, Object>> getFilterColumns() {
		return filterColumns;
	}

	public void setFilterColumns(List<Map<String, Object>> filterColumns) {
		this.filterColumns = filterColumns;
	}
}
