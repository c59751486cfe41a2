// Stand-in for the platform's report column: a field key, its type and display settings.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

	private String fieldType;

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	/**
	 * These display setters keep nothing here, unlike the platform's, which store their values on
	 * the column.
	 */
	public void setHyperlink(boolean hyperlink) {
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
