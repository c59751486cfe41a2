// Stand-in for the platform's report filter panel: search runs the report query.
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.host.FormView;

public class ReportFilter extends Control {

	public void search() {
		((FormView) getView()).search();
	}
}
