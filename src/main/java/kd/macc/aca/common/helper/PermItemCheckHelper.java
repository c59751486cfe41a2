/*
 * Checks a permission item for the current user through the permission service, on one org or on
 * every org of a set.
 */
package kd.macc.aca.common.helper;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限项校验
 */
public class PermItemCheckHelper {

	/** Whether the current user holds the permission item of the form on the org. */
	public static boolean isPerm(String formId, String permItem, Long orgId) {
		// No app id is passed, so the four-argument check runs with a null appId.
		return isPerm(formId, permItem, null, orgId);
	}

	/** Whether the current user holds the permission item of the form on every one of the orgs. */
	public static boolean isPerm(String formId, String permItem, Set<Long> orgIds) {
		// allMatch returns true for an empty org set, and each org costs one service call.
		return orgIds.stream().allMatch(orgId -> isPerm(formId, permItem, orgId));
	}

	public static boolean isPerm(String formId, String permItem, String appId, Long orgId) {
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
				formId, permItem);
		// Permission on all orgs settles the check without looking at the org list.
		return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId);
	}
}
