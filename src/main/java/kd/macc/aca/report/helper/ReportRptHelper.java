/*
 * Static helpers for report data sets and column lists, sharing no state except a logger. The
 * grouping helpers group a DataSetX and chain sum or max aggregates onto it. Other helpers add
 * zero-filled BigDecimal columns and pick big-table column names from a ReportConf. Further
 * helpers split a comma key string into a set, prefix field names, and slice an ordered key-column
 * list around a given key. The last reads the report view's default filter scheme through
 * reflection.
 */
package kd.macc.aca.report.helper;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterSchemeService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.tpl.IFilter;

public class ReportRptHelper {
	private static final Log logger = LogFactory.getLog(ReportRptHelper.class);

	// oper 为 1 时求和，其余取最大值
	public static DataSetX groupDeal(DataSetX srcDataSetX, String[] groupArr, int oper, String[] operArr) {
		// Only the grouping helper with the oper flag rejects an empty group list;
		// groupSumAndMaxDeal makes no such check.
		if (groupArr.length == 0) {
			throw new KDBizException("group field is null");
		}

		DataSetX dataDsx = null;
		// The first aggregate is taken from the Grouper and later ones are chained onto the
		// returned DataSetX. With operArr {"qty","amt"} and oper 1 this gives
		// groupBy(groupArr).sum("qty").sum("amt").
		Grouper detailGrouper = srcDataSetX.groupBy(groupArr);
		for (String showQtyCol : operArr) {
			if (oper == 1) {
				if (dataDsx == null)
					dataDsx = detailGrouper.sum(showQtyCol);
				else
					dataDsx = dataDsx.sum(showQtyCol);
			} else {
				if (dataDsx == null)
					dataDsx = detailGrouper.max(showQtyCol);
				else
					dataDsx = dataDsx.max(showQtyCol);
			}
		}

		// An empty operArr leaves dataDsx null, so the source comes back ungrouped rather than as
		// a grouped set without aggregates.
		if (dataDsx == null) {
			return srcDataSetX;
		} else {
			return dataDsx;
		}
	}

	public static DataSetX groupSumAndMaxDeal(DataSetX srcDataSetX, String[] groupArr, String[] sumArr,
			String[] maxArr) {
		// All sums are chained before all maxes on the same grouping. When both arrays are null or
		// empty, the ungrouped source is returned.
		DataSetX dataDsx = null;
		Grouper detailGrouper = srcDataSetX.groupBy(groupArr);

		if (sumArr != null) {
			for (String showQtyCol : sumArr) {
				if (dataDsx == null)
					dataDsx = detailGrouper.sum(showQtyCol);
				else
					dataDsx = dataDsx.sum(showQtyCol);
			}
		}
		if (maxArr != null) {
			for (String showQtyCol : maxArr) {
				if (dataDsx == null)
					dataDsx = detailGrouper.max(showQtyCol);
				else
					dataDsx = dataDsx.max(showQtyCol);
			}
		}
		if (dataDsx == null) {
			return srcDataSetX;
		} else {
			return dataDsx;
		}

	}

