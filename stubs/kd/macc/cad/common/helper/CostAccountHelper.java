// Stand-in for the sibling module's cost-account helper: cost accounts started for an org (sca_startstdcost).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;

public class CostAccountHelper {

	/** The account cost type of each cost account. */
	public static java.util.Map<Long, String> getCostAccountTypeMap(java.util.Set<Long> costAccountIds) {
		java.util.Map<Long, String> types = new java.util.HashMap<>();
		for (Long id : costAccountIds) {
			DynamicObject costAccount = DynamicObject.load("cal_bd_costaccount", id);
			types.put(id, costAccount == null ? null : costAccount.getString("accountcosttype"));
		}
		return types;
	}

	/** The org's default cost account in the app (see the module's AcaCostAccountHelper). */
	public static Long getCostAccountByAccoutOrg(Long orgId, String appNum) {
		return AcaCostAccountHelper.getCostAccountByAccoutOrg(orgId, appNum);
	}

	public static List<Long> getOrgUseStdCostAccount(Long orgId, String appNum) {
		return getOrgStdCostAccount(orgId, appNum);
	}

	/** The org's main cost account among those started in the app (see the module's AcaCostAccountHelper). */
	public static Long getMainCostAccount(Long orgId, String appNum) {
		return AcaCostAccountHelper.getMainCostAccount(orgId, appNum);
	}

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
