// Stand-in for the platform's service dispatcher: the master-data standard service over the material group data.
package kd.bos.servicehelper;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;

public class DispatchServiceHelper {

	/**
	 * IMasterDataStandardService: getGroupStandardByOrgs(entity, orgIds, ...) gives the ids of the
	 * group standards (bd_materialgroupstandard); getGroupByOrgs(entity, orgIds, standardId, ...) the
	 * filter of that standard's groups.
	 */
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... params) {
		if (!"IMasterDataStandardService".equals(serviceName)) {
			throw new IllegalArgumentException("no service " + serviceName);
		}
		switch (methodName) {
		case "getGroupStandardByOrgs":
			Set<Long> ids = new LinkedHashSet<>();
			for (JSONObject row : DataStore.get().rows("bd_materialgroupstandard")) {
				ids.add(row.getLong("id"));
			}
			return ids;
		case "getGroupByOrgs":
			return new QFilter("standard", "=", params[2]);
		default:
			throw new IllegalArgumentException("no method " + methodName);
		}
	}
}
