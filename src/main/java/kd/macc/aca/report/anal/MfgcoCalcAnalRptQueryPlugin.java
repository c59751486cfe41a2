/*
 * Turns the report filter into a MatCalcParam and hands it to MfgcoCalcAnalRptAlgoxService, which
 * produces the rows. When a currency is chosen, its id is added to every row as the constant field
 * entrycurrency.
 */
package kd.macc.aca.report.anal;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.aca.algox.common.MatCalcParam;
import kd.macc.aca.algox.report.MfgcoCalcAnalRptAlgoxService;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 
 * 费用分配与计算对账表查询插件：根据过滤条件组装计算参数并查询报表数据。<br>
 */
public class MfgcoCalcAnalRptQueryPlugin extends AbstractReportListDataPlugin {

	@Override
	public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
		FilterInfo filterInfo = param.getFilter();
		// Org, cost book and period are read without null checks; the form's verifyQuery makes
		// them mandatory.
		MatCalcParam matCalcParam = getMfgcoCalcParam(filterInfo);
		DataSet dataSetResult = getService().getDataSetResult(matCalcParam);
		long currency = filterInfo.getLong("currency");
		if (!CadEmptyUtils.isEmpty(Long.valueOf(currency))) {
			// The id's digits are the field expression, so every row gets that constant; for
			// example, currency 1 yields entrycurrency = 1.
			dataSetResult = dataSetResult.addField(String.valueOf(currency), "entrycurrency");
		}
		return dataSetResult;
	}

	/**
	 * Collects three things: a base filter of org, book and period equality, optional cost center
	 * and cost object ids, and the two checkbox flags.
	 */
	private MatCalcParam getMfgcoCalcParam(FilterInfo filterInfo) {

		MatCalcParam matCalcParam = new MatCalcParam();
		// 核算组织
		ArrayList<QFilter> qFilters = new ArrayList<>(16);
		DynamicObject org = filterInfo.getDynamicObject("org");
		qFilters.add(new QFilter("org", "=", org.getLong("id")));
		// 成本账簿
		DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
		qFilters.add(new QFilter("costaccount", "=", costaccount.getLong("id")));
		matCalcParam.setCostAccountId(costaccount.getLong("id"));
		// 会计期间
		DynamicObject periodObj = filterInfo.getDynamicObject("period");
		qFilters.add(new QFilter("period", "=", periodObj.getLong("id")));
		matCalcParam.setPeriodId(periodObj.getLong("id"));
		// 基础过滤条件
		matCalcParam.setBaseFilter(qFilters);
		// 成本中心 ：
		DynamicObject costcenter = filterInfo.getDynamicObject("costcenter");
		if (costcenter != null) {
			matCalcParam.setCostCenterId(costcenter.getLong("id"));
		}
		// Only present when cost objects were picked; an empty collection, like none, sets no ids.
		DynamicObjectCollection costObjects = filterInfo.getDynamicObjectCollection("costobjects");
		// Only present when cost objects were picked.
		if (costObjects != null && !costObjects.isEmpty()) {
			List<Long> costObjectIds = costObjects.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
			matCalcParam.setCostObjectIds(costObjectIds);
		}
		// 显示子要素
		matCalcParam.setShowSubelement(filterInfo.getBoolean("showsubelement"));
		// 仅显示有差异数据
		matCalcParam.setOnlyShowDiff(filterInfo.getBoolean("onlyshowdiff"));
		
		// 关联查询费用分配单的过滤条件
		ArrayList<QFilter> groupFilters = new ArrayList<>(16);
		// Same group filter that hyperLinkClick builds, so the bills linked from the grid match
		// those the report reconciled against.
		groupFilters.add(GroupCostHelper.getGroupOrgCostaccountQFilter(org.getLong("id"), costaccount.getLong("id"), "cad_mfgfeeallocco"));
		groupFilters.add(new QFilter("period","=",periodObj.getLong("id")));
		matCalcParam.setGroupBaseFilter(groupFilters);

		return matCalcParam;
	}

	/**
	 * A new service per query, so no state carries over between runs.
	 */
	private MfgcoCalcAnalRptAlgoxService getService() {
		return new MfgcoCalcAnalRptAlgoxService();
	}

}
