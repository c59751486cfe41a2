// Stand-in for the platform's row picked in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

	private final Object primaryKeyValue;
	private final String billNo;

	public ListSelectedRow(Object primaryKeyValue, String billNo) {
		this.primaryKeyValue = primaryKeyValue;
		this.billNo = billNo;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public String getBillNo() {
		return billNo;
	}
}
