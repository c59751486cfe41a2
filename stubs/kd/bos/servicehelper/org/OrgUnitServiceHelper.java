// Stand-in for the platform's org service: org functions from the bos_org rows ("orgfunctions": ["10", ...]).
package kd.bos.servicehelper.org;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.store.DataStore;

public class OrgUnitServiceHelper {

	public static List<Long> filterOrgDuty(List<Long> orgIds, String orgFunction) {
		return orgIds.stream().filter(id -> checkOrgFunction(id, orgFunction)).collect(java.util.stream.Collectors.toList());
	}

	public static boolean checkOrgFunction(Long orgId, String orgFunction) {
		JSONObject org = DataStore.get().find("bos_org", orgId);
		return org != null && org.get("orgfunctions") instanceof List<?> functions && functions.contains(orgFunction);
	}
}
