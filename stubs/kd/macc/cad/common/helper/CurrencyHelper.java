// Stand-in for the sibling module's currency helper.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class CurrencyHelper {

	public static Long getCurrency(Long costAccountId) {
		return getCurrency(DynamicObject.load("cal_bd_costaccount", costAccountId));
	}

	public static Long getCurrency(DynamicObject costAccount) {
		return CalcRptHelper.getCurrency(costAccount);
	}
}
