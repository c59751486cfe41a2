// Stand-in for the platform's parameters of a basedata or bill form to open.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {

	public void setPkId(Object pkId) {
		setCustomParam("pkId", pkId);
	}

	public void setBillStatusValue(String status) {
		setCustomParam("billStatus", status);
	}
}
