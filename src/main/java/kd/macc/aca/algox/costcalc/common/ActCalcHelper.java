/*
 * Collects the distinct non-zero ids of one long column of a data set.
 */
package kd.macc.aca.algox.costcalc.common;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 实际成本计算公共方法
 */
public class ActCalcHelper {

	/** The non-zero long values of a column; with copy the data set itself is left unread. */
	public static Set<Long> getLongIdSetFromDs(DataSet dataSet, String field, boolean copy) {
		Set<Long> ids = new HashSet<>();
		for (Row row : copy ? dataSet.copy() : dataSet) {
			Long id = row.getLong(field);
			// Null and 0 count as no reference and are skipped; the hash set drops duplicates.
			if (id != null && id != 0L) {
				ids.add(id);
			}
		}
		return ids;
	}
}
