// Stand-in for the sibling module's process-cost helper: the mode of a cost account (processcostmode) and
// whether a cost object has a process structure (enableprocesscost).
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.enums.ProcessCostModeEnum;

public class ProcessCostHelper {

	public static ProcessCostModeEnum getProcessCostType(Long costAccountId) {
		DynamicObject costAccount = DynamicObject.load("cal_bd_costaccount", costAccountId);
		String mode = costAccount == null ? null : costAccount.getString("processcostmode");
		return mode == null ? ProcessCostModeEnum.none : ProcessCostModeEnum.valueOf(mode);
	}

	public static boolean costObjectEnableProcessCost(Long costObjectId) {
		DynamicObject costObject = DynamicObject.load("cad_costobject", costObjectId);
		return costObject != null && costObject.getBoolean("enableprocesscost");
	}
}
