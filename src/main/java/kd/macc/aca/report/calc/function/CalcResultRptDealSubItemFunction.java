/*
 * A row map that puts sub-item values over a row's element and amount fields in place, field by
 * field, for the fields listed in CalcResultRptConstants.SUBITEM_FIELDS.
 */
package kd.macc.aca.report.calc.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.report.calc.model.CalcResultRptConstants;

/**
 * Viewing cost sub-items: a row that carries a sub-item (an selement that is neither null nor 0)
 * shows its "s" fields (e.g. selement, spdcurramount) in place of its own element and amount fields.
 */
public class CalcResultRptDealSubItemFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		int keyIndex = sourceRowMeta.getFieldIndex("selement", false);
		Object key = keyIndex < 0 ? null : row.get(keyIndex);
		// A row whose selement is null or numerically zero, or whose meta has no selement field,
		// is returned untouched.
		if (key == null || key instanceof Number id && id.longValue() == 0L) {
			return row;
		}
		for (String field : CalcResultRptConstants.SUBITEM_FIELDS) {
			int index = sourceRowMeta.getFieldIndex(field, false);
			int subIndex = sourceRowMeta.getFieldIndex("s" + field, false);
			// A field without an "s" counterpart, or whose sub-item value is null, keeps its own
			// value. A row can therefore mix replaced and original fields.
			if (index < 0 || subIndex < 0 || row.get(subIndex) == null) {
				continue;
			}
			row.set(index, row.get(subIndex));
		}
		return row;
	}
}
