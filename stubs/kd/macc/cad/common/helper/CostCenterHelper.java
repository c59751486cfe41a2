// Stand-in for the sibling module's cost-center helper: the enabled cost centers of an accounting org.
package kd.macc.cad.common.helper;

import java.util.Collection;

import kd.bos.orm.query.QFilter;

public class CostCenterHelper {

	public static QFilter getCostCenterFilter(Long orgId, Collection<?> costCenterIds, String appId, String entityId) {
		QFilter filter = new QFilter("accountorg", "=", orgId).and("enable", "=", Boolean.TRUE);
		if (costCenterIds != null) {
			filter.and("id", "in", costCenterIds);
		}
		return filter;
	}
}
