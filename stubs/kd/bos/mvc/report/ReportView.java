// Stand-in for the platform's report view class: its custom filter panel.
package kd.bos.mvc.report;

import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;

public abstract class ReportView implements IReportView {

	public abstract ReportFilter getCustomFilterContainer();
}
