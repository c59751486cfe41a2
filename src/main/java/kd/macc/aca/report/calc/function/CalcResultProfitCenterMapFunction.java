/*
 * Rows whose isotherprofitcenter flag is present and false take the cost object's profit center id
 * and number into profitcenter and profitcenternumber. Rows where the flag is true or null pass
 * through unchanged, and the row layout stays as it was.
 */
package kd.macc.aca.report.calc.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CalcResultProfitCenterMapFunction extends MapFunction {

	@Override
	public RowX map(RowX rowX) {
		int isotherprofitcenterIndex=sourceRowMeta.getFieldIndex("isotherprofitcenter");
		int costobjectprofitcenterIndex=sourceRowMeta.getFieldIndex("costobjectprofitcenter");
		int costobjectprofitcenternumIndex=sourceRowMeta.getFieldIndex("costobjectprofitcenternum");
		int profitcenterIndex=sourceRowMeta.getFieldIndex("profitcenter");
		int profitcenternumberIndex=sourceRowMeta.getFieldIndex("profitcenternumber");
		// The null check runs before the negation, so a missing flag is never unboxed and is
		// handled the same as true.
		if(rowX.getBoolean(isotherprofitcenterIndex)!=null &&!rowX.getBoolean(isotherprofitcenterIndex)) {
			rowX.set(profitcenterIndex, rowX.get(costobjectprofitcenterIndex));
			rowX.set(profitcenternumberIndex, rowX.get(costobjectprofitcenternumIndex));
		}
		return rowX;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

}
