// Stand-in for the report framework's context of one report query.
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algox.JobSession;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;

/**
 * The shown key columns come from the filter field "showkeycols", the shown quantity columns from
 * "showqtycols" (comma separated; all of the kind when empty). By default the data are grouped by
 * the shown key columns; a null group plan leaves them as they are.
 */
public class ReportDataCtx {

	private static final Log LOG = LogFactory.getLog(ReportDataCtx.class);

	private final ReportConf reportConf;
	private final ReportQueryParam queryParam;
	private final JobSession currentJob;
	private Set<String> showKeyCols;
	private final Set<String> showQtyCols;
	private List<QFilter> fixedFs;
	private List<?> groupPlans = new ArrayList<>(List.of("showkeycols"));
	private List<?> sumPlans;

	ReportDataCtx(ReportConf reportConf, ReportQueryParam queryParam, JobSession currentJob) {
		this.reportConf = reportConf;
		this.queryParam = queryParam;
		this.currentJob = currentJob;
		this.showKeyCols = chosen("showkeycols", "key");
		this.showQtyCols = chosen("showqtycols", "qty");
	}

	private Set<String> chosen(String filterKey, String colType) {
		String value = queryParam.getFilter().getString(filterKey);
		Set<String> cols = new LinkedHashSet<>();
		for (BigTableColConf col : reportConf.getBigTableColConf()) {
			boolean picked = value == null || value.isBlank() || (',' + value + ',').contains(',' + col.getCol() + ',');
			if (colType.equals(col.getColType()) && picked) {
				cols.add(col.getCol());
			}
		}
		return cols;
	}

	public Object getParam(String name) {
		return queryParam.getCustomParam().get(name);
	}

	public ReportConf getReportConf() {
		return reportConf;
	}

	public JobSession getCurrentJob() {
		return currentJob;
	}

	public Set<String> getShowKeyCols() {
		return showKeyCols;
	}

	public void setShowKeyCols(Set<String> showKeyCols) {
		this.showKeyCols = showKeyCols;
	}

	public Set<String> getShowQtyCols() {
		return showQtyCols;
	}

	public List<QFilter> getFixedFs() {
		return fixedFs;
	}

	public void setFixedFs(List<QFilter> fixedFs) {
		this.fixedFs = fixedFs;
	}

	public void setShowBlockEntity(boolean showBlockEntity) {
	}

	public List<?> getGroupPlans() {
		return groupPlans;
	}

	public void setGroupPlans(List<?> groupPlans) {
		this.groupPlans = groupPlans;
	}

	/** Each plan is the collection of key columns a subtotal row keeps. */
	public List<?> getSumPlans() {
		return sumPlans;
	}

	public void setSumPlans(List<?> sumPlans) {
		this.sumPlans = sumPlans;
	}

	public void logInfo(String message) {
		LOG.info(message);
	}
}
