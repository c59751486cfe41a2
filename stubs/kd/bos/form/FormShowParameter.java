// Stand-in for the platform's parameters of a form to open.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

	private String formId;
	private String appId;
	private final Map<String, Object> customParams = new HashMap<>();
	private final OpenStyle openStyle = new OpenStyle();

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	/**
	 * The call back is ignored here, unlike in the platform, which keeps it for when the opened
	 * form closes.
	 */
	public void setCloseCallBack(CloseCallBack closeCallBack) {
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public void setCustomParams(Map<String, Object> params) {
		customParams.putAll(params);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}
}
