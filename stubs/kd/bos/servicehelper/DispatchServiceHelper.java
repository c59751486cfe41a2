// Stand-in for the platform's service dispatcher: the master-data standard service over the material group data.
package kd.bos.servicehelper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;

public class DispatchServiceHelper {

	/**
	 * IMasterDataStandardService: getGroupStandardByOrgs(entity, orgIds, ...) gives the ids of the
	 * group standards (bd_materialgroupstandard) whose use orgs (useorg) take in one of the orgs; getGroupByOrgs(entity, orgIds, standardId, ...) the
	 * filter of that standard's groups.
	 */
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... params) {
		// cloudId and appId are ignored and only this one service is answered, while the platform
		// dispatches by all three names to any registered service.
		if (!"IMasterDataStandardService".equals(serviceName)) {
			throw new IllegalArgumentException("no service " + serviceName);
		}
		switch (methodName) {
		case "getGroupStandardByOrgs":
			Set<Long> ids = new LinkedHashSet<>();
			for (JSONObject row : DataStore.get().rows("bd_materialgroupstandard")) {
				JSONArray useOrgs = row.getJSONArray("useorg");
				if (useOrgs != null && ((Collection<?>) params[1]).stream().anyMatch(org -> useOrgs.toJavaList(Long.class).contains(((Number) org).longValue()))) {
					ids.add(row.getLong("id"));
				}
			}
			return ids;
		case "getGroupByOrgs":
			return new QFilter("standard", "=", params[2]);
		default:
			throw new IllegalArgumentException("no method " + methodName);
		}
	}
}
