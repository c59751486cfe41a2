// Stand-in for the platform's report column (or column group).
package kd.bos.entity.report;

public abstract class AbstractReportColumn {

	private boolean hide;

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}
}
