/*
 * Builds the terminal WIP material check report by reading allocation rows from
 * aca_terminalwipmatallco and stacking subtotal rows beneath them. Rows are picked by explicit
 * entry ids, or else by the filter form plus optional check-bill ids resolved to entry ids. From
 * the detail rows it derives cost-center subtotals (orderby 1), profit-center subtotals for cost
 * accounts of type 'C' (orderby 2), cost-account subtotals (orderby 3) and grand totals per check
 * type (orderby 4). Detail rows keep orderby 0. Null columns are added so all sets share the
 * detail columns before they are unioned and sorted.
 */
package kd.macc.aca.report.wipcostcheck;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class TerminalWipMatCheckQueryPlugin extends AbstractReportListDataPlugin {


    //含有空利润中心的小账号核算成本
    private static final String[] addNullProfitCcSmallFile = {"orgcol", "periodcol", "costaccountcol",
            "profitcenternum", "profitcentername", "costcenternum", "costcentername", "srcbillnumber",
            "srcbillrow", "material", "matversion", "auxpty", "costobject", "source", "entryid", "unit"};

    //含有空成本中心的小账号核算成本
    private static final String[] addNullSmallFile = {"orgcol", "periodcol", "costaccountcol",
            "profitcenternum", "profitcentername", "costcenternum", "costcentername", "srcbillnumber",
            "srcbillrow", "material", "matversion", "auxpty", "costobject", "source", "entryid", "unit"};

    /**
     * Null columns for the grand-total rows, which are grouped only by check type and so lack
     * every identifying column, including cost account and cost center.
     */
    private static final String[] addNullSumFile = {"orgcol", "periodcol", "costaccountcol",
            "profitcenter", "profitcenternum", "profitcentername", "costcenter", "costcenternum", "costcentername",
            "srcbillnumber", "srcbillrow", "material", "matversion", "auxpty", "costobject", "source", "entryid",
            "costaccount", "unit"};

    /**
     * First grouping level: one row per allocation entry, averaging qty and amount but summing
     * calqty. Three rows of one entry with qty 10, amount 50 and calqty 2, 3, 5 become qty 10,
     * amount 50, calqty 10.
     */
    private static final String[] groupEntryIdFile = {"costaccount", "costcenter", "profitcenter", "unit", "checktype", "entryid"};

    private static final String[] groupProfitCenterFile = {"costaccount", "profitcenter", "checktype"};

    private static final String[] groupCenterFile = {"costaccount", "profitcenter", "costcenter", "checktype"};

    private static final String[] groupCostAccountFile = {"costaccount", "checktype"};

    //含有空利润中心的小账号核算成本（第一层）
    private static final String[] addNullCostAccountFile = {"orgcol", "periodcol", "costaccountcol",
            "profitcenter", "profitcenternum", "profitcentername", "costcenter", "costcenternum", "costcentername",
            "srcbillnumber", "srcbillrow", "material", "matversion", "auxpty", "costobject", "source", "entryid", "unit"};


    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        // Explicit entry ids take priority, and the filter form is then ignored entirely.
        Object entryids = param.getCustomParam().get("entryids");
        List<QFilter> queryFilter = new ArrayList<>(10);
        if (entryids != null) {
            queryFilter.add(new QFilter("entryid", "in", entryids));
        } else {
            FilterInfo filterInfo = param.getFilter();
            queryFilter = getQueryFilter(filterInfo);
            // Check-bill ids are resolved to their entry ids; when the bills have no entries, the
            // in condition gets an empty set.
            Object ids = param.getCustomParam().get("ids");
            if (ids != null) {
                DataSet rows = QueryServiceHelper.queryDataSet("getentryIds",
                        "aca_terminalwipmatcheck", "entryentity.id as entryid", new QFilter[]{new QFilter("id", "in", ids)}, null);
                HashSet<Long> entryIdsSet = new HashSet<>();
                while (rows.hasNext()) {
                    Row row = rows.next();
                    entryIdsSet.add(row.getLong("entryid"));
                }
                rows.close();
                queryFilter.add(new QFilter("entryid", "in", entryIdsSet));
            }
        }
        String selectSql = getQuerySql();
        DataSet allocDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("query"), "aca_terminalwipmatallco"
                , selectSql, queryFilter.toArray(new QFilter[0]), null);
        //成本中心（小）分配
        DataSet smallSumDataSet = allocDataSet.copy().groupBy(groupEntryIdFile).avg("qty")
                .avg("amount").sum("calqty").finish()
                .groupBy(groupCenterFile).sum("qty")
                .sum("amount").sum("calqty").finish();
        //利润中心汇总
        //类型为小且利润中心号相同
        DataSet profitCenterSumDataSet = allocDataSet.copy().filter("accountcosttype='C'").groupBy(groupEntryIdFile).avg("qty").avg("amount")
                .sum("calqty").finish()
                .groupBy(groupProfitCenterFile)
                .sum("qty").sum("amount").sum("calqty").min("costcenter").finish().addField("2", "orderby")
                .addNullField(addNullProfitCcSmallFile);
        //小账号核算成本汇总(第一层次)
        DataSet costAccountDataSet = smallSumDataSet.copy().groupBy(groupCostAccountFile).sum("qty").sum("amount")
                .sum("calqty").finish().addField("3", "orderby")
                .addNullField(addNullCostAccountFile);
        //成本中心（小）分配汇总
        smallSumDataSet = smallSumDataSet.addField("1", "orderby").addNullField(addNullSmallFile);
        //合计行

        DataSet sumLineDataSet = smallSumDataSet.copy().groupBy(new String[]{"checktype"}).sum("qty").sum("amount")
                .sum("calqty").finish().addField("4", "orderby").addNullField(addNullSumFile);

        // accountcosttype is dropped because none of the aggregate sets carry it, and every union
        // member is selected with this same column list so their columns line up.
        List<String> fieldNameList = Lists.newArrayList(allocDataSet.getRowMeta().getFieldNames());
        fieldNameList.remove("accountcosttype");
        String[] fieldNames = fieldNameList.toArray(new String[0]);
        //汇总合并排序
        allocDataSet = allocDataSet.select(fieldNames).union(new DataSet[]{smallSumDataSet.select(fieldNames), profitCenterSumDataSet.select(fieldNames),
                        costAccountDataSet.select(fieldNames)}).orderBy(new String[]{"costaccount", "costcenter desc", "profitcenter desc", "orderby", "srcbillnumber", "srcbillrow"
                        , "costobject", "unit"})
                .union(sumLineDataSet.select(fieldNames));
        return allocDataSet;
    }


    /**
     * query相关数据
     */
    private String getQuerySql() {
        // The constant 0 for orderby marks detail rows, so they sort ahead of subtotal rows (1 to
        // 3) within the same cost account, cost center and profit center.
        return "org.name as orgcol," +
                "period.name as periodcol," +
                "costaccount," +
                "costaccount.accountcosttype accountcosttype," +
                "costaccount.name as costaccountcol," +
                "costcenter," +
                "costcenter.number as costcenternum,costcenter.name as costcentername," +
                "srcbillnumber,srcbillrow,material,matversion,auxpty,unit," +
                "qty," +
                "amount,costobject,costobject.profitcenter profitcenter,costobject.profitcenter.number as profitcenternum," +
                "costobject.profitcenter.name as profitcentername," +
                "calqty," +
                "source,entryid,checktype,0 as orderby";
    }

    /**
     * Builds a query key from the runtime class name and the given method name, e.g.
     * "<class>.query".
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }


    /**
     * 根据过滤条件构建查询过滤条件
     */
    private List<QFilter> getQueryFilter(FilterInfo filterInfo) {
        // For cost accounts where GroupCostHelper.isEliminPrice returns true, the helper's group
        // filter replaces the separate org and cost-account conditions. Period is always filtered,
        // and cost center, material and cost object are added only when chosen on the form.
        ArrayList<QFilter> qFilters = new ArrayList<>(16);
        DynamicObject accountorg = filterInfo.getDynamicObject("accountorg");
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
        DynamicObject period = filterInfo.getDynamicObject("period");
        if (GroupCostHelper.isEliminPrice(costaccount.getLong("id"))) {
            QFilter grpFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(accountorg.getLong("id"),
                    costaccount.getLong("id"), "aca_terminalcalwizards");
            qFilters.add(grpFilter);
        } else {
            qFilters.add(new QFilter("org", "=", accountorg.getPkValue()));
            qFilters.add(new QFilter("costaccount", "=", costaccount.getPkValue()));
        }
        qFilters.add(new QFilter("period", "=", period.getPkValue()));

        DynamicObjectCollection costCenters
                = filterInfo.getDynamicObjectCollection("costcenter");
        if (!CadEmptyUtils.isEmpty(costCenters)) {
            List<Long> costCenterIds = costCenters.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            qFilters.add(new QFilter("costcenter", "in", costCenterIds));
        }

        DynamicObjectCollection materials
                = filterInfo.getDynamicObjectCollection("materials");
        if (!CadEmptyUtils.isEmpty(materials)) {
            List<Long> materialIds = materials.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            qFilters.add(new QFilter("material", "in", materialIds));
        }

        DynamicObjectCollection costobjectf
                = filterInfo.getDynamicObjectCollection("costobjectf");
        if (!CadEmptyUtils.isEmpty(costobjectf)) {
            List<Long> costobjectIds = costobjectf.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            qFilters.add(new QFilter("costobject", "in", costobjectIds));
        }

        //小账号核算体系
        if (costaccount != null && "C".equals(costaccount.getString("accountcosttype"))) {
            DynamicObjectCollection profitcenter
                    = filterInfo.getDynamicObjectCollection("profitcenter");
            if (!CadEmptyUtils.isEmpty(profitcenter)) {
                List<Long> profitcenterIds = profitcenter.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
                qFilters.add(new QFilter("costobject.profitcenter", "in", profitcenterIds));
            } else {
                DynamicObjectCollection profitCenterGroups = filterInfo.getDynamicObjectCollection("mulprofitcentergroup");
                Set<Long> groupIds = CadEmptyUtils.isEmpty(profitCenterGroups) ? null : profitCenterGroups.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                List<Long> ids = ProfitCenterHelper.getProfitCenterIdsByGroup(Collections.singleton(accountorg.getLong("id")), groupIds);
                qFilters.add(new QFilter("costobject.profitcenter", "in", ids));
            }
        }
        return qFilters;
    }

}
