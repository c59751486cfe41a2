// Stand-in for the platform's permission service: perm_userperm rows (user, org, form, optional permitem);
// org 0 stands for all orgs.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.store.DataStore;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

	/** The orgs on which the user holds any permission. */
	public static HasPermOrgResult getUserHasPermOrgs(long userId) {
		return getAllPermOrgs(userId, null, null, null);
	}

	public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityId, String permItem) {
		List<Long> orgs = new ArrayList<>();
		// appId is ignored here, so rows of every app count, unlike the platform, which looks for
		// the permission within that app.
		for (JSONObject row : DataStore.get().rows("perm_userperm")) {
			String item = row.getString("permitem");
			if (row.getLongValue("user") == userId && (entityId == null || entityId.equals(row.getString("form")))
					&& (item == null || permItem == null || item.equals(permItem)) && !orgs.contains(row.getLong("org"))) {
				orgs.add(row.getLong("org"));
			}
		}
		return new HasPermOrgResult(orgs.contains(0L), orgs);
	}
}
