// Stand-in for the sibling module's org helper: lookups over bos_org and the permission rows.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;

public class OrgHelper {

	public static List<Long> getCurrAccountOrg(String entityId) {
		return getCurrAccountOrg(entityId, null);
	}

	/** The accounting orgs (function "10") on which the current user may use the form. */
	public static List<Long> getCurrAccountOrg(String entityId, String appId) {
		List<Long> orgs = new ArrayList<>();
		long userId = RequestContext.get().getCurrUserId();
		for (Long orgId : PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, null).getHasPermOrgs()) {
			if (OrgUnitServiceHelper.checkOrgFunction(orgId, "10")) {
				orgs.add(orgId);
			}
		}
		return orgs;
	}

	/** The accounting orgs on which the current user holds the permission item of the form. */
	public static List<Long> getHasPermAccountOrgIdsByPermItem(String entityId, String appId, String permItem) {
		long userId = RequestContext.get().getCurrUserId();
		return OrgUnitServiceHelper.filterOrgDuty(
				PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItem).getHasPermOrgs(), "10");
	}

	public static Long getCostAccountByOrg(Long orgId, String appId) {
		return AcaCostAccountHelper.getCostAccountByAccoutOrg(orgId, appId);
	}

	public static List<Long> getHasPermAccountOrgIds(String entityId, String appId) {
		return getCurrAccountOrg(entityId, appId);
	}

	/** The org's default cost account (see the module's AcaCostAccountHelper). */
	public static Long getCostAccountByAccoutOrg(Long orgId) {
		return AcaCostAccountHelper.getCostAccountByAccoutOrg(orgId, "aca");
	}

	public static boolean isOrgEnableMultiFactory(Long orgId) {
		JSONObject org = DataStore.get().find("bos_org", orgId);
		return org != null && org.getBooleanValue("enablemultifactory");
	}
}
