/*
 * Prepares rows from several periods for totalling. Opening fields (pdstart*, startadj*) are
 * zeroed unless the row's period equals firstPeriodId, and closing fields (pdend*, endadj*) are
 * zeroed unless it equals latestPeriodId. Summing the rows afterwards then takes opening values
 * only from the first period and closing values only from the last. Each field is cleared only
 * when it exists in the layout.
 */
package kd.macc.aca.report.calc.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CalcResultRptTotalByPeriodFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private Long firstPeriodId;
	private Long latestPeriodId;

	public CalcResultRptTotalByPeriodFunction(Long firstPeriodId, Long latestPeriodId) {
		this.firstPeriodId = firstPeriodId;
		this.latestPeriodId = latestPeriodId;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		// 只保留起始期间的信息，非起始期间的期初、期初调整直接置为0
		keepStartPeriodQtyAndAmt(row, firstPeriodId);
		// 只保留最后期间的信息，非最后期间的期末、期末调整直接置为0
		keepEndPeriodQtyAndAmt(row, latestPeriodId);
		return row;
	}

	private void keepStartPeriodQtyAndAmt(RowX row, Long firstPeriodId) {
		Long period = row.getLong(sourceRowMeta.getFieldIndex("period"));
		int pdstartqtyIndex = sourceRowMeta.getFieldIndex("pdstartqty", false);
		int pdstartamountIndex = sourceRowMeta.getFieldIndex("pdstartamount", false);
		int startadjqtyIndex = sourceRowMeta.getFieldIndex("startadjqty", false);
		int startadjamtIndex = sourceRowMeta.getFieldIndex("startadjamt", false);
		// equals is called on the constructor value, so firstPeriodId must not be null. A row
		// whose period is null counts as not being the first period.
		if (!firstPeriodId.equals(period)) {
			if (pdstartqtyIndex >= 0) {
				row.set(sourceRowMeta.getFieldIndex("pdstartqty"), BigDecimal.ZERO);
			}
			if (pdstartamountIndex >= 0) {
				row.set(sourceRowMeta.getFieldIndex("pdstartamount"), BigDecimal.ZERO);
			}
			if (startadjqtyIndex >= 0) {
				row.set(sourceRowMeta.getFieldIndex("startadjqty"), BigDecimal.ZERO);
			}
			if (startadjamtIndex >= 0) {
				row.set(sourceRowMeta.getFieldIndex("startadjamt"), BigDecimal.ZERO);
			}
		}

	}

	private void keepEndPeriodQtyAndAmt(RowX row, Long endPeriodId) {
		Long period = row.getLong(sourceRowMeta.getFieldIndex("period"));
		int pdendqtyIndex = sourceRowMeta.getFieldIndex("pdendqty", false);
		int pdendamountIndex = sourceRowMeta.getFieldIndex("pdendamount", false);
		int endadjqtyIndex = sourceRowMeta.getFieldIndex("endadjqty", false);
		int endadjamtIndex = sourceRowMeta.getFieldIndex("endadjamt", false);
		// When the range is a single period and both ids match that row, it keeps both its opening
		// and closing values.
		if (!endPeriodId.equals(period)) {
			if (pdendqtyIndex >= 0) {
				row.set(sourceRowMeta.getFieldIndex("pdendqty"), BigDecimal.ZERO);
			}
			if (pdendamountIndex >= 0) {
				row.set(sourceRowMeta.getFieldIndex("pdendamount"), BigDecimal.ZERO);
			}
			if (endadjqtyIndex >= 0) {
				row.set(sourceRowMeta.getFieldIndex("endadjqty"), BigDecimal.ZERO);
			}
			if (endadjamtIndex >= 0) {
				row.set(sourceRowMeta.getFieldIndex("endadjamt"), BigDecimal.ZERO);
			}
		}
	}

}
