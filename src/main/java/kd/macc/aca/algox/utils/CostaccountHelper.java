package kd.macc.aca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本账簿工具
 */
public class CostaccountHelper {

	/** Whether the cost account keeps its costs by cost element (sub-items can be viewed). */
	public static boolean getCostElementByCostAccount(Long costAccountId) {
		DynamicObject costAccount = DynamicObject.load("cal_bd_costaccount", costAccountId);
		return costAccount != null && costAccount.getBoolean("costelement");
	}
}
