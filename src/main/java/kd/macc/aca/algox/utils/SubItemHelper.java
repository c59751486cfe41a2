/*
 * Supports the view by cost sub-item on calculation result lines at the query level.
 * completedSubitemFields adds the sub-item columns to a select string. useSubitem then rewrites
 * each field that has an "s" counterpart into a case expression that keeps the original column
 * name.
 */
package kd.macc.aca.algox.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

/**
 * 按子项查看：计算结果分录行的子项(同 CalcResultRptDealSubItemFunction)
 */
public class SubItemHelper {

	/**
	 * The select items of a calculation result detail line's sub-items with their completed amount (samount),
	 * only with the view on: each sub-item gives a row of its own, so without the view a line counts once.
	 */
	public static String completedSubitemFields(boolean viewSubitem) {
		// The string starts with a comma so it can be appended straight onto an existing select
		// list. With the view off it adds nothing.
		return viewSubitem ? ",entryentity.subdetail.selement selement,entryentity.subdetail.ssubelement ssubelement,"
				+ "entryentity.subdetail.scurrcomamount samount" : "";
	}

	/**
	 * With the sub-item view on, a line that carries a sub-item (an selement that is neither null nor 0)
	 * takes each field's "s" field (field x and field sx, e.g. element and selement, amount and samount),
	 * where that is not null, in place of the field. Lines without an selement field are returned as they are.
	 */
	public static DataSet useSubitem(DataSet lines, boolean viewSubitem) {
		RowMeta meta = lines.getRowMeta();
		// The lines stay untouched when the view is off or when the select did not include the
		// sub-item fields.
		if (!viewSubitem || meta.getFieldIndex("selement", false) < 0) {
			return lines;
		}
		List<String> items = new ArrayList<>();
		for (String field : meta.getFieldNames()) {
			String sub = "s" + field;
			// For example, amount with samount present becomes "case when selement is null or
			// selement = 0 or samount is null then amount else samount end amount". selement
			// itself has no sselement, so it is kept as it is.
			items.add(meta.getFieldIndex(sub, false) < 0 ? field
					: "case when selement is null or selement = 0 or " + sub + " is null then " + field + " else " + sub + " end " + field);
		}
		return lines.select(items.toArray(new String[0]));
	}
}
