// Stand-in for the sibling module's DataSet utilities.
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;

public class DataSetUtils {

	/** Unions two data sets of the same fields in any order: the second is read in the first's field order. */
	public static DataSet union(DataSet first, DataSet second) {
		return first.union(second.select(first.getRowMeta().getFieldNames()));
	}

	/** Unions two data sets of different fields: each gets the other's missing fields as null. */
	public static DataSet unionIfRowDiff(DataSet first, DataSet second) {
		List<Field> firstFields = new ArrayList<>(Arrays.asList(first.getRowMeta().getFields()));
		List<Field> secondFields = Arrays.asList(second.getRowMeta().getFields());
		List<String> all = new ArrayList<>();
		firstFields.forEach(f -> all.add(f.getName()));
		List<String> missingInFirst = new ArrayList<>();
		for (Field f : secondFields) {
			if (!firstFields.contains(f)) {
				missingInFirst.add(f.getName());
				all.add(f.getName());
			}
		}
		List<String> missingInSecond = new ArrayList<>();
		for (Field f : firstFields) {
			if (!secondFields.contains(f)) {
				missingInSecond.add(f.getName());
			}
		}
		String[] names = all.toArray(new String[0]);
		DataSet a = missingInFirst.isEmpty() ? first : first.addNullField(missingInFirst.toArray(new String[0]));
		DataSet b = missingInSecond.isEmpty() ? second : second.addNullField(missingInSecond.toArray(new String[0]));
		return a.select(names).union(b.select(names));
	}
}
