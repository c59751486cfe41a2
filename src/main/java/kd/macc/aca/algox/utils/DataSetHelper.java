package kd.macc.aca.algox.utils;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * DataSet 工具
 */
public class DataSetHelper {

	/** The rows of both data sets, the second read in the first's field order. */
	public static DataSet union(DataSet first, DataSet second) {
		return first.union(second.select(first.getRowMeta().getFieldNames()));
	}

	/** Adds fields of the row of the entity that idField refers to ("field alias" items). */
	public static DataSet withFields(DataSet data, String entity, String idField, String fields) {
		DataSet ref = QueryServiceHelper.queryDataSet("DataSetHelper.withFields." + entity, entity,
				"id " + idField + "refid," + fields, null, null);
		String[] refFields = ref.getRowMeta().getFieldNames();
		return data.leftJoin(ref).on(idField, idField + "refid")
				.select(data.getRowMeta().getFieldNames(), Arrays.copyOfRange(refFields, 1, refFields.length)).finish();
	}
}
