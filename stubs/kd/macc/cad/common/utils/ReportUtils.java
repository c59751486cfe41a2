// Stand-in for the sibling module's report utilities: blanks repeated cells of merged rows.
package kd.macc.cad.common.utils;

import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

public class ReportUtils {

	/**
	 * Blanks the cell of clearCols[i] in a row when the row repeats the previous row in all of
	 * sameCols[0..i] (values as they were before blanking).
	 */
	public static void clearFileNameValue(String[] clearCols, DynamicObjectCollection rowData, String[] sameCols) {
		clear(clearCols, rowData, sameCols, null);
	}

	/** The same, continued across the pages of one query: the last row's values wait in the page cache. */
	public static void clearFileNameValue(String[] clearCols, DynamicObjectCollection rowData, String[] sameCols,
			IFormView view) {
		String cached = view.getPageCache().get("clearFileNameValue");
		Object[] last = clear(clearCols, rowData, sameCols, cached == null ? null : JSON.parseArray(cached).toArray());
		if (last != null) {
			view.getPageCache().put("clearFileNameValue", JSON.toJSONString(last));
		}
	}

	private static Object[] clear(String[] clearCols, DynamicObjectCollection rowData, String[] sameCols, Object[] start) {
		Object[] previous = start;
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
		return previous;
	}

	private static Object key(Object value) {
		return value instanceof DynamicObject obj ? String.valueOf(obj.getPkValue()) : value == null ? null : value.toString();
	}
}
