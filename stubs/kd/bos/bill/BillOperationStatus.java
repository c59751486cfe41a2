// Stand-in for the platform's status a bill is opened in.
package kd.bos.bill;

public enum BillOperationStatus {
	ADDNEW("addnew"), EDIT("edit"), VIEW("view");

	private final String value;

	BillOperationStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
