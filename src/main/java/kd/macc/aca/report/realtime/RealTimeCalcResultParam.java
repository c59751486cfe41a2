package kd.macc.aca.report.realtime;

import java.io.Serializable;
import java.util.List;

/**
 * 实时核算结果查询参数
 */
public class RealTimeCalcResultParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long orgId;
	private Long costAccountId;
	private Long currencyId;
	private List<Long> periodIds;
	/** 工单编号 */
	private List<String> proBillNumbers;
	/** 工单业务状态：C 只取该状态，A 取其余 */
	private String bizStatus;
	private List<Long> costCenterIds;
	private List<Long> costObjectIds;
	private List<Long> materialIds;
	private boolean showMatDetail;
	private boolean mergeSame;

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

	public List<Long> getPeriodIds() {
		return periodIds;
	}

	public void setPeriodIds(List<Long> periodIds) {
		this.periodIds = periodIds;
	}

	public List<String> getProBillNumbers() {
		return proBillNumbers;
	}

	public void setProBillNumbers(List<String> proBillNumbers) {
		this.proBillNumbers = proBillNumbers;
	}

	public String getBizStatus() {
		return bizStatus;
	}

	public void setBizStatus(String bizStatus) {
		this.bizStatus = bizStatus;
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

	public boolean isShowMatDetail() {
		return showMatDetail;
	}

	public void setShowMatDetail(boolean showMatDetail) {
		this.showMatDetail = showMatDetail;
	}

	public void setMergeSame(boolean mergeSame) {
		this.mergeSame = mergeSame;
	}
}
