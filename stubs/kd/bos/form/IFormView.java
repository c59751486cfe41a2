// Stand-in for the platform's form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

	IDataModel getModel();

	FormShowParameter getFormShowParameter();

	<T> T getControl(String key);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void updateView(String key);

	void updateView();

	void showForm(FormShowParameter parameter);

	IPageCache getPageCache();

	String getEntityId();
}
