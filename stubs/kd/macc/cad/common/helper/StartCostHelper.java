// Stand-in for the sibling module's start-cost helper: enabled cost accounts (sca_startstdcost) and the
// period type of an org's cost account (cal_sysctrlentity -> calpolicy).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StartCostHelper {

	/** "id in" the cost accounts started and enabled for the org in the app. */
	public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appNum) {
		return new QFilter("id", "in", CostAccountHelper.getOrgStdCostAccount(orgId, appNum));
	}

	/** "id in" the cost accounts enabled for any of the orgs in the app. */
	public static QFilter getUseEnabledCostAccountIdsFilter(List<Long> orgIds, String appNum) {
		List<Long> ids = new ArrayList<>();
		orgIds.forEach(orgId -> ids.addAll(CostAccountHelper.getOrgStdCostAccount(orgId, appNum)));
		return new QFilter("id", "in", ids);
	}

	/** "id in" the cost accounts started and initialised in the app (of any org), or null when there are none. */
	public static QFilter getIsinitCostAccountFilter(String appNum) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount",
				new QFilter[] { new QFilter("appnum", "=", appNum), new QFilter("entryentity.isinit", "=", Boolean.TRUE) })) {
			ids.add(row.getLong("costaccount"));
		}
		return ids.isEmpty() ? null : new QFilter("id", "in", ids);
	}

	/** Whether the cost account is started (initialised) in the app. */
	public static boolean isInit(Long costAccountId, String appNum) {
		return QueryServiceHelper.exists("sca_startstdcost", new QFilter[] { new QFilter("appnum", "=", appNum),
				new QFilter("entryentity.costaccount", "=", costAccountId), new QFilter("entryentity.isinit", "=", Boolean.TRUE) });
	}

	/** The cost accounts enabled for the org in the app (the given one only, when set). */
	public static QFilter getEnableQfilterByOrg(Long orgId, Long costAccountId, String appId) {
		QFilter filter = getEnabledCostAccountIdsFilter(orgId, appId);
		return costAccountId == null ? filter : filter.and("id", "=", costAccountId);
	}

	/** The period type of the org's cost account; any period type when none is set up. */
	public static QFilter getPeriodTypeFilter(String appId, Long orgId, Long costAccountId) {
		DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.calpolicy.periodtype periodtype",
				new QFilter[] { new QFilter("org", "=", orgId), new QFilter("entry.costaccount", "=", costAccountId) });
		return row == null ? new QFilter("periodtype", ">", 0L) : new QFilter("periodtype", "=", row.getLong("periodtype"));
	}
}
