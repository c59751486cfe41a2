/*
 * Builds the query for the cost behaviour analysis report and hands it to
 * ProCostBehaviorAnalRptAlgoxService, which produces the report DataSet. query first calls
 * getQueryFilter, which turns the report filter into QFilters and also stores cost type,
 * material-only flag and calculation record in fields. query then passes these fields, the
 * material group settings and the view-subitem flag to the service. If a currency is chosen, query
 * adds that currency id to each row as a constant field. Because the fields are instance state,
 * getQueryFilter must run before the service call in each query.
 */
package kd.macc.aca.report.cost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.aca.algox.report.ProCostBehaviorAnalRptAlgoxService;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本性态分析
 */
public class ProCostBehaviorAnalRptQueryPlugin extends AbstractReportListDataPlugin {

	/**
	 * Stays 0 until a query's filter carries a cost type; getQueryFilter only overwrites it when
	 * one is present.
	 */
	private Long costTypeId = 0L;
	private String calRecordName;
	private Boolean onlyMaterialType = Boolean.FALSE;

	@Override
	public DataSet query(ReportQueryParam param, Object object) throws Throwable {
		FilterInfo filterInfo = param.getFilter();
		// Must run before the service call: besides building the filters, it sets costTypeId,
		// onlyMaterialType and calRecordName, which the call on the next lines reads.
		List<QFilter> queryFilter = getQueryFilter(filterInfo);
		DynamicObject materialGrpStd =  filterInfo.getDynamicObject("materialgrpstd");
		DynamicObjectCollection mulMaterialGroup =  filterInfo.getDynamicObjectCollection("mulmaterialgroup");
		// The view-subitem flag is read through getQueryParam() on the plugin, not from the param
		// argument used for the other filter values.
		DataSet dataSetResult = getService().getDataSetResult(queryFilter, onlyMaterialType, costTypeId, materialGrpStd, mulMaterialGroup, getViewSubitem(),calRecordName);
		long currency = filterInfo.getLong("currency");
		// The currency id is added as a constant expression, so with currency 5 every row gets
		// entrycurrency = 5; with an empty currency no column is added.
		if(!CadEmptyUtils.isEmpty(Long.valueOf(currency))){
			dataSetResult = dataSetResult.addField(String.valueOf(currency),"entrycurrency");
		}
		return dataSetResult;
    }

	/**
	 * Joins the class name and the method name, e.g. method "query" gives
	 * "kd.macc.aca.report.cost.ProCostBehaviorAnalRptQueryPlugin.query".
	 */
	protected String getAlgoKey(String methodName) {
		return this.getClass().getName() + "." + methodName;
	}

	private ProCostBehaviorAnalRptAlgoxService getService() {
		return new ProCostBehaviorAnalRptAlgoxService();
	}

	private boolean getViewSubitem() {
		return getQueryParam().getFilter().getBoolean("viewsubitem");
	}

