// Stand-in for the platform's event that formats the filter text shown above a report.
package kd.bos.report.events;

import java.util.EventObject;

public class FormatShowFilterEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private String formatedFilterString;

	public FormatShowFilterEvent(Object source, String formatedFilterString) {
		super(source);
		this.formatedFilterString = formatedFilterString;
	}

	public String getFormatedFilterString() {
		return formatedFilterString;
	}

	public void setFormatedFilterString(String formatedFilterString) {
		this.formatedFilterString = formatedFilterString;
	}
}
