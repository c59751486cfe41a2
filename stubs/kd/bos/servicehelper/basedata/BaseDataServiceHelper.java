// Stand-in for the platform's basedata service: basedata an org may use (no createorg, or that org).
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		// entityName is ignored here, while the platform builds this filter from the basedata's
		// control strategy.
		return new QFilter("createorg", "in", List.of(0L, orgId));
	}
}
