/*
 * Serializable parameter holder for a process cost calculation query: org, account, currency, a
 * start and end period, filter id lists, precisions and flags, each with a plain getter and
 * setter. Unlike CalcResultParam, it holds the period range as two single ids rather than a list.
 */
package kd.macc.aca.report.calc.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *	核算参数
 *
 */
public class ProcessCostCalParam implements  Serializable  {
    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long accountId;
    private Long currency;
    /**
     * Both period bounds are null until set, and nothing here checks that the start comes before
     * the end.
     */
    private Long startPeriod;
    private Long endPeriod;

    private List<Long> costCenterIds;
    private List<Long> costObjectIds;
    private List<Long> productIds;//产品ID集合

    private Long materialGrpStd;
    private List<Long> matGroupIds;
    
    private List<Long> materials;
    
    /**
     * Defaults to 2 decimals for amounts and 4 for unit prices, the same defaults CalcResultParam
     * uses.
     */
    private int amtPrecision = 2;//金额小数点精度
    private int pricePrecision = 4;//单价精度

    //需要清除的字段
    private Set<String> needClearFields = new HashSet<>();
    /**
     * Null until setAllKeyCols is called, whereas needClearFields starts as an empty set.
     */
    private List<String> allKeyCols = null;
    
    
    private boolean isShowDetail = false;
    
    //是否从核算过程查询
    private boolean accountingProcess = false;

	public int getAmtPrecision() {
		return amtPrecision;
	}

	public void setAmtPrecision(int amtPrecision) {
		this.amtPrecision = amtPrecision;
	}

	public int getPricePrecision() {
		return pricePrecision;
	}

	public void setPricePrecision(int pricePrecision) {
		this.pricePrecision = pricePrecision;
	}

	public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
    }

    public Long getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(Long endPeriod) {
        this.endPeriod = endPeriod;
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

    public List<Long> getProductIds() {
        return productIds;
    }

    public void setProductIds(List<Long> productIds) {
        this.productIds = productIds;
    }

	public Long getMaterialGrpStd() {
		return materialGrpStd;
	}

	public void setMaterialGrpStd(Long materialGrpStd) {
		this.materialGrpStd = materialGrpStd;
	}

	public List<Long> getMatGroupIds() {
		return matGroupIds;
	}

	public void setMatGroupIds(List<Long> matGroupIds) {
		this.matGroupIds = matGroupIds;
	}

	public List<Long> getMaterials() {
		return materials;
	}

	public void setMaterials(List<Long> materials) {
		this.materials = materials;
	}

	/**
	 * Returns the stored set itself, so anything a caller adds stays on this object.
	 */
	public Set<String> getNeedClearFields() {
		return needClearFields;
	}

	public List<String> getAllKeyCols() {
		return allKeyCols;
	}

	public void setAllKeyCols(List<String> allKeyCols) {
		this.allKeyCols = allKeyCols;
	}

	public void setNeedClearFields(Set<String> needClearFields) {
		this.needClearFields = needClearFields;
	}

	public boolean isShowDetail() {
		return isShowDetail;
	}

	public void setShowDetail(boolean showDetail) {
		isShowDetail = showDetail;
	}

    public boolean isAccountingProcess() {
        return accountingProcess;
    }

    public void setAccountingProcess(boolean accountingProcess) {
        this.accountingProcess = accountingProcess;
    }
}
