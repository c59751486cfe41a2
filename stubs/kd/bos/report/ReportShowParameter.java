// Stand-in for the platform's parameters of a report form.
package kd.bos.report;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {

	private ReportQueryParam queryParam;

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		getCustomParams().putAll(customParams);
	}
}
