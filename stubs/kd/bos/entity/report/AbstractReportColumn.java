// Stand-in for the platform's report column (or column group).
package kd.bos.entity.report;

public abstract class AbstractReportColumn {

	private String fieldKey;
	private boolean hide;
	private kd.bos.dataentity.entity.LocaleString caption;

	public kd.bos.dataentity.entity.LocaleString getCaption() {
		return caption;
	}

	public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
		this.caption = caption;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}
}
