// Stand-in for the platform's row picked in a list: the bill, its number and the picked entry row.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

	private final Object primaryKeyValue;
	private final String billNo;
	private final Object entryPrimaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue, String billNo, Object entryPrimaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
		this.billNo = billNo;
		this.entryPrimaryKeyValue = entryPrimaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public String getBillNo() {
		return billNo;
	}

	public Object getEntryPrimaryKeyValue() {
		return entryPrimaryKeyValue;
	}
}
