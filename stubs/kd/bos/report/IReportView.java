// Stand-in for the platform's report view.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {

	ReportQueryParam getQueryParam();
}
