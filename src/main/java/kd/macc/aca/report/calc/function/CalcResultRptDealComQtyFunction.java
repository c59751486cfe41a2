/*
 * A row map that overwrites listed quantity fields in place with their "pro" counterparts, which
 * CalcResultRptDealMergeFunction fills per cost object.
 */
package kd.macc.aca.report.calc.function;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Total rows take the merged cost-object quantities: each listed quantity field gets the value of
 * its "pro" field, e.g. pdstartqty = propdstartqty. Fields the row meta lacks are skipped.
 */
public class CalcResultRptDealComQtyFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private List<String> qtyFields;

	public CalcResultRptDealComQtyFunction(List<String> qtyFields) {
		this.qtyFields = qtyFields;
	}

	@Override
	public RowMeta getResultRowMeta() {
		// Only values change, so the result keeps the source row meta.
		return sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		for (String field : qtyFields) {
			int index = sourceRowMeta.getFieldIndex(field, false);
			int proIndex = sourceRowMeta.getFieldIndex("pro" + field, false);
			if (index < 0 || proIndex < 0) {
				continue;
			}
			// The pro value is copied as it is, including null.
			row.set(index, row.get(proIndex));
		}
		return row;
	}
}
