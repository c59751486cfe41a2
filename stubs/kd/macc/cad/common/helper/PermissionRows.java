// Stand-in helper of the sibling module's lookups: the current user's permission rows (perm_userperm: user, org, form).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;

final class PermissionRows {

	private PermissionRows() {
	}

	/** Orgs on which the current user holds a permission row for the form. */
	static List<Long> permittedOrgs(String formId) {
		long userId = RequestContext.get().getCurrUserId();
		List<Long> orgs = new ArrayList<>();
		for (JSONObject row : DataStore.get().rows("perm_userperm")) {
			if (row.getLongValue("user") == userId && (formId == null || formId.equals(row.getString("form")))
					&& !orgs.contains(row.getLong("org"))) {
				orgs.add(row.getLong("org"));
			}
		}
		return orgs;
	}
}
