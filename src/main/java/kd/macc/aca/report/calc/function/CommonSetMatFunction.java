/*
 * A row map that copies values in place from source columns into material columns.
 * toSourceFieldMap names the source column for each listed column.
 */
package kd.macc.aca.report.calc.function;

import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Fills material columns from the joined material fields, e.g. materialnumber from mat_number.
 * Columns or source fields the row meta lacks are skipped.
 */
public class CommonSetMatFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private List<String> fields;
	private Map<String, String> toSourceFieldMap;

	public CommonSetMatFunction(List<String> fields, Map<String, String> toSourceFieldMap) {
		this.fields = fields;
		this.toSourceFieldMap = toSourceFieldMap;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		for (String field : fields) {
			int index = sourceRowMeta.getFieldIndex(field, false);
			// The source name comes from the map for each listed field, and both indexes are
			// looked up again on every row.
			int sourceIndex = sourceRowMeta.getFieldIndex(toSourceFieldMap.get(field), false);
			if (index < 0 || sourceIndex < 0) {
				continue;
			}
			// The value is copied as it is, so a null source clears the column.
			row.set(index, row.get(sourceIndex));
		}
		return row;
	}
}
