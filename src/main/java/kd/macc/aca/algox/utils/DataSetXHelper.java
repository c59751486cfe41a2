/*
 * Appends one data set's rows to another's when their columns differ. The two field lists are
 * compared, and each side's missing fields are added as null columns. Both sides are then selected
 * in one shared column order, because union matches columns by position.
 */
package kd.macc.aca.algox.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.macc.aca.report.helper.ReportRptHelper;

/**
 * DataSetX 工具
 */
public class DataSetXHelper {

	/**
	 * Unions two data sets whose fields differ: each gets the fields it lacks as null, in the order
	 * of the first data set followed by the second's own fields.
	 */
	public static DataSetX unionIfRowDiff(DataSetX first, DataSetX second) {
		// Fields are compared with Field equality, not by name, so both contains checks below
		// depend on how Field defines equals.
		List<Field> firstFields = Arrays.asList(first.getRowMeta().getFields());
		List<Field> secondFields = Arrays.asList(second.getRowMeta().getFields());
		List<String> names = new ArrayList<>();
		List<Field> missingInFirst = new ArrayList<>();
		// The output order is the first set's fields, then the fields that only the second set
		// has; for example (a,b) and (b,c) give a,b,c.
		firstFields.forEach(f -> names.add(f.getName()));
		for (Field f : secondFields) {
			if (!firstFields.contains(f)) {
				missingInFirst.add(f);
				names.add(f.getName());
			}
		}
		List<Field> missingInSecond = new ArrayList<>();
		for (Field f : firstFields) {
			if (!secondFields.contains(f)) {
				missingInSecond.add(f);
			}
		}
		String[] all = names.toArray(new String[0]);
		// Without select(all), the added null columns would sit at the end of each side and the
		// union would pair the wrong columns.
		return addNullFields(first, missingInFirst).select(all).union(addNullFields(second, missingInSecond).select(all));
	}

	public static DataSetX addBigDecimalFields(DataSetX srcDataSetX, String[] fields) {
		return ReportRptHelper.addBigDecimalFields(srcDataSetX, fields);
	}

	private static DataSetX addNullFields(DataSetX dataSetX, List<Field> fields) {
		// When nothing is missing, the data set is returned unchanged and no addFields call is
		// made.
		if (fields.isEmpty()) {
			return dataSetX;
		}
		// A fresh Object array holds only nulls, so each added field gets null as its value on
		// every row.
		return dataSetX.addFields(fields.toArray(new Field[0]), new Object[fields.size()]);
	}
}
