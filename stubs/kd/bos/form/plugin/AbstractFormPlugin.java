// Stand-in for the platform's form plug-in base: the events the host fires, with empty defaults.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public class AbstractFormPlugin implements ClickListener {

	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public <T> T getControl(String key) {
		return view.getControl(key);
	}

	public void addClickListeners(String... keys) {
		// Each key here must name a field edit, or the cast throws ClassCastException. The
		// platform also takes click listeners on other controls, such as buttons.
		for (String key : keys) {
			((FieldEdit) view.getControl(key)).addClickListener(this);
		}
	}

	@Override
	public void click(EventObject evt) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}
}
