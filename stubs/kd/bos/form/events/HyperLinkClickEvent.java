// Stand-in for the platform's hyperlink click on a grid cell.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class HyperLinkClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final String fieldName;
	private final int rowIndex;
	private final transient DynamicObject rowData;

	public HyperLinkClickEvent(Object source, String fieldName, int rowIndex, DynamicObject rowData) {
		super(source);
		this.fieldName = fieldName;
		this.rowIndex = rowIndex;
		this.rowData = rowData;
	}

	public DynamicObject getRowData() {
		return rowData;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
