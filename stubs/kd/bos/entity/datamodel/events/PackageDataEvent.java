// Stand-in for the platform's event when a grid cell is packed for display: the row and the columns not linked.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final transient DynamicObject rowData;
	private final List<String> noLinkKey = new ArrayList<>();

	public PackageDataEvent(Object source, DynamicObject rowData) {
		super(source);
		this.rowData = rowData;
	}

	public DynamicObject getRowData() {
		return rowData;
	}

	public List<String> getNoLinkKey() {
		return noLinkKey;
	}
}
