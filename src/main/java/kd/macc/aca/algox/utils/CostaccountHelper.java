/*
 * Reads one boolean flag of a cost account by id, with one query per call.
 */
package kd.macc.aca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿工具
 */
public class CostaccountHelper {

	/** Whether the cost account keeps its costs by cost element (sub-items can be viewed). */
	public static boolean getCostElementByCostAccount(Long costAccountId) {
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "costelement",
				new QFilter[] { new QFilter("id", "=", costAccountId) });
		// A missing account gives false, the same as a cleared flag.
		return costAccount != null && costAccount.getBoolean("costelement");
	}
}
