// Stand-in for the platform's basedata field control: keeps its picker listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

	private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		f7Listeners.add(listener);
	}

	public void setMustInput(boolean mustInput) {
	}

	public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
		return f7Listeners;
	}
}
