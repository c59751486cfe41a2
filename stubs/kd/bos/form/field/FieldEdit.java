// Stand-in for the platform's field control: click listeners and the must-input mark.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class FieldEdit extends Control {

	private final List<ClickListener> clickListeners = new ArrayList<>();

	public void addClickListener(ClickListener listener) {
		clickListeners.add(listener);
	}

	public List<ClickListener> getClickListeners() {
		return clickListeners;
	}

	/**
	 * Does nothing here, whereas the platform marks the field as required.
	 */
	public void setMustInput(boolean mustInput) {
	}
}
