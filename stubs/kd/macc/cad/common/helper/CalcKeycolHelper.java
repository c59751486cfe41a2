// Stand-in for the sibling module's key-column helper: the key columns a cost account reduces its costs by
// (cal_bd_costaccount "reductkeycols").
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class CalcKeycolHelper {

	public static Set<String> getCostaccountReductKeyCols(Long orgId, Long costAccountId, String appNum) {
		Set<String> cols = new LinkedHashSet<>();
		DynamicObject costAccount = DynamicObject.load("cal_bd_costaccount", costAccountId);
		if (costAccount != null && costAccount.get("reductkeycols") instanceof List<?> list) {
			list.forEach(col -> cols.add(col.toString()));
		}
		return cols;
	}
}
