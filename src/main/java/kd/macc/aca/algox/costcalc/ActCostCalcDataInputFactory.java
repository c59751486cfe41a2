/*
 * Reads cost objects with their main cost object and product type, so main, joint and by-products
 * can be linked, and turns a data-set column into an id set through ActCalcHelper.
 */
package kd.macc.aca.algox.costcalc;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;

/**
 * 实际成本计算取数：成本对象的主产品、联产品、副产品关系
 */
public class ActCostCalcDataInputFactory {

	/**
	 * The cost objects of the given product types (producttype) under the cost-account filter that are one
	 * of the main cost objects or hang on one of them (maincostobject); all of them when no main id is
	 * given. Columns: costObjectId, mainCostObjectId, producttype.
	 */
	public DataSet getMainJoinSideCostobjDsFromMainId(QFilter costaccountFilter, Set<Long> mainCostObjectIds,
			String[] prodTypes) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(costaccountFilter);
		filters.add(new QFilter("producttype", "in", prodTypes));
		// The id-or-maincostobject condition means a set {5} returns object 5 and every object
		// whose main cost object is 5; a null or empty set leaves only the account and
		// product-type conditions.
		if (mainCostObjectIds != null && !mainCostObjectIds.isEmpty()) {
			filters.add(new QFilter("id", "in", mainCostObjectIds).or("maincostobject", "in", mainCostObjectIds));
		}
		return QueryServiceHelper.queryDataSet("getMainJoinSideCostobjDsFromMainId", "cad_costobject",
				"id costObjectId,maincostobject mainCostObjectId,producttype", filters.toArray(new QFilter[0]), null);
	}

	public Set<Long> getLongIdSetFromDs(DataSet dataSet, String field, boolean copy) {
		return ActCalcHelper.getLongIdSetFromDs(dataSet, field, copy);
	}
}
