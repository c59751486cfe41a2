/*
 * Recomputes the current, cumulative and year-cumulative unit cost of each row as the matching
 * amount over the matching quantity, at pricePrecision with HALF_UP. Each unit cost is reset to
 * zero first, so a zero or null amount or quantity leaves it at zero. Negative results become zero
 * unless showNegUnit is true.
 */
package kd.macc.aca.report.calc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.utils.BigDecimalUtil;

public class CalcResultRptTotalUnitAmtFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	/**
	 * The default 4 is always replaced by the constructor argument.
	 */
	private int pricePrecision = 4;
	// 【单位成本】或【单位用量】存在小于0的数据，是否显示负值
	private boolean showNegUnit = false;

	public CalcResultRptTotalUnitAmtFunction(int pricePrecision, boolean showNegUnit) {
		this.pricePrecision = pricePrecision;
		this.showNegUnit = showNegUnit;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		calcUnitCost(row, "currcomunitcost", "currcomamount", "currcomqty");
		calcUnitCost(row, "totalcomunitcost", "totalcomamount", "totalcomqty");
		calcUnitCost(row, "yeartotalcomunitcost", "yeartotalcomamount", "yeartotalcomqty");
		return row;
	}

	/**
	 * 计算单位成本
	 * 
	 * @param compRow
	 */
	private void calcUnitCost(RowX compRow, String unitCostField, String finAmtField, String finQtyField) {
		int unitCostIndex = sourceRowMeta.getFieldIndex(unitCostField, false);
		if (unitCostIndex >= 0) {
			compRow.set(unitCostIndex, BigDecimal.ZERO);
		}
		int finamtIndex = sourceRowMeta.getFieldIndex(finAmtField, false);
		int finqtyIndex = sourceRowMeta.getFieldIndex(finQtyField, false);
		if (unitCostIndex < 0 || finamtIndex < 0 || finqtyIndex < 0) {
			return;
		}
		BigDecimal comFinQty = BigDecimalUtil.getOrZero(compRow.getBigDecimal(finqtyIndex));
		BigDecimal comFinAmt = BigDecimalUtil.getOrZero(compRow.getBigDecimal(finamtIndex));
		// A zero amount also skips the division here, not only a zero quantity. Example: amount
		// -12 and quantity 4 give -3, which is kept only when showNegUnit is set.
		if (comFinAmt.compareTo(BigDecimal.ZERO) == 0 || comFinQty.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		compRow.set(unitCostIndex, setUnitCost(comFinAmt.divide(comFinQty, pricePrecision, RoundingMode.HALF_UP)));
	}

	private BigDecimal setUnitCost(BigDecimal unitcost) {
		if (unitcost == null) {
			return BigDecimal.ZERO;
		}
		if (unitcost.compareTo(BigDecimal.ZERO) < 0) {
			if (this.showNegUnit) {
				return unitcost;
			} else {
				return BigDecimal.ZERO;
			}
		} else {
			return unitcost;
		}
	}

}
