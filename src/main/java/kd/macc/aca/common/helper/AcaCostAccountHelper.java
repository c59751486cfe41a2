package kd.macc.aca.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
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
		if (ids.size() == 1) {
			return ids.get(0);
		}
		for (Long id : ids) {
			DynamicObject costAccount = DynamicObject.load("cal_bd_costaccount", id);
			if (costAccount != null && costAccount.getBoolean("ismainaccount")) {
				return id;
			}
		}
		return 0L;
	}

	public static Long getCostAccountsByOrgId(Long orgId, String appNum) {
		return getCostAccountByAccoutOrg(orgId, appNum);
	}
}
