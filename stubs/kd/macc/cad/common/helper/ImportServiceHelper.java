// Stand-in for the sibling module's import helper: production orgs of an accounting org that the user may use.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ImportServiceHelper {

	public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
		List<Long> permitted = PermissionServiceHelper
				.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId, null).getHasPermOrgs();
		List<Long> orgs = new ArrayList<>();
		for (JSONObject org : DataStore.get().rows("bos_org")) {
			if (accOrgId.equals(org.getLong("accountorg")) && permitted.contains(org.getLong("id"))) {
				orgs.add(org.getLong("id"));
			}
		}
		return orgs;
	}
}
