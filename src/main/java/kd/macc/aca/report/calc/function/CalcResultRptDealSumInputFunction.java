/*
 * Sets each listed field to zero in every row, skipping names that are absent from the row layout.
 * The row shape is unchanged, and the caller's list alone decides which fields are cleared.
 */
package kd.macc.aca.report.calc.function;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CalcResultRptDealSumInputFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private List<String> yearPeriodFields;

	public CalcResultRptDealSumInputFunction(List<String> yearPeriodFields) {
		this.yearPeriodFields = yearPeriodFields;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		for (String field : yearPeriodFields) {
			int index = sourceRowMeta.getFieldIndex(field, false);
			if (index < 0) {
				continue;
			}
			row.set(index, BigDecimal.ZERO);
		}
		return row;
	}

}
