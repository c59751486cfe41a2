/*
 * Describes one dynamic column of the cost sum report. CostSumCalDataFunction looks up these
 * descriptions in its paramMap by column key. It uses getShowQty to decide whether a detail row's
 * quantity is added beside its amount.
 */
package kd.macc.aca.report.costsum;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 成本计算单（横表）动态列：一个子要素/子物料一列
 */
public class CostSunAddColParam implements Serializable {

    /**
     * Serializable because CostSumCalDataFunction, which declares a serialVersionUID, holds these
     * objects in its paramMap.
     */
    private static final long serialVersionUID = 1L;

    private final String colKey;
    private final String colName;
    /** 是否显示数量列（材料、人工类子要素） */
    private final Boolean showQty;
    /**
     * sumAmount and subMatUnit are the only fields with setters, so they can be filled in after
     * the column is built. All other fields are final.
     */
    private BigDecimal sumAmount;
    private Long subMatUnit;
    private final String subEleNum;
    private final String subEleType;
    private final String subMatNum;

    public CostSunAddColParam(String colKey, String colName, Boolean showQty, BigDecimal sumAmount, Long subMatUnit,
            String subEleNum, String subEleType, String subMatNum) {
        this.colKey = colKey;
        this.colName = colName;
        this.showQty = showQty;
        this.sumAmount = sumAmount;
        this.subMatUnit = subMatUnit;
        this.subEleNum = subEleNum;
        this.subEleType = subEleType;
        this.subMatNum = subMatNum;
    }

    public String getColKey() {
        return colKey;
    }

    public String getColName() {
        return colName;
    }

    /**
     * This returns the boxed Boolean. CostSumCalDataFunction tests it directly in an if statement,
     * where it is unboxed.
     */
    public Boolean getShowQty() {
        return showQty;
    }

    public BigDecimal getSumAmount() {
        return sumAmount;
    }

    public void setSumAmount(BigDecimal sumAmount) {
        this.sumAmount = sumAmount;
    }

    public Long getSubMatUnit() {
        return subMatUnit;
    }

    public void setSubMatUnit(Long subMatUnit) {
        this.subMatUnit = subMatUnit;
    }

    public String getSubEleNum() {
        return subEleNum;
    }

    public String getSubEleType() {
        return subEleType;
    }

    public String getSubMatNum() {
        return subMatNum;
    }
}
