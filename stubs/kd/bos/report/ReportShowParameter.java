// Stand-in for the platform's parameters of a report form.
package kd.bos.report;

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

	/**
	 * The flag is dropped here, while the platform keeps it on the show parameter.
	 */
	public void setHasRight(boolean hasRight) {
	}
}
