// Stand-in for the sibling module's report utilities: blanks repeated cells of merged rows.
package kd.macc.cad.common.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ReportUtils {

	/**
	 * Blanks the cell of clearCols[i] in a row when the row repeats the previous row in all of
	 * sameCols[0..i] (values as they were before blanking).
	 */
	public static void clearFileNameValue(String[] clearCols, DynamicObjectCollection rowData, String[] sameCols) {
		Object[] previous = null;
		for (DynamicObject row : rowData) {
			Object[] current = new Object[sameCols.length];
			for (int i = 0; i < sameCols.length; i++) {
				current[i] = key(row.get(sameCols[i]));
			}
			for (int i = 0; previous != null && i < clearCols.length && i < sameCols.length
					&& Objects.equals(previous[i], current[i]); i++) {
				row.set(clearCols[i], null);
			}
			previous = current;
		}
	}

	private static Object key(Object value) {
		return value instanceof DynamicObject obj ? obj.getPkValue() : value;
	}
}
