/*
 * Compares actual completed cost with standard cost per product. Finished product quantities and
 * detail lines are read from calculation results, standards from cad_stdmatcost; both are shaped
 * to the same sum columns, unioned and grouped by the chosen keys, then divided by the finished
 * quantity to give per-unit use, price and cost, from which quantity, price and total differences
 * follow. Keys left out are filled with 0 before names are looked up.
 */
package kd.macc.aca.algox.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.aca.algox.utils.SubItemHelper;

/**
 * 产品实际/标准成本对比：本期完工产品的实际单位成本(计算结果完工金额、数量 / 产品完工数量)与所选成本类型
 * 的标准单位成本(cad_stdmatcost)对比，按产品(、成本对象)(、要素、子要素)(、子物料)给出数量差异、价格差异和总差异
 */
public class ProCostCmpAnalRptAlgoxService {

	private static final String STD_ENTITY = "cad_stdmatcost";

	public DataSet getDataSetResult(Long orgId, Long costAccountId, List<QFilter> endCostQueryFilter,
			List<QFilter> stdCostQueryFilter, boolean showCostObject, boolean showSubelement, boolean showMaterialDetail,
			boolean viewSubitem) {
		// Keys are trimmed by the three flags; the remaining order fixes grouping and output
		// column order.
		List<String> keys = new ArrayList<>(List.of("product", "costobject", "element", "subelement", "submaterial"));
		if (!showCostObject) {
			keys.remove("costobject");
		}
		if (!showSubelement) {
			keys.removeAll(List.of("element", "subelement"));
		}
		if (!showMaterialDetail) {
			keys.remove("submaterial");
		}
		// Finished quantity is keyed by product, and by cost object too when cost objects are
		// shown.
		String[] productKeys = showCostObject ? new String[] { "product", "costobject" } : new String[] { "product" };
		DataSet finished = query("aca_calcresult", endCostQueryFilter, "finalResult",
				"entryentity.relacostobject.material product,entryentity.relacostobject costobject,entryentity.currcomqty finqty")
				.groupBy(productKeys).sum("finqty").finish();
		DataSet actual = SubItemHelper.useSubitem(query("aca_calcresult", endCostQueryFilter, "detail",
				"entryentity.relacostobject.material product,entryentity.relacostobject costobject,entryentity.element element,"
						+ "entryentity.subelement subelement,entryentity.submaterial submaterial,entryentity.currcomqty matqty,"
						+ "entryentity.currcomamount amount,0.0 cmpcomuse,0.0 cmpconvamt" + SubItemHelper.completedSubitemFields(viewSubitem)),
				viewSubitem)
				.groupBy(keys.toArray(new String[0])).sum("matqty").sum("amount").sum("cmpcomuse").sum("cmpconvamt").finish();
		// Standards have no cost object, so they are grouped without it.
		List<String> stdKeys = new ArrayList<>(keys);
		stdKeys.remove("costobject");
		DataSet std = QueryServiceHelper.queryDataSet(getClass().getName() + ".std", STD_ENTITY,
				"material product,entryentity.element element,entryentity.subelement subelement,entryentity.submaterial submaterial,"
						+ "0.0 matqty,0.0 amount,entryentity.stdqty cmpcomuse,entryentity.stdamount cmpconvamt",
				stdCostQueryFilter.toArray(new QFilter[0]), null)
				.groupBy(stdKeys.toArray(new String[0])).sum("matqty").sum("amount").sum("cmpcomuse").sum("cmpconvamt")
				.finish();
		if (showCostObject) {
			// Each standard row is copied onto every cost object of its product that has finished
			// quantity; products with no finished row drop out of the standard side.
			std = std.join(finished).on("product", "product").select(std.getRowMeta().getFieldNames(), new String[] { "costobject" })
					.finish();
		}
		String[] fields = actual.getRowMeta().getFieldNames();
		// std.select(fields) puts the standard columns in actual's order so the union lines up.
		DataSet compared = actual.union(std.select(fields)).groupBy(keys.toArray(new String[0])).sum("matqty").sum("amount")
				.sum("cmpcomuse").sum("cmpconvamt").finish();
		// Without cost objects the second condition repeats the product one; rows with no finished
		// quantity drop out here.
		compared = compared.join(finished).on("product", "product").on(showCostObject ? "costobject" : "product",
				showCostObject ? "costobject" : "product").select(compared.getRowMeta().getFieldNames(), new String[] { "finqty" })
				.finish();
		// Example with finqty 10, matqty 25, amount 500, standard quantity 2 and amount 80 per
		// unit: comuse 2.5, price 20, convamt 50, cmpprice 40, cmpconvqty 20.
		DataSet result = compared.select(String.join(",", keys) + ","
				+ "case when finqty = 0 then 0 else matqty / finqty end comuse,"
				+ "case when matqty = 0 then 0 else amount / matqty end price,"
				+ "matqty convqty,case when finqty = 0 then 0 else amount / finqty end convamt,cmpcomuse,"
				+ "case when cmpcomuse = 0 then 0 else cmpconvamt / cmpcomuse end cmpprice,cmpcomuse * finqty cmpconvqty,cmpconvamt");
		// Continuing: matqtydiff (2.5 - 2) times 40 = 20, matamtdiff (20 - 40) times 2.5 = -50,
		// alldiff 50 - 80 = -30, so the two parts add up to the total.
		result = result.addFields(new String[] { "(comuse - cmpcomuse) * cmpprice", "(price - cmpprice) * comuse",
				"convamt - cmpconvamt" }, new String[] { "matqtydiff", "matamtdiff", "alldiff" });
		result = result.addFields(new String[] { "convamt", "cmpconvamt", "alldiff" },
				new String[] { "convamtshow", "cmpconvamtshow", "alldiffshow" });
		// Keys trimmed above come back as 0 so the lookups and the ordering see every column.
		result = DataSetHelper.addMissingKeys(result, "costobject", "element", "subelement", "submaterial");
		result = DataSetHelper.withFields(result, "bd_material", "product", "baseunit baseunit,auxpty auxpty,0L version");
		result = DataSetHelper.withFields(result, "cad_costobject", "costobject", "name costobjectname,srcbillnumber srcbillnumber,srcbillrow srcbillrow");
		result = DataSetHelper.withFields(result, "cad_element", "element", "name elementname");
		result = DataSetHelper.withFields(result, "cad_subelement", "subelement", "name subelementname");
		result = DataSetHelper.withFields(result, "bd_material", "submaterial",
				"name submaterialname,modelnum matmodelnum,baseunit matbaseunit,auxpty matauxpty,0L matversion,0L subproject,0L subwbs");
		return result.addField("baseunit", "baseunithide").orderBy(new String[] { "product", "costobject", "element", "subelement",
				"submaterial" });
	}

	private DataSet query(String entity, List<QFilter> filters, String type, String fields) {
		List<QFilter> all = new ArrayList<>(filters);
		all.add(new QFilter("entryentity.type", "=", type));
		return QueryServiceHelper.queryDataSet(getClass().getName() + "." + type, entity, fields, all.toArray(new QFilter[0]),
				null);
	}
}
