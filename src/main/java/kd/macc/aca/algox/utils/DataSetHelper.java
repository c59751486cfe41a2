package kd.macc.aca.algox.utils;

import kd.bos.algo.DataSet;

/**
 * DataSet 工具
 */
public class DataSetHelper {

	/** The rows of both data sets, the second read in the first's field order. */
	public static DataSet union(DataSet first, DataSet second) {
		return first.union(second.select(first.getRowMeta().getFieldNames()));
	}
}
