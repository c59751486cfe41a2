// Stand-in for the platform's report column: a field key, its type and display settings.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

	private String fieldType;
	private boolean hyperlink;

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public boolean isHyperlink() {
		return hyperlink;
	}

	public void setHyperlink(boolean hyperlink) {
		this.hyperlink = hyperlink;
	}

	public void setWidth(kd.bos.dataentity.entity.LocaleString width) {
	}

	public void setEntityId(String entityId) {
	}

	public void setFreeze(boolean freeze) {
	}

	public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
	}

	public void setZeroShow(boolean zeroShow) {
	}

	public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
	}

	public void setCurrencyField(String currencyField) {
	}

	public void setMeasureUnitField(String measureUnitField) {
	}
}
