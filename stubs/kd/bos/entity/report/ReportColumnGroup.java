// Stand-in for the platform's group of report columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {

	private final List<AbstractReportColumn> children = new ArrayList<>();

	public List<AbstractReportColumn> getChildren() {
		return children;
	}
}
