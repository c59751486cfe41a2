// Stand-in for the sibling module's cost-account helper: cost accounts started for an org (sca_startstdcost).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostAccountHelper {

	/** The enabled cost accounts started for the org in the app. */
	public static List<Long> getOrgStdCostAccount(Long orgId, String appNum) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount",
				new QFilter[] { new QFilter("org", "=", orgId), new QFilter("appnum", "=", appNum),
						new QFilter("entryentity.isenabled", "=", Boolean.TRUE) })) {
			ids.add(row.getLong("costaccount"));
		}
		return ids;
	}
}
