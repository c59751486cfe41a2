// Stand-in for the sibling module's app helper: the app the form is opened in.
package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;

public class AppIdHelper {

	public static String getCurAppNumAndDefaultSca(IFormView view) {
		String appId = getCurAppNum(view);
		return appId == null || appId.isEmpty() ? "sca" : appId;
	}

	public static String getCurAppNum(IFormView view) {
		return view.getFormShowParameter().getAppId();
	}
}
