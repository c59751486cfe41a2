// Stand-in for the platform's report list-data plug-in base: the host calls query for the rows.
package kd.bos.entity.report;

import java.util.List;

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

	/** The report's columns; a plug-in may add its own (called by the host after query). */
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		return columns;
	}

	public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
