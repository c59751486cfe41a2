/*
 * Compares completed unit cost between a current and a comparison period. One query per line type
 * reads both periods, splits amount and quantity into cur and cmp columns and attaches the
 * material group; finished quantities from finalResult lines are joined to cost lines by product
 * or group, and per-unit use, price and cost are derived for each side and subtracted.
 */
package kd.macc.aca.algox.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.common.ProPeriodCmpParam;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.aca.algox.utils.SubItemHelper;

/**
 * 产品期间成本对比：本期与对比期的产品完工单位成本(完工金额 / 产品完工数量)，按物料分类、产品(只看物料类型时
 * 按物料分类汇总)(、要素、子要素)(、材料)对比，单耗 = 材料完工数量 / 产品完工数量，单价 = 金额 / 材料数量
 */
public class ProPeriodCostCmpAnalRptAlgoxService {

	/**
	 * Amount and material quantity of each side, as produced by the period split.
	 */
	private static final String[] SUMS = { "curamount", "curmatqty", "cmpamount", "cmpmatqty" };

	public DataSet getDataSetResult(ProPeriodCmpParam param) {
		// 只看物料类型时按物料分类汇总，代替产品
		String keyField = param.isOnlyMaterialType() ? "materialgroup" : "product";
		// Removing a key coarsens the grouping; its column is filled with 0 later.
		List<String> keys = new ArrayList<>(List.of("materialgroup", "product", "element", "subelement", "material"));
		if (param.isOnlyMaterialType()) {
			keys.remove("product");
		}
		if (!param.isElementDetail()) {
			keys.removeAll(List.of("element", "subelement"));
		}
		if (!param.isMaterialDetail()) {
			keys.remove("material");
		}
		String[] keyArr = keys.toArray(new String[0]);
		// Finished product quantity comes from finalResult lines: their matqty, split and renamed
		// curfinqty and cmpfinqty, summed per product or per group.
		DataSet finished = lines(param, "finalResult", "0L element,0L subelement,0L material", "entryentity.currcomqty")
				.groupBy(new String[] { keyField }).sum("curmatqty", "curfinqty").sum("cmpmatqty", "cmpfinqty").finish();
		// Without element detail the lines carry quantity 0, so use and price come out 0 while the
		// unit cost still divides amount by finished quantity.
		DataSet cost = param.isElementDetail()
				? lines(param, "detail", "entryentity.element element,entryentity.subelement subelement,entryentity.submaterial material"
						+ SubItemHelper.completedSubitemFields(param.isViewSubitem()), "entryentity.currcomqty")
				: lines(param, "finalResult", "0L element,0L subelement,0L material", "0.0");
		DataSet grouped = cost.groupBy(keyArr).sum(SUMS[0]).sum(SUMS[1]).sum(SUMS[2]).sum(SUMS[3]).finish();
		// Each row takes the finished quantity of its product or group.
		grouped = grouped.join(finished).on(keyField, keyField)
				.select(grouped.getRowMeta().getFieldNames(), new String[] { "curfinqty", "cmpfinqty" }).finish();
		// Example: current finished 10, material 30, amount 600 gives use 3, price 20, unit cost
		// 60; comparison 8, 20, 400 gives 2.5, 20 and 50, so diffcomunitcost is 10.
		DataSet result = grouped.select(String.join(",", keys) + ","
				+ "case when curfinqty = 0 then 0 else curmatqty / curfinqty end curcomuse,"
				+ "case when curmatqty = 0 then 0 else curamount / curmatqty end curprice,"
				+ "case when curfinqty = 0 then 0 else curamount / curfinqty end curcomunitcost,"
				+ "case when cmpfinqty = 0 then 0 else cmpmatqty / cmpfinqty end cmpcomuse,"
				+ "case when cmpmatqty = 0 then 0 else cmpamount / cmpmatqty end cmpprice,"
				+ "case when cmpfinqty = 0 then 0 else cmpamount / cmpfinqty end cmpcomunitcost,curfinqty,cmpfinqty");
		result = result.addFields(new String[] { "curcomunitcost - cmpcomunitcost", "curcomunitcost", "cmpcomunitcost" },
				new String[] { "diffcomunitcost", "curcomunitcostview", "cmpcomunitcostview" });
		result = DataSetHelper.addMissingKeys(result, "product", "element", "subelement", "material");
		result = DataSetHelper.withFields(result, "bd_material", "product", "name productname,modelnum modelnum,baseunit unit,0L auxpty,0L version");
		result = DataSetHelper.withFields(result, "cad_element", "element", "name elementname");
		result = DataSetHelper.withFields(result, "cad_subelement", "subelement", "name subelementname");
		result = DataSetHelper.withFields(result, "bd_material", "material",
				"name materialname,modelnum matmodelnum,baseunit matunit,0L submatversion,0L subauxpty");
		return result.orderBy(new String[] { "materialgroup", "product", "element", "subelement", "material" });
	}

	/**
	 * Lines of the given type of both periods: the current period's amount and quantity under cur..,
	 * the compare period's under cmp.., the other period's as 0; with the product's group.
	 */
	private DataSet lines(ProPeriodCmpParam param, String type, String keyFields, String qty) {
		List<QFilter> filters = new ArrayList<>(param.getQueryFilter());
		filters.add(new QFilter("entryentity.type", "=", type));
		// Both periods are read in one query; when they are the same id, each line fills both the
		// cur and cmp columns.
		filters.add(new QFilter("period", "in", List.of(param.getCurPeriod(), param.getCmpPeriod())));
		DataSet lines = SubItemHelper.useSubitem(QueryServiceHelper.queryDataSet(getClass().getName() + "." + type, "aca_calcresult",
				"period,entryentity.relacostobject.material product," + keyFields + ","
						+ "entryentity.currcomamount amount," + qty + " matqty",
				filters.toArray(new QFilter[0]), null), param.isViewSubitem());
		lines = DataSetHelper.splitByPeriod(lines, "product,element,subelement,material", new String[] { "amount", "matqty" },
				"cur", List.of(param.getCurPeriod()), "cmp", List.of(param.getCmpPeriod()));
		// The group is attached after the split; materialGrpStd must not be null.
		return MaterialGroupHelper.withGroup(lines,
				MaterialGroupHelper.getMaterialGroups(param.getMaterialGrpStd().getLong("id"), param.getMulMaterialGroup()));
	}
}