    private List<QFilter> getQueryFilter(FilterInfo filterInfo) {
        ArrayList<QFilter> qFilters = new ArrayList<>(16);

		DynamicObjectCollection costAccounts = filterInfo.getDynamicObjectCollection("costaccounts");
		// 按是否利润中心核算（accountcosttype 为 C）分组：账簿 -> 核算组织
		Map<Boolean, Map<Long, Long>> costAccountOrgMap = new HashMap<>(16);
		// Splits the chosen books into at most two groups, keyed true for accountcosttype "C". For
		// example, book 1 (C, org 10) and book 2 (other, org 20) give {true: {1→10}, false:
		// {2→20}}.
		for (DynamicObject costAccount : costAccounts) {
			costAccountOrgMap.computeIfAbsent("C".equals(costAccount.getString("accountcosttype")), p -> new HashMap<>()).put(costAccount.getLong("id"), costAccount.getLong("calorg.id"));
		}
        QFilter profitCenterAccountFilter = null;
        QFilter accountFilter = null;
		for (Map.Entry<Boolean, Map<Long, Long>> entry : costAccountOrgMap.entrySet()) {
			Boolean profitCenterAccount = entry.getKey();
			Map<Long, Long> costAccountOrg = entry.getValue();

            // 获取利润中心
			Set<Long> orgs = new HashSet<>(10);
			// The distinct accounting orgs of this group; they are used only when profit centers
			// are resolved from profit center groups.
			orgs.addAll(costAccountOrg.values());
            if(profitCenterAccount) {
                List<Long> profitcenterIds;
                DynamicObjectCollection mulProfitcenter = filterInfo.getDynamicObjectCollection("mulprofitcenter");
                // Explicitly chosen profit centers take priority over groups. With neither chosen,
                // null is passed as the group set, and the helper decides the profit centers for
                // the orgs.
                if(mulProfitcenter != null && !mulProfitcenter.isEmpty()) {
                    profitcenterIds = mulProfitcenter.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
                } else {
                	DynamicObjectCollection profitCenterGroup = filterInfo.getDynamicObjectCollection("mulprofitcentergroup");
                    profitcenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(orgs, profitCenterGroup == null || profitCenterGroup.isEmpty() ? null : profitCenterGroup.stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));
                }
				// The book and org conditions are two independent IN lists, not matched pairwise
				// per book.
				QFilter accountOrgFilter = new QFilter("costaccount", "in", costAccountOrg.keySet());
				accountOrgFilter.and(new QFilter("org", "in", costAccountOrg.values()));

				// A row matches if its own profitcenter is in the list and isotherprofitcenter is
				// true. It also matches if that flag is false and its cost object's profit center
				// is in the list.
				QFilter otherProfitCenterFilter = new QFilter("profitcenter", "in", profitcenterIds);
				otherProfitCenterFilter.and(new QFilter("isotherprofitcenter", "=", true));
				QFilter costObjectProfitCenterFilter = new QFilter("costobject.profitcenter", "in", profitcenterIds);
				costObjectProfitCenterFilter.and(new QFilter("isotherprofitcenter", "=", false));

				QFilter profitCenterFilter = otherProfitCenterFilter.or(costObjectProfitCenterFilter);

				profitCenterAccountFilter = accountOrgFilter.and(profitCenterFilter);
			} else {
				QFilter accountOrgFilter = new QFilter("costaccount", "in", costAccountOrg.keySet());
				accountOrgFilter.and(new QFilter("org", "in", costAccountOrg.values()));
				accountFilter = accountOrgFilter;
			}
		}

		// 解析后的结果为：(利润中心, 组织,核算维度) or（组织,核算维度）
		QFilter filter = null;
        // Combines the two book groups with OR. When no book is selected, both are null, so the
        // list receives a null entry.
        if(profitCenterAccountFilter!=null && accountFilter!=null){
            filter = profitCenterAccountFilter.or(accountFilter);
        }else if(profitCenterAccountFilter!=null){
            filter = profitCenterAccountFilter;
        }else if(accountFilter!=null){
            filter = accountFilter;
        }
        qFilters.add(filter);

		// 区间期间内的数据，不查结束期间之后的数据
        DynamicObject startPeriod = filterInfo.getDynamicObject("startperiod");
        DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
        List<Object> startToEndPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
        qFilters.add(new QFilter("period", "in", startToEndPeriodIds));

        // 成本中心
        DynamicObject costCenter = filterInfo.getDynamicObject("costcenter");
        if(costCenter != null) {
            // Only one cost center can be chosen, so this is an equality test on its id.
            qFilters.add(new QFilter("costcenter", "=", costCenter.getLong("id")));
        }

        // 产品
        DynamicObjectCollection products = filterInfo.getDynamicObjectCollection("products");
        if(products != null && !products.isEmpty()) {
            List<Long> productIds = products.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // Products are matched by the material of each inventory entry's cost object.
            qFilters.add(new QFilter("inventoryentryentity.invcostobject.material.id", "in", productIds));
        }

		DynamicObject costType = filterInfo.getDynamicObject("costtype");
		if(costType != null) {
			costTypeId = costType.getLong("id");
		}

		// These two fields are overwritten on every query, unlike costTypeId.
		onlyMaterialType = filterInfo.getBoolean("onlymaterialtype");
		calRecordName = filterInfo.getString("calcrecord");

		return qFilters;
    }
}
