// Stand-in for the platform's report list-data plug-in base: the host calls query for the rows.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

	private ReportQueryParam queryParam;

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	/** Set by the host before it calls query. */
	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}

	public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
