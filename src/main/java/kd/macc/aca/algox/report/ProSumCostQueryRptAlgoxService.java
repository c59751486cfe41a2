/*
 * Summarises calculation results per period, profit centre, material group and product for one
 * report content. The content code picks each line's quantity and amount fields; finalResult lines
 * feed qty and amount, while other lines feed one range column per requested element or
 * sub-element id. Lines are then tied to material groups, limited to the picked groups and summed.
 */
package kd.macc.aca.algox.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.aca.algox.utils.SubItemHelper;

/**
 * 产品成本汇总：计算结果按期间、利润中心(利润中心核算的账簿)、物料分类、产品汇总报表内容的数量和金额，
 * 明细行金额按要素(或子要素)分列为 range+id 动态列(按子项查看时，有子项的行取子项的要素和金额)；分类级次大于 0 时汇总到该级的上级分类
 */
public class ProSumCostQueryRptAlgoxService {

	private static final Map<String, String[]> CONTENT_FIELDS = Map.of("A", new String[] { "currcomqty", "currcomamount" },
			"B", new String[] { "pdstartqty", "pdstartamount" }, "C", new String[] { "startadjqty", "startadjamt" },
			"D", new String[] { "pdcurrqty", "pdcurramount" }, "E", new String[] { "pdsumqty", "pdsumamount" },
			"F", new String[] { "yearpdsumqty", "yearpdsumamount" }, "G", new String[] { "pdendqty", "pdendamount" },
			"H", new String[] { "endadjqty", "endadjamt" }, "I", new String[] { "totalcomqty", "totalcomamount" });

	@SuppressWarnings("unchecked")
	public DataSet getDataSetResult(List<QFilter> queryFilter, DynamicObject materialGrpStd,
			DynamicObjectCollection mulMaterialGroup, Map<String, Object> params) {
		String content = (String) params.get("reportcontent");
		// A missing or unknown content code falls back to A, completed quantity and amount.
		String[] fields = CONTENT_FIELDS.getOrDefault(content == null ? "A" : content, CONTENT_FIELDS.get("A"));
		// Elementlevel A splits by element, anything else by sub-element.
		String rangeField = "A".equals(params.get("elementlevel")) ? "element" : "subelement";
		// Required: it is iterated below, and each id becomes a column named range plus the id.
		Set<Long> rangeKeys = (Set<Long>) params.get("rangeKeys");
		// 按子项查看：有子项的行按子项的要素(或子要素)分列子项金额
		boolean viewSubitem = Boolean.TRUE.equals(params.get("viewsubitem"));
		DataSet lines = SubItemHelper.useSubitem(QueryServiceHelper.queryDataSet(getClass().getName(), "aca_calcresult",
				"period,entryentity.relacostobject.material material,entryentity.type type,entryentity." + rangeField + " rangekey,"
						+ "entryentity." + fields[0] + " lineqty,entryentity." + fields[1] + " lineamount,"
						+ "isotherprofitcenter,profitcenter ownprofitcenter,costobject.profitcenter costobjectprofitcenter"
						+ (viewSubitem ? ",entryentity.subdetail.selement selement,entryentity.subdetail.s" + rangeField + " srangekey,"
								+ "entryentity.subdetail.s" + fields[1] + " slineamount" : ""),
				queryFilter.toArray(new QFilter[0]), null), viewSubitem);
		// 利润中心核算的账簿按利润中心列示：其他利润中心的行取行上的利润中心，否则取成本对象的
		lines = lines.addField(Boolean.TRUE.equals(params.get("isProfitCenterCostAccount"))
				? "case when isotherprofitcenter then ownprofitcenter else costobjectprofitcenter end" : "0L", "profitcenter");
		// Example with rangeKeys {7, 9}: a detail line of key 7 and amount 50 gives range7 50,
		// range9 0 and qty and amount 0; a finalResult line fills only qty and amount.
		List<String> exprs = new ArrayList<>(List.of("case when type = 'finalResult' then lineqty else 0 end",
				"case when type = 'finalResult' then lineamount else 0 end"));
		List<String> names = new ArrayList<>(List.of("qty", "amount"));
		for (Long key : rangeKeys) {
			exprs.add("case when type <> 'finalResult' and rangekey = " + key + "L then lineamount else 0 end");
			names.add("range" + key);
		}
		lines = lines.addFields(exprs.toArray(new String[0]), names.toArray(new String[0]));
		List<Long> groupIds = new ArrayList<>();
		if (mulMaterialGroup != null) {
			mulMaterialGroup.forEach(group -> groupIds.add(group.getLong("id")));
		}
		// Level must be an Integer when present; absent means no roll-up.
		int level = params.get("level") == null ? 0 : (Integer) params.get("level");
		Long standardId = materialGrpStd.getLong("id");
		// Level above 0 maps each material to its ancestor group at that level; otherwise to its
		// direct groups in the standard.
		DataSet groups = level > 0 ? MaterialGroupHelper.getClassifiedMaterialAncestorDataSet(standardId, level)
				: QueryServiceHelper.queryDataSet(getClass().getName() + ".group", "bd_materialgroupdetail",
						"material groupmaterial,group materialgroup", new QFilter[] { new QFilter("standard", "=", standardId) }, null);
		DataSet picked = MaterialGroupHelper.getClassifiedMaterialDataSet(standardId, groupIds).select("material pickedmaterial");
		// Only materials among the picked groups keep a group row.
		groups = groups.join(picked).on("groupmaterial", "pickedmaterial").select(groups.getRowMeta().getFieldNames(), new String[0])
				.finish();
		// Lines of materials without a group row drop out; a material with several group rows is
		// counted once per row.
		lines = lines.join(groups).on("material", "groupmaterial")
				.select(lines.getRowMeta().getFieldNames(), new String[] { "materialgroup" }).finish();
		// 只看物料类型时按物料分类汇总，代替产品
		boolean byGroup = level > 0 || Boolean.TRUE.equals(params.get("onlyMaterialType"));
		// Rolling up to a level or to material type drops the product key, and material is
		// refilled with 0 after grouping so the product lookup and ordering still run.
		String[] keys = { "period", "profitcenter", "materialgroup", "material" };
		if (byGroup) {
			keys = new String[] { "period", "profitcenter", "materialgroup" };
		}
		var grouping = lines.groupBy(keys);
		for (String name : names) {
			grouping = grouping.sum(name);
		}
		DataSet result = grouping.finish();
		if (byGroup) {
			result = result.addField("0L", "material");
		}
		result = DataSetHelper.withFields(result, "bd_material", "material",
				"name productname,baseunit unit,modelnum modelnum,0L auxpty,0L matversion");
		// With the profit-centre flag off all lines carry profit centre 0, so only one
		// profit-centre group forms per period and material group.
		result = DataSetHelper.withFields(result, "bd_profitcenter", "profitcenter", "number profitcenternum,name profitcentername");
		return result.orderBy(new String[] { "period", "profitcenter", "materialgroup", "material" });
	}
}
