// Stand-in for the platform's report column: a field key.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

	public void setFreeze(boolean freeze) {
	}
}
