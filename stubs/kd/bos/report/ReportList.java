// Stand-in for the platform's report grid: hyperlink listeners and the rows of the last query.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {

	private final List<HyperLinkClickListener> listeners = new ArrayList<>();
	private final ReportModel reportModel = new ReportModel();

	public void addHyperClickListener(HyperLinkClickListener listener) {
		listeners.add(listener);
	}

	public List<HyperLinkClickListener> getHyperClickListeners() {
		return listeners;
	}

	public ReportModel getReportModel() {
		return reportModel;
	}

	/** The grid's data: the rows and the parameter of the last query. */
	public static class ReportModel {

		private DynamicObjectCollection rows = new DynamicObjectCollection();
		private ReportQueryParam queryParam;

		public void setData(DynamicObjectCollection rows, ReportQueryParam queryParam) {
			this.rows = rows;
			this.queryParam = queryParam;
		}

		public DynamicObject getRowData(int rowIndex) {
			return rows.get(rowIndex);
		}

		public ReportQueryParam getReportQueryParam() {
			return queryParam;
		}
	}
}
