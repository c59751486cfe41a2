/*
 * Serializable holder for the cost calculation result report's query settings: org, cost account,
 * currency, selected period and id lists, display flags and precisions. Each getter returns the
 * stored reference, so a caller that changes a returned list or set changes the parameter itself.
 * CalcResultRptHandleSumRow reads the currency, detail flag, key columns, period ids, price
 * precision and negative unit flag from it. isContainDetailFilter is the only method that derives
 * a value. periodYearMap has no setter and is filled through its getter.
 */
package kd.macc.aca.report.calc.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.common.utils.CadEmptyUtils;

public class CalcResultParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long orgId;

    private Long costAccountId;

    private Long currencyId;

    /**
     * The sum-row handler sorts a copy of this list to get the first and last period for total
     * rows; an empty list skips that step.
     */
    private List<Long> periodIds;//选择范围的期间ID集合

    /**
     * Held as a set, so duplicate period ids collapse into one.
     */
    private Set<Long> queryPeriodIds;//选择范围及跨年查询的期间ID集合

    private List<Long> manuOrgIds;//生产组织ID集合

    private List<Long> profitCenterIds;//利润中心ID集合

    private List<Long> costCenterIds;//参与的成本中心ID集合

    private List<Long> costObjectIds;

    private List<Long> materialIds;

    private Set<Long> subMaterialIds;//子物料ID集合

    private Set<Long> subelementIds;//子要素ID集合

    /**
     * When true, the sum-row handler sums only rows of datatype '1' and adds the number columns to
     * the sort order; defaults to false.
     */
    private boolean isShowDetail = false;

    private boolean viewSubitem;//成本计算单:按子项查看

    private boolean mergeSame;//成本计算单:子项合并相同项

    private String closestatus;

    private Set<Long> mainCostObjectIds;

    private Set<String> needClearFields = new HashSet<>();

    /**
     * Stays null until set. The sum-row handler passes it to ReportRptHelper to find the columns
     * above or below a given key.
     */
    private List<String> allKeyCols = null;

    /**
     * 代报表视图列（隐藏的字段不包含进来）
     */
    private Set<String> detailCols = new HashSet<>();

    /**
     * Defaults to 4; passed, together with showNegUnit, to the unit amount recalculation on
     * summary rows.
     */
    private int pricePrecision = 4;

    private int amtPrecision = 2;

    /**
     * With no setter, this map is filled by changing the one getPeriodYearMap returns; 10 is only
     * an initial capacity.
     */
    private Map<Long,Set<Long>> periodYearMap = new HashMap<>(10);

    private boolean viewtotal;//显示全年合计

    private boolean isDimContainCostobject = false;//维度是否包含成本对象

    private boolean showNegUnit = true;//显示负数计算单位成本

    private boolean isProfitCenterCostAccount = false;//是否查询利润中心成本核算对象

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Returns null until setPeriodIds is called, since the field has no initial value.
     */
    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(List<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getCostObjectIds() {
        return costObjectIds;
    }

    public void setCostObjectIds(List<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(List<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public boolean isViewSubitem() {
        return viewSubitem;
    }

    public void setViewSubitem(boolean viewSubitem) {
        this.viewSubitem = viewSubitem;
    }

    public boolean isMergeSame() {
        return mergeSame;
    }

    public void setMergeSame(boolean mergeSame) {
        this.mergeSame = mergeSame;
    }

    public String getClosestatus() {
        return closestatus;
    }

    public void setClosestatus(String closestatus) {
        this.closestatus = closestatus;
    }

    public Set<Long> getMainCostObjectIds() {
        return mainCostObjectIds;
    }

    public void setMainCostObjectIds(Set<Long> mainCostObjectIds) {
        this.mainCostObjectIds = mainCostObjectIds;
    }

    /**
     * Starts as an empty set, so it is null only if a caller sets it to null.
     */
    public Set<String> getNeedClearFields() {
        return needClearFields;
    }

    public void setNeedClearFields(Set<String> needClearFields) {
        this.needClearFields = needClearFields;
    }

    public boolean isShowDetail() {
        return isShowDetail;
    }

    public void setShowDetail(boolean isShowDetail) {
        this.isShowDetail = isShowDetail;
    }

    public List<String> getAllKeyCols() {
        return allKeyCols;
    }

    public void setAllKeyCols(List<String> allKeyCols) {
        this.allKeyCols = allKeyCols;
    }

    public Set<String> getDetailCols() {
        return detailCols;
    }

    public void setDetailCols(Set<String> detailCols) {
        this.detailCols = detailCols;
    }

    public int getPricePrecision() {
        return pricePrecision;
    }

    public void setPricePrecision(int pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public Set<Long> getSubMaterialIds() {
        return subMaterialIds;
    }

    public void setSubMaterialIds(Set<Long> subMaterialIds) {
        this.subMaterialIds = subMaterialIds;
    }

    public Set<Long> getSubelementIds() {
        return subelementIds;
    }

    public void setSubelementIds(Set<Long> subelementIds) {
        this.subelementIds = subelementIds;
    }

    /**
     * 过滤信息中是否有选择子物料、子要素
     */
    public boolean isContainDetailFilter() {
        // True when either id set is non-empty according to CadEmptyUtils; for example, no
        // sub-materials and one sub-element gives true.
        return !CadEmptyUtils.isEmpty(subMaterialIds) || !CadEmptyUtils.isEmpty(subelementIds);
    }

    public Map<Long, Set<Long>> getPeriodYearMap() {
        return periodYearMap;
    }

    public boolean isViewtotal() {
        return viewtotal;
    }

    public void setViewtotal(boolean viewtotal) {
        this.viewtotal = viewtotal;
    }

    public Set<Long> getQueryPeriodIds() {
        return queryPeriodIds;
    }

    public void setQueryPeriodIds(Set<Long> queryPeriodIds) {
        this.queryPeriodIds = queryPeriodIds;
    }

    public boolean isDimContainCostobject() {
        return isDimContainCostobject;
    }

    public void setDimContainCostobject(boolean isDimContainCostobject) {
        this.isDimContainCostobject = isDimContainCostobject;
    }

    public boolean isShowNegUnit() {
        return showNegUnit;
    }

    public void setShowNegUnit(boolean showNegUnit) {
        this.showNegUnit = showNegUnit;
    }

    public List<Long> getProfitCenterIds() {
        return profitCenterIds;
    }

    public void setProfitCenterIds(List<Long> profitCenterIds) {
        this.profitCenterIds = profitCenterIds;
    }

    public boolean isProfitCenterCostAccount() {
        return isProfitCenterCostAccount;
    }

    public void setProfitCenterCostAccount(boolean profitCenterCostAccount) {
        isProfitCenterCostAccount = profitCenterCostAccount;
    }
}
