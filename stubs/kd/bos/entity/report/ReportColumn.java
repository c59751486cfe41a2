// Stand-in for the platform's report column: a field key.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

	private String fieldKey;

	public void setFreeze(boolean freeze) {
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}
}
