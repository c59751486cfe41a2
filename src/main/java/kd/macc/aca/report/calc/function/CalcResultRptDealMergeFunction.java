/*
 * Buckets a cost object's rows by the type field into final-result and detail rows. For each
 * quantity field, it takes one common quantity and writes it into the matching pro field of every
 * row, then decides which rows to collect. The rows are changed in place, and the result has the
 * source meta.
 */
package kd.macc.aca.report.calc.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.utils.BigDecimalUtil;

/**
 * Reduces the rows of one cost object in one period. The cost object's common quantities (those of
 * its finalResult row, else the largest of its rows) go into the "pro" fields of every row, so that
 * totals can take them once per cost object. The finalResult row itself is passed on only when the
 * cost object has no detail rows and no detail filter is set: with a detail filter it was read only
 * for its quantities.
 */
public class CalcResultRptDealMergeFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	private List<String> qtyFields;
	private boolean containDetailFilter;

	public CalcResultRptDealMergeFunction(List<String> qtyFields, boolean containDetailFilter) {
		this.qtyFields = qtyFields;
		this.containDetailFilter = containDetailFilter;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		int typeIndex = sourceRowMeta.getFieldIndex("type", false);
		List<RowX> detailRows = new ArrayList<>();
		List<RowX> finalRows = new ArrayList<>();
		for (RowX row : iterable) {
			// Without a type field, every row counts as a detail row.
			if (typeIndex >= 0 && "finalResult".equals(row.getString(typeIndex))) {
				finalRows.add(row);
			} else {
				detailRows.add(row);
			}
		}
		// This holds every row of the group, so the pro values reach both the kept rows and the
		// dropped ones.
		List<RowX> all = new ArrayList<>(finalRows);
		all.addAll(detailRows);
		for (String field : qtyFields) {
			int index = sourceRowMeta.getFieldIndex(field, false);
			int proIndex = sourceRowMeta.getFieldIndex("pro" + field, false);
			if (index < 0 || proIndex < 0) {
				continue;
			}
			BigDecimal qty = null;
			if (!finalRows.isEmpty()) {
				// The first final row's quantity wins even when it is zero; null reads as zero.
				qty = BigDecimalUtil.getOrZero(finalRows.get(0).getBigDecimal(index));
			} else {
				// With no final row, the largest detail quantity is used. For example, detail
				// quantities 5, 8 and null give 8, with null read as 0.
				for (RowX row : detailRows) {
					BigDecimal value = BigDecimalUtil.getOrZero(row.getBigDecimal(index));
					qty = qty == null || value.compareTo(qty) > 0 ? value : qty;
				}
			}
			for (RowX row : all) {
				// The same quantity goes on every row, so totals can read one value per cost
				// object.
				row.set(proIndex, qty);
			}
		}
		// Detail rows replace the final row, so a cost object never contributes both kinds of row.
		if (!detailRows.isEmpty()) {
			detailRows.forEach(collector::collect);
		} else if (!containDetailFilter) {
			finalRows.forEach(collector::collect);
		}
	}
}
