/*
 * Builds the manufacturing fee allocation report data from aca_mfgfeeallocco bills. query turns
 * the filter into conditions on org, cost account, period range and benefiting cost center, and
 * reads one row per bill entry. It then sums allocamount either per bill, period and cost object
 * or, when isproductgroup is set, per product only. Both shapes return the same columns, so the
 * report layout does not change between them.
 */
package kd.macc.aca.report.feealloc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 制造费用分配到(产品成本对象-汇总)报表取数：按受益成本中心、成本对象汇总制造费用分配单的分配金额，
 * 按产品汇总时不分单据、期间和成本对象
 */
public class MfgFeeAllocCostObjectRptQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Grouping per bill entry key. Entries of one bill with the same cost center and cost object
     * are merged into one sum.
     */
    private static final String[] BILL_GROUP = { "orgnum", "allocbillno", "period", "benefcostcenter", "costobject",
            "material", "producttype" };

    /**
     * Product grouping drops bill, period and cost object, so amounts from all bills and periods
     * in range add up per cost center and material.
     */
    private static final String[] PRODUCT_GROUP = { "orgnum", "benefcostcenter", "material", "producttype" };

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        FilterInfo filter = queryParam.getFilter();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", filter.getLong("org")));
        filters.add(new QFilter("costaccount", "=", filter.getLong("costaccount")));
        DynamicObject beginPeriod = filter.getDynamicObject("beginperiod");
        if (beginPeriod != null) {
            // The range is matched on dates: a bill is kept when its period begins no earlier than
            // the begin period and ends no later than the end period. Without a begin or end
            // period, that side is open.
            filters.add(new QFilter("period.begindate", ">=", beginPeriod.getDate("begindate")));
        }
        DynamicObject endPeriod = filter.getDynamicObject("endperiod");
        if (endPeriod != null) {
            filters.add(new QFilter("period.enddate", "<=", endPeriod.getDate("enddate")));
        }
        DynamicObject benefCostCenter = filter.getDynamicObject("benefcostcenter");
        if (benefCostCenter != null) {
            filters.add(new QFilter("entryentity.benefcostcenter", "=", benefCostCenter.getLong("id")));
        }
        // The aliases give entry fields flat names, which the grouping arrays and the select below
        // refer to.
        String fields = "org orgnum,billno allocbillno,period,entryentity.benefcostcenter benefcostcenter,"
                + "entryentity.costobject costobject,entryentity.costobject.material material,"
                + "entryentity.costobject.producttype producttype,entryentity.allocamount allocamount";
        DataSet bills = QueryServiceHelper.queryDataSet(getClass().getName(), "aca_mfgfeeallocco", fields,
                filters.toArray(new QFilter[0]), null);
        if (filter.getBoolean("isproductgroup")) {
            // An empty bill number and 0 for period and cost object keep the column list of the
            // per-bill result.
            return bills.groupBy(PRODUCT_GROUP).sum("allocamount").finish()
                    .select("orgnum,'' allocbillno,0L period,benefcostcenter,0L costobject,material,producttype,allocamount")
                    .orderBy(new String[] { "benefcostcenter", "material" });
        }
        // Sorted by bill number so each bill's entries stay together.
        return bills.groupBy(BILL_GROUP).sum("allocamount").finish()
                .orderBy(new String[] { "allocbillno", "benefcostcenter", "costobject" });
    }
}
