// Stand-in for the platform's event before a field's picker opens.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final transient IDataEntityProperty property;
	private final transient FormShowParameter formShowParameter;
	private boolean cancel;
	private final List<QFilter> qfilters = new ArrayList<>();

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter) {
		super(source);
		this.property = property;
		this.formShowParameter = formShowParameter;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	/** The field picked for: its key (for the common filter grid, the field path). */
	public String getFieldName() {
		return property.getName();
	}

	/** Further filters of the picker (the common filter grid's). */
	public List<QFilter> getQfilters() {
		return qfilters;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
