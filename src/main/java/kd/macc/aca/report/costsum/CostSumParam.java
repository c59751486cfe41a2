/*
 * Holds the user's choices for the cost summary report as one serializable bean.
 * CostSumRptSourceCf reads it from the report context by this class's name and uses it to build
 * filters, blocks and column captions. Organisation, cost account, currency and periods are always
 * turned into fixed filters. Cost centres, materials, cost objects and profit centres add filters
 * only when set, and subMaterialIds narrows the detail blocks of the calculation result. Nothing
 * here validates values, so the required fields must be filled before the report runs.
 */
package kd.macc.aca.report.costsum;

import java.io.Serializable;
import java.util.List;

public class CostSumParam implements Serializable {

    private Long orgId;
    private Long costAccountId;
    private Long currencyId;
    /**
     * Must be non-null. A single id becomes an equality filter on period and several ids become an
     * in filter, so [p1] gives period = p1 and [p1, p2] gives period in (p1, p2).
     */
    private List<Object> periodIds;
    /**
     * Optional: null or empty adds no cost centre filter, otherwise it becomes an in filter on
     * costcenter.
     */
    private List<Long> costCenterId;
    /**
     * Optional: filters on costobject, with equality for one id and an in filter for several.
     */
    private List<Long> costObjectIds;
    private Long materialGrpStdId;
    private List<Long> mulMaterialGroupId;
    /**
     * Optional: filters on costobject.material, with equality for one id and an in filter for
     * several.
     */
    private List<Long> materialIds;
    /**
     * "A" and "D" each pick their own caption for the totals column group and every other value
     * picks a generic one. It must not be null, because the caption code switches on it.
     */
    private String reportContent;
    /**
     * Only aca_calcresult blocks whose filter value is "detail" use this, as an in filter on
     * entryentity.submaterial; null or empty leaves those blocks unfiltered.
     */
    private List<Long> subMaterialIds;
    private int showCount;
    private String qtyFileName;
    private String amountFileName;
    //是否利润中心成本核算维度
    private boolean isProfitCenterCostAccount = false;
    //利润中心
    private List<Long> profitCenterIds;

    /**
     * Read only when isProfitCenterCostAccount is true. These ids are then matched against
     * profitcenter or costobjectprofitcenter, depending on each row's isotherprofitcenter flag.
     */
    public List<Long> getProfitCenterIds() {
        return profitCenterIds;
    }

    public void setProfitCenterIds(List<Long> profitCenterIds) {
        this.profitCenterIds = profitCenterIds;
    }

    public String getQtyFileName() {
        return qtyFileName;
    }

    public void setQtyFileName(String qtyFileName) {
        this.qtyFileName = qtyFileName;
    }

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

    public List<Object> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Object> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(List<Long> costCenterId) {
        this.costCenterId = costCenterId;
    }

    public List<Long> getCostObjectIds() {
        return costObjectIds;
    }

    public void setCostObjectIds(List<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    public void setMaterialGrpStdId(Long materialGrpStdId) {
        this.materialGrpStdId = materialGrpStdId;
    }

    public Long getMaterialGrpStdId() {
        return materialGrpStdId;
    }

    public List<Long> getMulMaterialGroupId() {
        return mulMaterialGroupId;
    }

    public void setMulMaterialGroupId(List<Long> mulMaterialGroupId) {
        this.mulMaterialGroupId = mulMaterialGroupId;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(List<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public String getReportContent() {
        return reportContent;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    public List<Long> getSubMaterialIds() {
        return subMaterialIds;
    }

    public void setSubMaterialIds(List<Long> subMaterialIds) {
        this.subMaterialIds = subMaterialIds;
    }

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public String getAmountFileName() {
        return amountFileName;
    }

    public void setAmountFileName(String amountFileName) {
        this.amountFileName = amountFileName;
    }

    public boolean isProfitCenterCostAccount() {
        return isProfitCenterCostAccount;
    }

    public void setProfitCenterCostAccount(boolean profitCenterCostAccount) {
        isProfitCenterCostAccount = profitCenterCostAccount;
    }
}
