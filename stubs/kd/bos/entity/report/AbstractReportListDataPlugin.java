// Stand-in for the platform's report list-data plug-in base: the host calls query for the rows.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

	public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
