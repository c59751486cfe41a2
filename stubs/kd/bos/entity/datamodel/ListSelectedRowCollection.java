// Stand-in for the platform's rows picked in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

	private static final long serialVersionUID = 1L;

	public Object[] getPrimaryKeyValues() {
		return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
	}
}
