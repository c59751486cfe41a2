// Stand-in for the sibling module's permission-item check: hands on to the module's PermItemCheckHelper.
package kd.macc.cad.common.helper;

public class PermItemCheckHelper {

	public static boolean isPerm(String formId, String permItem, String appId, Long orgId) {
		return kd.macc.aca.common.helper.PermItemCheckHelper.isPerm(formId, permItem, appId, orgId);
	}
}
