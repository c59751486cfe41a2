/*
 * Small DataSet operations shared by the reports: aligning a union, adding looked-up reference
 * fields, filling missing key columns with 0 and splitting amounts into two period sides.
 */
package kd.macc.aca.algox.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * DataSet 工具
 */
public class DataSetHelper {

	/** The rows of both data sets, the second read in the first's field order. */
	public static DataSet union(DataSet first, DataSet second) {
		// Reselecting makes both sets share one column order before the union.
		return first.union(second.select(first.getRowMeta().getFieldNames()));
	}

	/** Adds fields of the row of the entity that idField refers to ("field alias" items). */
	public static DataSet withFields(DataSet data, String entity, String idField, String fields) {
		return withFields(data, entity, idField, "id", fields);
	}

	/** Adds fields of the row of the entity whose keyField equals the data's idField ("field alias" items). */
	public static DataSet withFields(DataSet data, String entity, String idField, String keyField, String fields) {
		// The whole entity is read with no filter; aliasing the key as idField plus refid keeps it
		// from clashing with the data's own column.
		DataSet ref = QueryServiceHelper.queryDataSet("DataSetHelper.withFields." + entity, entity,
				keyField + " " + idField + "refid," + fields, null, null);
		String[] refFields = ref.getRowMeta().getFieldNames();
		// leftJoin keeps rows with no match, and skipping the first ref field drops the key:
		// withFields(d, cad_element, element, name elementname) adds only elementname.
		return data.leftJoin(ref).on(idField, idField + "refid")
				.select(data.getRowMeta().getFieldNames(), Arrays.copyOfRange(refFields, 1, refFields.length)).finish();
	}

	/** Adds each of the key fields that the data lacks, as 0L. */
	public static DataSet addMissingKeys(DataSet data, String... keys) {
		for (String key : keys) {
			// A negative index means the field is absent.
			if (data.getRowMeta().getFieldIndex(key, false) < 0) {
				data = data.addField("0L", key);
			}
		}
		return data;
	}

	/**
	 * The key fields of each line, and each of the fields once per side: under the side's prefix, the
	 * field where the line's period is one of the side's periods, else 0.
	 */
	public static DataSet splitByPeriod(DataSet lines, String keys, String[] fields, String basePrefix, List<Long> basePeriods,
			String cmpPrefix, List<Long> cmpPeriods) {
		return lines.select(keys + side(fields, basePrefix, basePeriods) + side(fields, cmpPrefix, cmpPeriods));
	}

	private static String side(String[] fields, String prefix, List<Long> periods) {
		// Periods [11, 12] give period in (11L,12L).
		String inPeriods = "period in (" + periods.stream().map(id -> id + "L").collect(Collectors.joining(",")) + ")";
		StringBuilder items = new StringBuilder();
		for (String field : fields) {
			// Each item starts with a comma so it can follow the key list: amount with prefix cur
			// becomes case when period in (11L) then amount else 0 end curamount.
			items.append(",case when ").append(inPeriods).append(" then ").append(field).append(" else 0 end ").append(prefix)
					.append(field);
		}
		return items.toString();
	}
}
