// Stand-in for the sibling module's profit-center helper: bd_profitcenter rows (org, group).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.store.DataStore;

public class ProfitCenterHelper {

	/** Whether the cost account keeps its costs by profit center (account cost type C). */
	public static boolean isProfitCenterCostAccount(Long costAccountId) {
		JSONObject costAccount = DataStore.get().find("cal_bd_costaccount", costAccountId);
		return costAccount != null && "C".equals(costAccount.getString("accountcosttype"));
	}

	/** The profit centers of the orgs (any org when null) in the groups (any group when null). */
	public static List<Long> getProfitCenterIdsByGroup(Set<Long> orgIds, Set<Long> groupIds) {
		List<Long> ids = new ArrayList<>();
		for (JSONObject row : DataStore.get().rows("bd_profitcenter")) {
			if ((orgIds == null || orgIds.contains(row.getLong("org")))
					&& (groupIds == null || groupIds.contains(row.getLong("group")))) {
				ids.add(row.getLong("id"));
			}
		}
		return ids;
	}
}
