/*
 * Holds the options of the manufacturing-fee reconciliation report: separate filter lists for the
 * calculation-result and allocation queries, the period, an optional cost centre and cost-object
 * list, and two display flags, all read by MfgcoCalcAnalRptAlgoxService.getDataSetResult.
 */
package kd.macc.aca.algox.common;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 费用分配与计算对账参数
 */
public class MatCalcParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 计算结果的组织、账簿、期间条件 */
	private List<QFilter> baseFilter;
	/** 费用分配单的组织、账簿、期间条件 */
	private List<QFilter> groupBaseFilter;
	/**
	 * Added to every result row as a constant period id, which is then looked up for its name.
	 */
	private Long periodId;
	/**
	 * Null adds no cost-centre condition to either query.
	 */
	private Long costCenterId;
	/**
	 * Null adds no cost-object condition; otherwise both sides are limited to these ids.
	 */
	private List<Long> costObjectIds;
	/**
	 * True also groups by element and sub-element; false groups by cost centre and cost object
	 * only.
	 */
	private boolean showSubelement;
	/**
	 * True drops rows whose difference is zero.
	 */
	private boolean onlyShowDiff;

	public List<QFilter> getBaseFilter() {
		return baseFilter;
	}

	public void setBaseFilter(List<QFilter> baseFilter) {
		this.baseFilter = baseFilter;
	}

	public List<QFilter> getGroupBaseFilter() {
		return groupBaseFilter;
	}

	public void setGroupBaseFilter(List<QFilter> groupBaseFilter) {
		this.groupBaseFilter = groupBaseFilter;
	}

	/** The account is already in the base filters; nothing here reads it. */
	public void setCostAccountId(Long costAccountId) {
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Long getCostCenterId() {
		return costCenterId;
	}

	public void setCostCenterId(Long costCenterId) {
		this.costCenterId = costCenterId;
	}

	public List<Long> getCostObjectIds() {
		return costObjectIds;
	}

	public void setCostObjectIds(List<Long> costObjectIds) {
		this.costObjectIds = costObjectIds;
	}

	public boolean isShowSubelement() {
		return showSubelement;
	}

	public void setShowSubelement(boolean showSubelement) {
		this.showSubelement = showSubelement;
	}

	public boolean isOnlyShowDiff() {
		return onlyShowDiff;
	}

	public void setOnlyShowDiff(boolean onlyShowDiff) {
		this.onlyShowDiff = onlyShowDiff;
	}
}