	// 按过滤条件筛选大表字段，过滤器为空时返回全部字段
	public static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter) {
		List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();

		List<String> fsCol = new ArrayList<>(10);
		// Result order follows the configured column order, and a null filter keeps every column.
		for (BigTableColConf colConf : bigTableColConf) {
			if (filter == null) {
				fsCol.add(colConf.getCol());
				continue;
			}

			if (filter.filter(colConf)) {
				fsCol.add(colConf.getCol());
			}
		}
		return fsCol;
	}

	// 获取主键集合
	public static Set<String> getSelectKeyHashSet(String selectKey) {
		Set<String> selectSet = null;
		if (!StringUtils.isEmpty(selectKey)) {
			// Duplicates collapse and empty pieces are dropped, so "a,,b,a" yields {"a","b"}.
			selectSet = new HashSet<String>(Arrays.asList(selectKey.split(",")));
			selectSet.remove("");
		} else {// 如果主键没有选择，初始化一个空HashSet
			selectSet = new HashSet<String>(10);
		}
		return selectSet;
	}

	// 多个字段，只要有一个字段Key命中，则返回TRUE
	public static boolean containKeys(Set<String> sourceKeys, Collection<String> cKeys) {
		// An empty cKeys collection returns false.
		for (String key : cKeys) {
			if (sourceKeys.contains(key))
				return true;
		}
		return false;
	}

	// 给字段名加上前缀
	public static List<String> fieldsAddPreToList(String[] fields, String keyPre) {
		List<String> list = new ArrayList<>(fields.length);

		for (int i = 0; i < fields.length; i++) {
			// With fields {"qty"} and keyPre "t_", the list holds "t_qty".
			list.add(keyPre + fields[i]);
		}
		return list;
	}

	public static DataSetX addBigDecimalFields(DataSetX srcDataSetX, String[] fields) {
		if (fields == null || fields.length == 0) {
			return srcDataSetX;
		}

		int length = fields.length;
		Field[] dsfields = new Field[length];
		Object[] defaultValues = new Object[length];
		// Each new column is typed BigDecimal and defaults to zero for existing rows.
		for (int i = 0; i < fields.length; i++) {
			dsfields[i] = new Field(fields[i], DataType.BigDecimalType);
			defaultValues[i] = BigDecimal.ZERO;
		}
		return srcDataSetX.addFields(dsfields, defaultValues);
	}

	public static List<String> getDownKeyCols(String inkey, String numKeySuffix, List<String> allkeyCols) {
		boolean matched = false;
		List<String> inKeys = new ArrayList<>(10);

		// The second matching name has numKeySuffix appended. With inkey "b" and
		// numKeySuffix "num", both "b" and "bnum" match.
		String numKey = inkey + numKeySuffix;

		// This returns the columns after the first match, and the matching names themselves are
		// never added. With allkeyCols [a,b,bnum,c], inkey "b" and suffix "num", the result is
		// [c]. If nothing matches, the list stays empty.
		for (String col : allkeyCols) {
			if (inkey.equals(col) || numKey.equals(col)) {
				matched = true;
			} else {
				if (matched) {
					inKeys.add(col);
				}
			}
		}
		return inKeys;
	}

	public static List<String> getUpKeyCols(String inkey, String numKeySuffix, List<String> allkeyCols) {
		boolean matched = false;
		List<String> inKeys = new ArrayList<>(10);

		String numKey = inkey + numKeySuffix;

		// This mirrors getDownKeyCols but keeps only the columns before the first match. With
		// [a,b,bnum,c], inkey "b" and suffix "num", the result is [a]. If nothing matches, every
		// column is returned.
		for (String col : allkeyCols) {
			if (inkey.equals(col) || numKey.equals(col)) {
				matched = true;
			} else {
				if (!matched) {
					inKeys.add(col);
				}
			}
		}
		return inKeys;
	}

	public static FilterScheme getDefaultfilterScheme(IReportView view) {
		try {
			// The cast requires the concrete ReportView, and a ClassCastException lands in the
			// catch block like any other failure.
			ReportFilter custCont = ((ReportView) view).getCustomFilterContainer();
			Method privateMethod = ReflectionUtils.findMethod(ReportFilter.class, "getSchemeList");
			if (privateMethod == null) {
				return null;
			}

			// The method is made accessible so it can be invoked whatever its declared visibility.
			AccessibleObject.setAccessible(new AccessibleObject[] { privateMethod }, true);
			@SuppressWarnings("unchecked")
			List<FilterScheme> schemeList = (List<FilterScheme>) privateMethod.invoke(custCont);

			return FilterSchemeService.getDefaultSchemeFromAll(schemeList);
		} catch (Exception ex) {
			// Any failure is logged with its message only, and the caller gets null, the same
			// result as when the method cannot be found.
			logger.error("getDefaultfilterScheme error -> {}", ex.getMessage());
			return null;
		}
	}
}
