/*
 * Builds the reconciliation rows between calculated manufacturing fee and allocated fee. Two
 * queries are shaped to the same six columns, each filling the other side's amount with 0, then
 * unioned and grouped so each key sums both sides; the difference, the optional zero-difference
 * filter, name lookups through DataSetHelper.withFields and the period column follow.
 */
package kd.macc.aca.algox.report;

import static kd.macc.aca.algox.utils.DataSetHelper.withFields;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.common.MatCalcParam;

/**
 * 费用分配与计算对账：成本计算结果中的制造费用(子要素类型 003)与制造费用分配单分配到成本对象的费用，
 * 按成本中心、成本对象(、要素、子要素)对比，差异 = 计算 - 分配
 */
public class MfgcoCalcAnalRptAlgoxService {

	/**
	 * Grouping keys when sub-elements are shown.
	 */
	private static final String[] KEYS = { "costcenter", "costobject", "element", "subelement" };

	public DataSet getDataSetResult(MatCalcParam param) {
		List<QFilter> calcFilters = new ArrayList<>(param.getBaseFilter());
		// Only detail entries of sub-elements of type 003 count as calculated fee.
		calcFilters.add(new QFilter("entryentity.type", "=", "detail"));
		calcFilters.add(new QFilter("entryentity.subelement.type", "=", "003"));
		List<QFilter> allocFilters = new ArrayList<>(param.getGroupBaseFilter());
		// The same cost-centre or cost-object limit is put on both sides, each through its own
		// field path, so the two sides stay comparable.
		if (param.getCostCenterId() != null) {
			calcFilters.add(new QFilter("costcenter", "=", param.getCostCenterId()));
			allocFilters.add(new QFilter("entryentity.costobject.costcenter", "=", param.getCostCenterId()));
		}
		if (param.getCostObjectIds() != null) {
			calcFilters.add(new QFilter("entryentity.relacostobject", "in", param.getCostObjectIds()));
			allocFilters.add(new QFilter("entryentity.costobject", "in", param.getCostObjectIds()));
		}
		DataSet calc = QueryServiceHelper.queryDataSet(getClass().getName() + ".calc", "aca_calcresult",
				"costcenter,entryentity.relacostobject costobject,entryentity.element element,entryentity.subelement subelement,"
						+ "entryentity.pdcurramount calcamount,0.0 allocamount",
				calcFilters.toArray(new QFilter[0]), null);
		DataSet alloc = QueryServiceHelper.queryDataSet(getClass().getName() + ".alloc", "cad_mfgfeeallocco",
				"entryentity.costobject.costcenter costcenter,entryentity.costobject costobject,element,subelement,"
						+ "0.0 calcamount,entryentity.amount allocamount",
				allocFilters.toArray(new QFilter[0]), null);
		String[] keys = param.isShowSubelement() ? KEYS : new String[] { "costcenter", "costobject" };
		// For cost centre A and object X with calculated rows 100 and 20 and an allocated row 90,
		// the group gives calcamount 120, allocamount 90 and diffamount 30.
		DataSet result = calc.union(alloc).groupBy(keys).sum("calcamount").sum("allocamount").finish()
				.addField("calcamount-allocamount", "diffamount");
		if (param.isOnlyShowDiff()) {
			result = result.filter("diffamount <> 0");
		}
		if (!param.isShowSubelement()) {
			// These columns are absent after the narrow grouping; adding them as 0 lets the name
			// lookups and the final select run unchanged.
			result = result.addField("0L", "element").addField("0L", "subelement");
		}
		result = withFields(result, "bos_costcenter", "costcenter", "name costcentername");
		result = withFields(result, "cad_costobject", "costobject", "name costobjectname");
		result = withFields(result, "cad_element", "element", "name elementname");
		result = withFields(result, "cad_subelement", "subelement", "name subelementname");
		result = withFields(result.addField(param.getPeriodId() + "L", "period"), "bd_period", "period", "name periodname");
		return result.select("periodname,costcenter costcenternumber,costcentername,costobject,"
				+ "costobjectname,element,elementname,subelement,subelementname,calcamount,allocamount,diffamount")
				.orderBy(new String[] { "costcentername", "costobjectname", "elementname", "subelementname" });
	}
}
