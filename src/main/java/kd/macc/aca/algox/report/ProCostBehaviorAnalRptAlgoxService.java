/*
 * Builds the cost-behavior report from inventory entries of calculation results. Lines are summed
 * twice, once for the storage quantity per period and product and once for actual cost per
 * sub-element; the two are joined, then the standard unit cost of the cost type is left-joined and
 * multiplied by the storage quantity. Rows are optionally rolled up to material group, and prices
 * and differences are derived last.
 */
package kd.macc.aca.algox.report;

import static kd.macc.aca.algox.utils.DataSetHelper.withFields;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;

/**
 * 产品成本性态分析：计算结果入库分录的实际成本按子要素(性态取子要素类型)汇总，与所选成本类型、试算记录的
 * 标准成本对比，按期间、所选分类标准下的物料分类、产品列示(只看物料类型时按物料分类汇总)
 */
public class ProCostBehaviorAnalRptAlgoxService {

	public DataSet getDataSetResult(List<QFilter> queryFilter, Boolean onlyMaterialType, Long costTypeId,
			DynamicObject materialGrpStd, DynamicObjectCollection mulMaterialGroup, boolean viewSubitem, String calRecordName) {
		List<QFilter> filters = new ArrayList<>(queryFilter);
		filters.add(new QFilter("inventoryentryentity.carrytype", "!=", "B"));
		DataSet lines = QueryServiceHelper.queryDataSet(getClass().getName() + ".actual", "aca_calcresult",
				"period,inventoryentryentity.invcostobject.material product,inventoryentryentity.sourcebillentry billentry,"
						+ "inventoryentryentity.inventorysubelement subelement,inventoryentryentity.inventorysubelement.type subelementtype,"
						+ "inventoryentryentity.inventoryqty qty,inventoryentryentity.inventoryamount actualcost",
				filters.toArray(new QFilter[0]), null);
		// 同一入库分录的各子要素行数量相同，取一次
		DataSet storage = lines.groupBy(new String[] { "period", "product", "billentry" }).max("qty").finish()
				.groupBy(new String[] { "period", "product" }).sum("qty", "storageqty").finish();
		// Example: product P with entry E1 of 10 and entry E2 of 5 gives storageqty 15;
		// sub-element S with 300 of actual cost then gives actualprice 20.
		DataSet actual = lines.groupBy(new String[] { "period", "product", "subelement", "subelementtype" }).sum("actualcost")
				.finish();
		actual = actual.join(storage).on("period", "period").on("product", "product")
				.select(actual.getRowMeta().getFieldNames(), new String[] { "storageqty" }).finish();
		// The standard is matched by product and sub-element only, so the same standard applies in
		// every period; leftJoin keeps sub-elements that have none.
		actual = actual.leftJoin(standard(costTypeId, calRecordName)).on("product", "stdproduct").on("subelement", "stdsubelement")
				.select(actual.getRowMeta().getFieldNames(), new String[] { "standardprice" }).finish();
		// 没有标准的子要素标准单价记 0
		DataSet result = actual.select("period,product,subelement,subelementtype,storageqty,actualcost,"
				+ "case when standardprice is null then 0 else standardprice end standardprice,"
				+ "case when standardprice is null then 0 else standardprice * storageqty end standardcost");
		// materialGrpStd must not be null; the chosen groups decide the materialgroup column.
		result = MaterialGroupHelper.withGroup(result, MaterialGroupHelper.getMaterialGroups(materialGrpStd.getLong("id"), mulMaterialGroup));
		if (Boolean.TRUE.equals(onlyMaterialType)) {
			// 按物料分类汇总：数量、金额相加，单价由合计算出
			DataSet groupStorage = result.copy().groupBy(new String[] { "period", "materialgroup", "product" }).max("storageqty").finish()
					.groupBy(new String[] { "period", "materialgroup" }).sum("storageqty").finish();
			// Storage quantity is taken once per product before summing per group, so products P
			// with 15 and Q with 5 give the group 20, and the standard price becomes the summed
			// standard cost divided by 20.
			result = result.groupBy(new String[] { "period", "materialgroup", "subelement", "subelementtype" }).sum("actualcost")
					.sum("standardcost").finish();
			result = result.join(groupStorage).on("period", "period").on("materialgroup", "materialgroup")
					.select(result.getRowMeta().getFieldNames(), new String[] { "storageqty" }).finish()
					.select("period,0L product,subelement,subelementtype,storageqty,actualcost,"
							+ "case when storageqty = 0 then 0 else standardcost / storageqty end standardprice,standardcost,materialgroup");
		}
		// A zero storage quantity gives a price of 0 instead of a division by zero.
		result = result.addField("case when storageqty = 0 then 0 else actualcost / storageqty end", "actualprice");
		// Positive differences mean actual above standard.
		result = result.addFields(new String[] { "actualcost - standardcost", "actualprice - standardprice" },
				new String[] { "diffcost", "diffprice" });
		// The element comes from the cad_elementdetail row whose subelement equals the line's
		// sub-element.
		result = withFields(result, "cad_elementdetail", "subelement", "subelement", "element element");
		result = withFields(result, "bd_material", "product",
				"name productname,modelnum modelnum,0L auxpty,0L version,baseunit unit");
		return result.orderBy(new String[] { "period", "materialgroup", "product", "element", "subelement" });
	}

	/** Standard unit cost per product and sub-element of the cost type (and calc record, or none). */
	private DataSet standard(Long costTypeId, String calRecordName) {
		// Without a record name only standards with no calc record, or a record id of 0 or less,
		// are read; a null cost type is queried as 0.
		QFilter recordFilter = calRecordName == null || calRecordName.isEmpty()
				? new QFilter("calcrecord", "is null", null).or(new QFilter("calcrecord", "<=", 0L))
				: new QFilter("calcrecord.name", "=", calRecordName);
		// Several entries of one sub-element for a product are summed into one standard price.
		return QueryServiceHelper.queryDataSet(getClass().getName() + ".std", "cad_stdmatcost",
				"material stdproduct,entryentity.subelement stdsubelement,entryentity.stdamount standardprice",
				new QFilter[] { new QFilter("costtype", "=", costTypeId == null ? 0L : costTypeId), recordFilter }, null)
				.groupBy(new String[] { "stdproduct", "stdsubelement" }).sum("standardprice").finish();
	}
}
