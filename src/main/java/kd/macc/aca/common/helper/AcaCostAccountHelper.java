/*
 * Picks an org's default cost account for an app from the standard accounts returned by
 * CostAccountHelper. A single account is taken directly. Otherwise the account flagged as main
 * among them is used.
 */
package kd.macc.aca.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;

/**
 * 成本账簿帮助类
 */
public class AcaCostAccountHelper {

	/**
	 * The org's default cost account in the app: the only enabled one, else the main account among
	 * them; 0 when there is none.
	 */
	public static Long getCostAccountByAccoutOrg(Long orgId, String appNum) {
		List<Long> ids = CostAccountHelper.getOrgStdCostAccount(orgId, appNum);
		// Exactly one account settles the question. With none or several, the main-account query
		// decides.
		if (ids.size() == 1) {
			return ids.get(0);
		}
		Long mainId = getMainCostAccount(orgId, appNum);
		// Callers get 0 rather than null when no main account is found.
		return mainId == null ? 0L : mainId;
	}

	public static Long getCostAccountsByOrgId(Long orgId, String appNum) {
		return getCostAccountByAccoutOrg(orgId, appNum);
	}

	/** The org's main cost account among those enabled in the app, or null. */
	public static Long getMainCostAccount(Long orgId, String appNum) {
		// The account list is fetched again here, so this method also works on its own. The main
		// flag narrows that list to at most the row queryOne returns.
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id",
				new QFilter[] { new QFilter("id", "in", CostAccountHelper.getOrgStdCostAccount(orgId, appNum)),
						new QFilter("ismainaccount", "=", Boolean.TRUE) });
		return costAccount == null ? null : costAccount.getLong("id");
	}
}
