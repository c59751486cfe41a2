/*
 * Holds the options of the product period-cost comparison: the base filters, the two period ids
 * whose lines are split into cur and cmp columns, the material group standard and chosen groups,
 * and flags that decide the grouping keys and sub-item reading for
 * ProPeriodCostCmpAnalRptAlgoxService.
 */
package kd.macc.aca.algox.common;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 产品期间成本对比参数
 */
public class ProPeriodCmpParam {

	/** 计算结果的组织、账簿、利润中心、成本中心、产品条件 */
	private List<QFilter> queryFilter;
	private Long curPeriod;
	private Long cmpPeriod;
	/**
	 * Must be set: the report reads its id to find the material groups.
	 */
	private DynamicObject materialGrpStd;
	private DynamicObjectCollection mulMaterialGroup;
	/**
	 * True reads detail lines and keys by element and sub-element; false reads only finalResult
	 * lines.
	 */
	private boolean isElementDetail;
	private boolean isMaterialDetail;
	/**
	 * True groups by material group in place of product.
	 */
	private boolean onlyMaterialType;
	/**
	 * Passed to SubItemHelper both for the extra fields and for reading the lines.
	 */
	private boolean viewSubitem;

	public List<QFilter> getQueryFilter() {
		return queryFilter;
	}

	public void setQueryFilter(List<QFilter> queryFilter) {
		this.queryFilter = queryFilter;
	}

	public Long getCurPeriod() {
		return curPeriod;
	}

	public void setCurPeriod(Long curPeriod) {
		this.curPeriod = curPeriod;
	}

	public Long getCmpPeriod() {
		return cmpPeriod;
	}

	public void setCmpPeriod(Long cmpPeriod) {
		this.cmpPeriod = cmpPeriod;
	}

	public DynamicObject getMaterialGrpStd() {
		return materialGrpStd;
	}

	public void setMaterialGrpStd(DynamicObject materialGrpStd) {
		this.materialGrpStd = materialGrpStd;
	}

	public DynamicObjectCollection getMulMaterialGroup() {
		return mulMaterialGroup;
	}

	public void setMulMaterialGroup(DynamicObjectCollection mulMaterialGroup) {
		this.mulMaterialGroup = mulMaterialGroup;
	}

	public boolean isElementDetail() {
		return isElementDetail;
	}

	public void setIsElementDetail(boolean isElementDetail) {
		this.isElementDetail = isElementDetail;
	}

	public boolean isMaterialDetail() {
		return isMaterialDetail;
	}

	public void setIsMaterialDetail(boolean isMaterialDetail) {
		this.isMaterialDetail = isMaterialDetail;
	}

	public boolean isOnlyMaterialType() {
		return onlyMaterialType;
	}

	public void setOnlyMaterialType(boolean onlyMaterialType) {
		this.onlyMaterialType = onlyMaterialType;
	}

	public boolean isViewSubitem() {
		return viewSubitem;
	}

	public void setViewSubitem(boolean viewSubitem) {
		this.viewSubitem = viewSubitem;
	}
}
