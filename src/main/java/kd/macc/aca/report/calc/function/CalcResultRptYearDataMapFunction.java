/*
 * Folds opening adjustments into current-period values: pdcurrqty gains startadjqty and
 * pdcurramount gains startadjamt, with nulls read as zero. Example: quantity 5 plus an adjustment
 * of 2 gives 7. The adjustment fields keep their own values, and the row layout is unchanged.
 */
package kd.macc.aca.report.calc.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.utils.BigDecimalUtil;

public class CalcResultRptYearDataMapFunction extends MapFunction {

	@Override
	public RowX map(RowX rowX) {
		
		BigDecimal pdcurrqty = BigDecimalUtil.getOrZero(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("pdcurrqty")));
		BigDecimal pdcurramount = BigDecimalUtil.getOrZero(
				rowX.getBigDecimal(sourceRowMeta.getFieldIndex("pdcurramount")));
		BigDecimal startadjqty = BigDecimalUtil.getOrZero(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("startadjqty")));
		BigDecimal startadjamt = BigDecimalUtil.getOrZero(
				rowX.getBigDecimal(sourceRowMeta.getFieldIndex("startadjamt")));
		
		rowX.set(sourceRowMeta.getFieldIndex("pdcurrqty"), pdcurrqty.add(startadjqty));
		rowX.set(sourceRowMeta.getFieldIndex("pdcurramount"), pdcurramount.add(startadjamt));
		
		return rowX;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

}
