// Stand-in for the platform's report form plug-in base: the query events the host fires.
package kd.bos.report.plugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

	@Override
	public IReportView getView() {
		return (IReportView) super.getView();
	}

	public ReportQueryParam getQueryParam() {
		return getView().getQueryParam();
	}

	public void packageData(PackageDataEvent evt) {
	}

	public void formatDisplayFilterField(FormatShowFilterEvent evt) {
	}

	public boolean verifyQuery(ReportQueryParam queryParam) {
		return true;
	}

	public void beforeQuery(ReportQueryParam queryParam) {
	}

	public void afterQuery(ReportQueryParam queryParam) {
	}

	public void afterCreateColumn(CreateColumnEvent e) {
	}

	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
	}
}
