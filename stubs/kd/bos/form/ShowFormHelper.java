// Stand-in for the platform's helper that builds list forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

	/**
	 * f7Style is ignored here, unlike in the platform.
	 */
	public static ListShowParameter createShowListForm(String entityId, boolean multiSelect, int f7Style) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_listf7");
		parameter.setBillFormId(entityId);
		parameter.setMultiSelect(multiSelect);
		return parameter;
	}
}
