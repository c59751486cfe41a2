/*
 * Builds the query for the product period cost comparison report and hands it to
 * ProPeriodCostCmpAnalRptAlgoxService. query calls getQueryFilter, which packs everything into one
 * ProPeriodCmpParam. That object holds the QFilter list for org, book, profit centers, cost center
 * and products, the current and comparison period ids, the material group settings and the display
 * flags. query passes it to the service. If a currency is chosen, query then adds that currency id
 * to every row as the constant field entrycurrency.
 */
package kd.macc.aca.report.cost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.aca.algox.common.ProPeriodCmpParam;
import kd.macc.aca.algox.report.ProPeriodCostCmpAnalRptAlgoxService;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 产品期间成本对比分析
 */
public class ProPeriodCostCmpAnalRptQueryPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object object) throws Throwable {
        FilterInfo filterInfo = param.getFilter();
        ProPeriodCmpParam proPeriodCmpParam = getQueryFilter(filterInfo);
        DataSet dataSetResult = getService().getDataSetResult(proPeriodCmpParam);
        long currency = filterInfo.getLong("currency");
        // With currency 5 every row gets entrycurrency = 5; with an empty currency the DataSet is
        // returned unchanged.
        if(!CadEmptyUtils.isEmpty(Long.valueOf(currency))){
            dataSetResult = dataSetResult.addField(String.valueOf(currency),"entrycurrency");
        }
        return dataSetResult;
    }

    private ProPeriodCostCmpAnalRptAlgoxService getService() {
        return new ProPeriodCostCmpAnalRptAlgoxService();
    }

    private ProPeriodCmpParam getQueryFilter(FilterInfo filterInfo) {
        ProPeriodCmpParam proPeriodCmpParam = new ProPeriodCmpParam();
        List<QFilter> qFilters = new ArrayList<>(16);
        // 组织
        DynamicObject org = filterInfo.getDynamicObject("org");
        // The org, book, current period and comparison period are read without null checks, so the
        // filter must supply all four.
        qFilters.add(new QFilter("org", "=", org.getLong("id")));

        // 成本账簿
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
        qFilters.add(new QFilter("costaccount", "=", costaccount.getLong("id")));

        DynamicObject curPeriodObj =  filterInfo.getDynamicObject("curperiod");
        proPeriodCmpParam.setCurPeriod(curPeriodObj.getLong("id"));
        DynamicObject cmpPeriodObj =  filterInfo.getDynamicObject("cmpperiod");
        proPeriodCmpParam.setCmpPeriod(cmpPeriodObj.getLong("id"));
        DynamicObject materialGrpStd =  filterInfo.getDynamicObject("materialgrpstd");
        proPeriodCmpParam.setMaterialGrpStd(materialGrpStd);


        // Profit center filters apply only to books whose accountcosttype is "C"; other books
        // filter by org and book alone.
        if(costaccount != null && "C".equals(costaccount.getString("accountcosttype"))) {
            List<Long> profitcenterIds;
            DynamicObjectCollection mulProfitcenter = filterInfo.getDynamicObjectCollection("mulprofitcenter");
            // Explicitly chosen profit centers take priority. Otherwise they are resolved from the
            // chosen profit center groups within the single selected org, and null is passed when
            // no group is chosen.
            if(mulProfitcenter != null && !mulProfitcenter.isEmpty()) {
                profitcenterIds = mulProfitcenter.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            } else {
            	DynamicObjectCollection profitCenterGroup = filterInfo.getDynamicObjectCollection("mulprofitcentergroup");
                profitcenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(org == null ? null : Collections.singleton(org.getLong("id")), profitCenterGroup == null || profitCenterGroup.isEmpty() ? null : profitCenterGroup.stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));
            }

            // A row matches if its own profitcenter is listed and isotherprofitcenter is true. It
            // also matches if that flag is false and its cost object's profit center is listed.
            QFilter otherProfitCenterFilter = new QFilter("profitcenter", "in", profitcenterIds);
            otherProfitCenterFilter.and(new QFilter("isotherprofitcenter", "=", true));

            QFilter costObjectProfitCenterFilter = new QFilter("costobject.profitcenter", "in", profitcenterIds);
            costObjectProfitCenterFilter.and(new QFilter("isotherprofitcenter", "=", false));

            qFilters.add(otherProfitCenterFilter.or(costObjectProfitCenterFilter));
        }
        DynamicObject costcenter = filterInfo.getDynamicObject("costcenter");
        if(costcenter != null) {
            // The single cost center id is passed as the value of an "in" condition.
            qFilters.add(new QFilter("costcenter", "in", costcenter.getLong("id")));
        }

        // 产品
        DynamicObjectCollection products = filterInfo.getDynamicObjectCollection("products");
        if(products != null && !products.isEmpty()) {
            List<Long> productIds = products.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // Products are matched on the material of each entry's related cost object. An empty
            // selection adds no condition, so all products are included.
            qFilters.add(new QFilter("entryentity.relacostobject.material", "in", productIds));
        }

        DynamicObjectCollection mulMaterialGroup = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
        // When the filter has no material group collection, the setter is not called.
        if(mulMaterialGroup != null) {
            proPeriodCmpParam.setMulMaterialGroup(mulMaterialGroup);
        }
        proPeriodCmpParam.setIsElementDetail(filterInfo.getBoolean("iselementdetail"));
        proPeriodCmpParam.setIsMaterialDetail(filterInfo.getBoolean("ismaterialdetail"));
        proPeriodCmpParam.setOnlyMaterialType(filterInfo.getBoolean("onlymaterialtype"));
        proPeriodCmpParam.setViewSubitem(filterInfo.getBoolean("viewsubitem"));
        // The filter list is attached last, after all conditions, including the optional ones,
        // have been added.
        proPeriodCmpParam.setQueryFilter(qFilters);
        return proPeriodCmpParam;
    }
}
