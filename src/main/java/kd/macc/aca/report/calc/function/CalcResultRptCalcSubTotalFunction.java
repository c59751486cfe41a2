/*
 * Reduces one group of rows into its detail rows plus one summary row, which is marked by datatype
 * "1". reduce first separates the summary row from the details, then adds the details' shown
 * amount fields into it, then derives unit costs, unit usages and unit prices in that order. Unit
 * cost and unit usage divide by the summary quantity, so the summing has to finish before them.
 * Details whose shown fields are all zero are dropped, and the summary row is collected last.
 */
package kd.macc.aca.report.calc.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.report.calc.model.CalcResultRptConstants;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CalcResultRptCalcSubTotalFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	private int pricePrecision;
	/**
	 * Fields shown in the report. Entries outside the quantity constants are summed into the
	 * summary row, and every entry is checked when deciding whether a detail row counts as zero.
	 */
	private Set<String> showQtyFields;
	// 母件物料或子项物料不为空的物料子项id集
	private Set<Long> matSubelementIds = null;
	// 【单位成本】或【单位用量】存在小于0的数据，是否显示负值
	private boolean showNegUnit = true;

	public CalcResultRptCalcSubTotalFunction(int pricePrecision, Set<String> showQtyFields, boolean showNegUnit) {
		this.pricePrecision = pricePrecision;
		this.showQtyFields = showQtyFields;
		this.showNegUnit = showNegUnit;
	}

	/**
	 * matSubelementIds is read only by calcUnitPrice. With the other constructor it stays null, so
	 * only a non-empty submaterial lets a row get a price.
	 */
	public CalcResultRptCalcSubTotalFunction(int pricePrecision, Set<String> showQtyFields, boolean showNegUnit,
			Set<Long> matSubelementIds) {
		this.pricePrecision = pricePrecision;
		this.showQtyFields = showQtyFields;
		this.showNegUnit = showNegUnit;
		this.matSubelementIds = matSubelementIds;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> listRows = Lists.newArrayList();
		RowX compRow = null;
		for (RowX row : iterable) {
			// A row with datatype "1" is the summary. If a group holds several, the last one read
			// wins.
			if ("1".equals(row.getString(sourceRowMeta.getFieldIndex("datatype")))) {
				compRow = row;
			} else {
				listRows.add(row);
			}
		}
		// With no summary row, one is copied from the first detail and its quantity fields are set
		// to zero. The group must therefore contain at least one row, or get(0) throws.
		if (compRow == null) {
			compRow = listRows.get(0).copy();
			for (String col : CalcResultRptConstants.QTY_FIELDS) {
				int index = sourceRowMeta.getFieldIndex(col, false);
				if (index < 0) {
					continue;
				}
				compRow.set(index, BigDecimal.ZERO);
			}

		}

		// Only shown fields outside the quantity constants are accumulated. Each one ends up as
		// the summary's existing value plus every detail's value, with nulls read as zero.
		Set<String> amtQtys = new HashSet<String>(showQtyFields);
		amtQtys.removeAll(CalcResultRptConstants.QTY_FIELDS);

		for (RowX row : listRows) {
			for (String col : amtQtys) {
				int index = sourceRowMeta.getFieldIndex(col, false);
				if (index < 0) {
					continue;
				}
				BigDecimal amt = BigDecimalUtil.getOrZero(compRow.getBigDecimal(index));
				compRow.set(index, amt.add(BigDecimalUtil.getOrZero(row.getBigDecimal(index))));
			}
		}

		// Unit costs run after the summing because they divide the summary amount by the summary
		// quantity.
		calcUnitCost(listRows, compRow, "currcomunitcost", "currcomamount", "currcomqty");
		calcUnitCost(listRows, compRow, "totalcomunitcost", "totalcomamount", "totalcomqty");
		calcUnitCost(listRows, compRow, "yeartotalcomunitcost", "yeartotalcomamount", "yeartotalcomqty");

		// 计算单位用量
		calcUnitUse(listRows, compRow, "currcomuse", "currcomqty");
		calcUnitUse(listRows, compRow, "sumcomuse", "totalcomqty");
		calcUnitUse(listRows, compRow, "yearsumcomuse", "yeartotalcomqty");

		// 计算单价
		calcUnitPrice(listRows, "pdstartprice", "pdstartqty", "pdstartamount");
		calcUnitPrice(listRows, "startadjprice", "startadjqty", "startadjamt");
		calcUnitPrice(listRows, "pdcurrprice", "pdcurrqty", "pdcurramount");
		calcUnitPrice(listRows, "currcomprice", "currcomqty", "currcomamount");
		calcUnitPrice(listRows, "pdendprice", "pdendqty", "pdendamount");
		calcUnitPrice(listRows, "endadjprice", "endadjqty", "endadjamt");
		calcUnitPrice(listRows, "yearpdsumprice", "yearpdsumqty", "yearpdsumamount");
		calcUnitPrice(listRows, "yeartotalcomprice", "yeartotalcomqty", "yeartotalcomamount");

		// Zero details are skipped, but the summary row is collected even when all its values are
		// zero.
		for (RowX row : listRows) {
			if (isZeroRow(row)) {
				continue;
			}
			collector.collect(row);
		}

		collector.collect(compRow);
	}

	/**
	 * Returns true when every shown field is null or numerically zero. An empty showQtyFields
	 * therefore makes every row count as zero.
	 */
	private boolean isZeroRow(RowX row) {
		for (String field : showQtyFields) {
			BigDecimal val = row.getBigDecimal(sourceRowMeta.getFieldIndex(field));
			if (val != null && val.compareTo(BigDecimal.ZERO) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets a detail's price to amount / quantity at pricePrecision with HALF_UP. This happens only
	 * when both values are non-zero and either the row's subelement (or element, if there is no
	 * subelement column) is in matSubelementIds or its submaterial is not empty; other rows keep
	 * their price. Example: amount 10, quantity 3, precision 4 gives 3.3333. The summary row is
	 * never priced here.
	 */
	private void calcUnitPrice(List<RowX> rows, String unitCostField, String finQtyField, String finAmtField) {
		int unitCostIndex = sourceRowMeta.getFieldIndex(unitCostField, false);
		int finAmtIndex = sourceRowMeta.getFieldIndex(finAmtField, false);
		int finQtyIndex = sourceRowMeta.getFieldIndex(finQtyField, false);
		if (unitCostIndex < 0 || finAmtIndex < 0 || finQtyIndex < 0) {
			return;
		}
		int matIndex = this.getResultRowMeta().getFieldIndex("submaterial", false);
		int elementIndex = sourceRowMeta.getFieldIndex("element", false);
		int subelementIndex = sourceRowMeta.getFieldIndex("subelement", false);
		// If none of the three identifying columns exists, no row could qualify, so the method
		// returns early.
		if (matIndex < 0 && elementIndex < 0 && subelementIndex < 0) {
			return;
		}

		for (RowX row : rows) {
			// 单价=金额/数量
			BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal(finQtyIndex));
			BigDecimal amt = BigDecimalUtil.getOrZero(row.getBigDecimal(finAmtIndex));
			if (qty.compareTo(BigDecimal.ZERO) == 0 || amt.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			boolean isSet = false;
			// 0L is the lookup key when neither the subelement nor the element column exists.
			Long elementId = 0L;
			if (subelementIndex >= 0) {
				elementId = row.getLong(subelementIndex);
			} else if (elementIndex >= 0) {
				elementId = row.getLong(elementIndex);
			}
			if (matSubelementIds != null && matSubelementIds.contains(elementId)) {
				isSet = true;
			}

			if (!isSet) {
				if (matIndex >= 0) {
					Long matId = row.getLong(matIndex);
					if (!CadEmptyUtils.isEmpty(matId)) {
						isSet = true;
					}
				}
			}

			if (!isSet) {
				continue;
			}

			row.set(unitCostIndex, amt.divide(qty, pricePrecision, RoundingMode.HALF_UP));
		}
	}

	/**
	 * 计算单位成本
	 * 
	 * @param rows
	 * @param compRow
	 */
	private void calcUnitCost(List<RowX> rows, RowX compRow, String unitCostField, String finAmtField,
			String finQtyField) {
		// Builds the summary unit cost from the summary amount and quantity, then each detail's
		// cost from its own amount over the summary quantity. It groups details by subelement (or
		// element) and moves rounding leftovers first onto the largest group total, then onto the
		// largest row inside each group. This makes the detail costs add up to the summary cost.
		int unitCostIndex = sourceRowMeta.getFieldIndex(unitCostField, false);
		if (unitCostIndex < 0) {
			return;
		}
		int finamtIndex = sourceRowMeta.getFieldIndex(finAmtField, false);
		int finqtyIndex = sourceRowMeta.getFieldIndex(finQtyField, false);
		if (finamtIndex < 0 || finqtyIndex < 0) {
			return;
		}
		BigDecimal comFinQty = BigDecimalUtil.getOrZero(compRow.getBigDecimal(finqtyIndex));
		BigDecimal comFinAmt = BigDecimalUtil.getOrZero(compRow.getBigDecimal(finamtIndex));
		// A zero summary quantity would make the division fail, so every unit cost in the group is
		// set to zero instead.
		if (comFinQty.compareTo(BigDecimal.ZERO) == 0) {
			compRow.set(unitCostIndex, BigDecimal.ZERO);
			for (RowX row : rows) {
				row.set(unitCostIndex, BigDecimal.ZERO);
			}
			return;
		}
		// Detail unit costs divide the row amount by the summary quantity, not the row quantity,
		// so they add up to the summary unit cost.
		BigDecimal comFinCost = comFinAmt.divide(comFinQty, pricePrecision, RoundingMode.HALF_UP);
		compRow.set(unitCostIndex, comFinCost);
		int elementIndex = sourceRowMeta.getFieldIndex("element", false);
		int subelementIndex = sourceRowMeta.getFieldIndex("subelement", false);
		// Each map value pairs a one-slot array holding the group's unit cost with the list of
		// that group's rows.
		Map<Long, Tuple2<BigDecimal[], List<RowX>>> elementRowsMap = new HashMap<Long, Tuple2<BigDecimal[], List<RowX>>>();

		for (RowX row : rows) {
			Long subelementId = 0L;
			if (subelementIndex >= 0) {
				subelementId = row.getLong(subelementIndex);
			} else if (elementIndex >= 0) {
				subelementId = row.getLong(elementIndex);
			}

			List<RowX> rlist = elementRowsMap
					.computeIfAbsent(subelementId, t -> new Tuple2<BigDecimal[], List<RowX>>(new BigDecimal[1],
							new ArrayList<RowX>()))
					.t2;
			rlist.add(row);
		}

		// 核算要素
		for (Tuple2<BigDecimal[], List<RowX>> tuple2 : elementRowsMap.values()) {
			BigDecimal totalFinAmt = BigDecimal.ZERO;
			for (RowX row : tuple2.t2) {
				BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(finamtIndex));
				totalFinAmt = totalFinAmt.add(finAmt);
				row.set(unitCostIndex, finAmt.divide(comFinQty, pricePrecision, RoundingMode.HALF_UP));
			}
			// The group cost is rounded from the summed amounts, so it can differ from the sum of
			// its already rounded row costs.
			tuple2.t1[0] = totalFinAmt.divide(comFinQty, pricePrecision, RoundingMode.HALF_UP);
		}
		/**
		 * 调整差异
		 */
		// 先调整要素成本和核算要素对应的单位成本
		BigDecimal diff = comFinCost;
		Tuple2<BigDecimal[], List<RowX>> maxRows = null;
		for (Tuple2<BigDecimal[], List<RowX>> tuple2 : elementRowsMap.values()) {
			diff = diff.subtract(tuple2.t1[0]);
			if (maxRows == null || maxRows.t1[0].compareTo(tuple2.t1[0]) < 0) {
				maxRows = tuple2;
			}
		}
		if (maxRows != null) {
			maxRows.t1[0] = maxRows.t1[0].add(diff);
		}
		// 再调整物料的单位成本
		for (Tuple2<BigDecimal[], List<RowX>> tuple2 : elementRowsMap.values()) {
			// Continuing the example: the 1.66 group holds rows 2.5/3 = 0.83 and 0.83, so its diff
			// is 0. Any non-zero remainder goes onto the row with the highest cost, the first such
			// row on ties.
			diff = tuple2.t1[0];
			RowX maxRow = null;
			for (RowX row : tuple2.t2) {
				BigDecimal unitCost = row.getBigDecimal(unitCostIndex);
				diff = diff.subtract(unitCost);
				if (maxRow == null || maxRow.getBigDecimal(unitCostIndex).compareTo(unitCost) < 0) {
					maxRow = row;
				}
			}
			if (maxRow != null) {
				maxRow.set(unitCostIndex, maxRow.getBigDecimal(unitCostIndex).add(diff));
			}
		}
		// The sign rule runs only after balancing, so the balancing works on the raw signed
		// values.
		compRow.set(unitCostIndex, setUnitCost(compRow.getBigDecimal(unitCostIndex)));
		for (RowX row : rows) {
			row.set(unitCostIndex, setUnitCost(row.getBigDecimal(unitCostIndex)));
		}

		return;
	}

	/**
	 * Null becomes zero. Negative values are kept only when showNegUnit is true; otherwise they
	 * become zero.
	 */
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

	/**
	 * 计算单位用量
	 * 
	 * @param rows
	 * @param compRow
	 */
	private void calcUnitUse(List<RowX> rows, RowX compRow, String unitUseField, String finQtyField) {
		// Sets each detail's usage to its quantity divided by the summary quantity, at 10 decimals
		// with HALF_UP. The summary row's own usage stays zero. Every usage is reset first, so a
		// missing quantity column or a zero summary quantity leaves zeros. Example: detail 2,
		// summary 8 gives 0.2500000000.
		int compuseIndex = sourceRowMeta.getFieldIndex(unitUseField, false);
		if (compuseIndex < 0) {
			return;
		}
		for (RowX row : rows) {
			row.set(compuseIndex, BigDecimal.ZERO);
		}
		compRow.set(compuseIndex, BigDecimal.ZERO);
		int finqtyIndex = sourceRowMeta.getFieldIndex(finQtyField, false);
		if (finqtyIndex < 0) {
			return;
		}
		BigDecimal comFinQty = BigDecimalUtil.getOrZero(compRow.getBigDecimal(finqtyIndex));
		if (comFinQty.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		for (RowX row : rows) {
			BigDecimal finQty = BigDecimalUtil.getOrZero(row.getBigDecimal(finqtyIndex));
			row.set(compuseIndex, finQty.divide(comFinQty, 10, RoundingMode.HALF_UP));
		}
		return;
	}

}
