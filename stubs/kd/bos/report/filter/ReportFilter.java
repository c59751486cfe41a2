// Stand-in for the platform's report filter panel: search runs the report query.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.control.Control;
import kd.bos.host.FormView;

public class ReportFilter extends Control {

	public void search() {
		((FormView) getView()).search();
	}

	/** The user's saved filter schemes: none are saved here. */
	@SuppressWarnings("unused")
	private List<FilterScheme> getSchemeList() {
		return new ArrayList<>();
	}
}
