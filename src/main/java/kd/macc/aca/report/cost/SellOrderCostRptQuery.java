/*
 * Builds a report that links released sales order lines to the production order entries and
 * cost-calculation results sharing their tracking number. query reads the report's filter flags
 * and loads sales lines first. When the order-cost flag is false it returns those lines joined
 * only to summed completion amounts. Otherwise it loads production entries from the entity named
 * by the custom parameter "srcBillEntity" and builds cost rows at one of three detail levels. It
 * then left-joins the sales lines to them by tracking number. The private helpers turn the same
 * FilterInfo into the query filters for each source.
 */
package kd.macc.aca.report.cost;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;

/**
 * 成本中心-销售订单成本报表
 */
public class SellOrderCostRptQuery extends AbstractReportListDataPlugin {

    /**
     * 销售订单
     */
    private static final String SALE_ORDER_PRO="id AS saleid,org AS saleorg,billno AS salebillno,billentry.seq AS rowseq,billentry.configuredcode AS configuredcode," +
            "billentry.tracknumber AS tracknumber," +
            "billentry.materialmasterid as salemat,billentry.material AS hiddenmaterial,billentry.auxpty AS auxpty,billentry.unit AS unit," +
            "billentry.qty as qty,billentry.baseunit AS baseunit,billentry.baseqty AS baseqty,0 AS ordercost";

    /**
     * 生产订单
     */
    private static final String PRO_ORDER_PRO="org AS manuorg,billno AS probillno,treeentryentity.id AS probillid,treeentryentity.seq As prorowseq,treeentryentity.configuredcode AS configcode," +
            "treeentryentity.tracknumber AS tracknum,treeentryentity.taskstatus AS bizstatus,treeentryentity.material hiddenpromat," +
            "treeentryentity.material.masterid AS promat,treeentryentity.auxproperty AS proauxpty,treeentryentity.unit as probaseunit," +
            "treeentryentity.baseqty AS probaseqty,treeentryentity.beginbookdate AS transmittime,treeentryentity.endworktime AS endworktime";

    /**
     * Aliases from PRO_ORDER_PRO. query appends each join's new columns to this list in place, so
     * every later select also carries the columns the previous join produced.
     */
    private List<String> proShowPros=Lists.newArrayList("manuorg", "probillno", "probillid", "prorowseq",
            "configcode", "tracknum", "bizstatus", "hiddenpromat", "promat", "proauxpty", "probaseunit", "probaseqty",
            "transmittime", "endworktime");

    /**
     * Aliases from SALE_ORDER_PRO without the constant ordercost column. The ordercost column is
     * appended only after the order-cost dataset has been joined in.
     */
    private List<String> saleShowPros=Lists.newArrayList("saleid", "saleorg", "salebillno", "rowseq", "configuredcode",
            "tracknumber", "salemat", "hiddenmaterial", "auxpty", "unit", "qty", "baseunit", "baseqty");

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object params) {
        // 是否显示成本要素
        Boolean isShowSubElement=showSubelement(reportQueryParam);
        // 是否显示物料
        Boolean isShowMaterial=showMaterialDetail(reportQueryParam);
        //生产订单，到达终点单据
        String srcBillEntity=reportQueryParam.getCustomParam().get("srcBillEntity").toString();

        // Right-side columns of the final join. On the early-return path it holds only ordercost;
        // otherwise it receives the whole of proShowPros at the end of the chosen branch.
        List<String> proShowProperties= Lists.newArrayList();
        // Key passed to every queryDataSet call here, made from the class name plus ".query".
        String algoKey=this.getClass().getName()+".query";
        // 销售订单
        DataSet saleDataSet= QueryServiceHelper.queryDataSet(algoKey,"sm_salorder",SALE_ORDER_PRO,new QFilter[]{getSaleQFilter(reportQueryParam)},"bizdate desc");
        // Assigned by the early-return path or by exactly one of the three branches below, so it
        // is set before the final join reads it.
        DataSet proFinialDs=null;
        // 不显示订单成本
        if(!showOrderCost(reportQueryParam))
        {
            // Matches the alias the grouping below gives to the summed completion amount.
            proShowProperties.add("ordercost");
            String showCostSql="costobject.configuredcode AS configcode,costobject.tracknumber AS tracknum,costobject.material AS promat,entryentity.pdcurrqty AS inputqty," +
                    "entryentity.pdcurramount AS inputamt,entryentity.currcomqty AS finishqty,entryentity.currcomamount AS finishAmt";
            // Only finalResult entries are read. They are grouped by material, configuration code
            // and tracking number, but the join matches only material and tracking number. For
            // example, two configuration codes under one material and tracking number give each
            // matching sales line two rows.
            DataSet costDataSet=QueryServiceHelper.queryDataSet(algoKey,"aca_calcresult",showCostSql,new QFilter[]{getCostQFilter(reportQueryParam),new QFilter("entryentity.type","=","finalResult")},"");
            // 生产物料汇总
            proFinialDs=costDataSet.groupBy(new String[]{"promat","configcode","tracknum"}).sum("finishamt","ordercost").finish();
            // 销售订单追溯完工入库成本
            return saleDataSet.leftJoin(proFinialDs).on("salemat","promat").on("tracknumber","tracknum")
                    .select(saleShowPros.toArray(new String[0]),proShowProperties.toArray(new String[0])).finish().orderBy(new String[]{"saleid desc"});
        }
        //生产订单
        DataSet proDataSet=QueryServiceHelper.queryDataSet(algoKey,srcBillEntity,PRO_ORDER_PRO,new QFilter[]{getProQFilter(reportQueryParam)},"");
        // Neither detail flag is set, so each production entry gets one row of cost totals.
        if(!isShowSubElement&&!isShowMaterial)
        {
            // costobject.probill is aliased probillno, but later joins match it against the
            // production entry id (probillid), not the bill number.
            String showCostSql="costobject.probill AS probillno,costobject.configuredcode AS configcode,costobject.tracknumber AS tracknumber,costobject.material AS material," +
                    "entryentity.pdcurrqty AS inputqty,entryentity.pdcurramount AS inputamt,entryentity.currcomqty AS finishqty," +
                    "entryentity.currcomamount AS finishAmt,entryentity.pdendqty AS pdendqty,entryentity.pdendamount AS pdendamount,entryentity.endadjqty AS endadjqty,entryentity.endadjamt AS endadjamt,period";

            // Like the early path, only finalResult entries are read, so every total here comes
            // from final results.
            DataSet costDataSet=QueryServiceHelper.queryDataSet(algoKey,"aca_calcresult",showCostSql,new QFilter[]{getCostQFilter(reportQueryParam),new QFilter("entryentity.type","=","finalResult")},"");
            // The copy feeds the entry-level totals and the order-cost totals. The period-end
            // grouping below takes one more copy for its own pass.
            DataSet costCopyDs=costDataSet.copy();
            // 费用汇汇总 生产订单 分录行
            DataSet costSumDataSet=costCopyDs.groupBy(new String[]{"probillno","material","configcode","tracknumber"}).sum("inputqty").sum("inputamt").sum("finishqty").sum("finishamt").finish();
            // 销售订单成本汇总
            DataSet orderCostDataSet=costCopyDs.groupBy(new String[]{"material","tracknumber"}).sum("finishamt","ordercost").finish();
            // 依据最大会计期 获取 期末信息
            DataSet finalMaxPeriodDataSet = costCopyDs.copy().groupBy(new String[]{"probillno","material", "configcode", "tracknumber"})
                    .maxP("period", "pdendqty+endadjqty", "pdendqty").maxP("period", "pdendamount+endadjamt", "pdendamount").finish()
                     .select(new String[]{"probillno","material", "configcode", "tracknumber", "pdendqty", "pdendamount"});

            // 生产订单 关联 费用汇总
            DataSet proCostSumDs=proDataSet.leftJoin(costSumDataSet).on("tracknum","tracknumber").on("probillid","probillno")
                    .select(proShowPros.toArray(new String[0]),new String[]{"inputqty", "inputamt", "finishqty", "finishamt"}).finish();
            // These columns are appended only after the select above has run. That join therefore
            // projects only production columns, while the period-end join after it also keeps the
            // four totals.
            proShowPros.addAll(Lists.newArrayList("inputqty", "inputamt", "finishqty", "finishamt"));

            // 销售订单 关联 订单成本
            saleDataSet=saleDataSet.leftJoin(orderCostDataSet).on("salemat","material").on("tracknumber","tracknumber")
                    .select(saleShowPros.toArray(new String[0]),new String[]{"ordercost"}).finish();

            // From here on, the sales side already carries ordercost, so the final join takes it
            // from the left dataset.
            saleShowPros.add("ordercost");

            // 关联 期末成本
            proFinialDs=proCostSumDs.leftJoin(finalMaxPeriodDataSet).on("probillid","probillno").on("promat","material").on("tracknum","tracknumber")
                    .on("configcode","configcode").select(proShowPros.toArray(new String[0]),new String[]{"pdendqty","pdendamount"}).finish();
            // The period-end values come from the latest period per group, with end adjustments
            // added. For example, 8 plus 2 at the greatest period gives pdendqty 10.
            proShowPros.addAll(Lists.newArrayList("pdendqty","pdendamount"));
            // Hands the accumulated production and cost columns to the final select.
            proShowProperties.addAll(proShowPros);

        }
        else if(isShowSubElement&&!isShowMaterial)
        {
            // Adds element, subelement, submaterial and entry type to the read columns so that
            // costs can be broken down by cost element.
            String showCostSql="costobject.probill AS probillno,costobject.configuredcode AS configcode,costobject.tracknumber AS tracknumber,costobject.material AS material,entryentity.element AS element," +
                    "entryentity.subelement AS subelement,entryentity.submaterial AS submat,entryentity.pdcurrqty AS inputqty,entryentity.pdcurramount AS inputamt," +
                    "entryentity.currcomqty AS finishqty,entryentity.currcomamount AS finishAmt,entryentity.pdendqty as pdendqty,entryentity.pdendamount pdendamount," +
                    "entryentity.endadjqty AS endadjqty,entryentity.endadjamt AS endadjamt,period,entryentity.type AS type";
            // Unlike the first branch, no type filter is applied here, so input and completion
            // totals include every entry type. Order cost is limited to finalResult in memory
            // through the filter on type.
            DataSet costDataSet=QueryServiceHelper.queryDataSet(algoKey,"aca_calcresult",showCostSql,new QFilter[]{getCostQFilter(reportQueryParam)},"");
            // One copy serves all three groupings in this branch.
            DataSet costCopyDs=costDataSet.copy();
            // 费用汇汇总 生产订单 分录行 成本要素
            DataSet costSumDataSet=costCopyDs.groupBy(new String[]{"probillno","material","configcode","tracknumber","subelement","element"})
                    .sum("inputqty").sum("inputamt").sum("finishqty").sum("finishamt").finish();
            // 销售订单成本汇总
            DataSet orderCostDataSet=costCopyDs.filter("type='finalResult'").groupBy(new String[]{"material","tracknumber"}).sum("finishamt","ordercost").finish();
            // 关联销售分录
            saleDataSet=saleDataSet.leftJoin(orderCostDataSet).on("salemat","material").on("tracknumber","tracknumber")
                    .select(saleShowPros.toArray(new String[0]),new String[]{"ordercost"}).finish();
            // Later selects on the sales side include ordercost from this point.
            saleShowPros.add("ordercost");
            // 依据最大会计期 获取 期末信息
            DataSet finalMaxPeriodDataSet = costCopyDs.groupBy(new String[]{"probillno","material", "configcode", "tracknumber","subelement","submat"})
                    .maxP("period", "pdendqty+endadjqty", "pdendqty").maxP("period", "pdendamount+endadjamt", "pdendamount").finish()
                    .select(new String[]{"probillno","material", "tracknumber", "configcode", "subelement","submat", "pdendqty", "pdendamount"});

            // End values are first taken at the latest period per submaterial and then summed per
            // subelement. For example, submaterials ending at 30 and 20 under one subelement give
            // pdendamount 50.
            finalMaxPeriodDataSet=finalMaxPeriodDataSet.groupBy(new String[]{"probillno","material", "configcode",
                    "tracknumber", "subelement"}).sum( "pdendqty").sum( "pdendamount").finish();
            // 生产订单 关联 费用汇总
            DataSet proCostSumDs=proDataSet.leftJoin(costSumDataSet).on("tracknum","tracknumber").on("probillid","probillno")
                    .select(proShowPros.toArray(new String[0]),new String[]{"subelement","element", "inputqty", "inputamt", "finishqty", "finishamt"}).finish();
            // The element columns must be in the list before the next join, because that join
            // matches on subelement.
            proShowPros.addAll(Lists.newArrayList("subelement","element", "inputqty", "inputamt", "finishqty", "finishamt"));
            // 关联 期末成本
            proFinialDs=proCostSumDs.leftJoin(finalMaxPeriodDataSet).on("probillid","probillno").on("promat","material").on("configcode","configcode").on("tracknum","tracknumber").on("subelement","subelement")
                    .select(proShowPros.toArray(new String[0]),new String[]{"pdendqty","pdendamount"}).finish();
            // pdendqty and pdendamount reach the final select through this list.
            proShowPros.addAll(Lists.newArrayList("pdendqty","pdendamount"));
            // Hands the accumulated production and cost columns to the final select.
            proShowProperties.addAll(proShowPros);
        }
        else if(isShowMaterial)
        {
            // Adds the submaterial auxiliary property so that cost rows can be keyed down to
            // individual material detail.
            String showCostSql="costobject.probill AS probillno,costobject.configuredcode AS configcode,costobject.tracknumber AS tracknumber,costobject.material AS material,entryentity.element AS element," +
                    "entryentity.subelement AS subelement,entryentity.submaterial AS submat,entryentity.subauxpty AS submatauxpty,entryentity.pdcurrqty AS inputqty,entryentity.pdcurramount AS inputamt," +
                    "entryentity.currcomqty AS finishqty,entryentity.currcomamount AS finishAmt,entryentity.pdendqty as pdendqty,entryentity.pdendamount pdendamount," +
                    "entryentity.endadjqty AS endadjqty,entryentity.endadjamt AS endadjamt,period,entryentity.type AS type";
            // As in the element branch, all entry types are read, and only the order-cost sum
            // filters to finalResult.
            DataSet costDataSet=QueryServiceHelper.queryDataSet(algoKey,"aca_calcresult",showCostSql,new QFilter[]{getCostQFilter(reportQueryParam)},"");
            // One copy serves all three groupings in this branch.
            DataSet costCopyDs=costDataSet.copy();
            // 费用汇汇总 生产订单 分录行 成本要素
            DataSet costSumDataSet=costCopyDs.groupBy(new String[]{"probillno","material","configcode","tracknumber","subelement","element","submat","submatauxpty"})
                    .sum("inputqty").sum("inputamt").sum("finishqty").sum("finishamt").finish();
            // 销售订单成本汇总
            DataSet orderCostDataSet=costCopyDs.filter("type='finalResult'").groupBy(new String[]{"material","tracknumber"}).sum("finishamt","ordercost").finish();
            // 关联销售分录
            saleDataSet=saleDataSet.leftJoin(orderCostDataSet).on("salemat","material").on("tracknumber","tracknumber")
                    .select(saleShowPros.toArray(new String[0]),new String[]{"ordercost"}).finish();
            // Later selects on the sales side include ordercost from this point.
            saleShowPros.add("ordercost");

            // 依据最大会计期 获取 期末信息
            DataSet finalMaxPeriodDataSet = costCopyDs.groupBy(new String[]{"probillno","material", "configcode", "tracknumber","subelement","element","submat","submatauxpty"})
                    .maxP("period", "pdendqty+endadjqty", "pdendqty").maxP("period", "pdendamount+endadjamt", "pdendamount").finish()
                    .select(new String[]{"probillno","material", "tracknumber", "subelement","element","submat","submatauxpty", "configcode", "pdendqty", "pdendamount"});

            // 生产订单 关联 费用汇总
            DataSet proCostSumDs=proDataSet.leftJoin(costSumDataSet).on("tracknum","tracknumber").on("probillid","probillno")
                    .select(proShowPros.toArray(new String[0]),new String[]{"subelement","element","submat","submatauxpty", "inputqty", "inputamt", "finishqty", "finishamt"}).finish();
            // In this branch the period-end rows are matched down to submaterial and its auxiliary
            // property, so each detail row gets its own balance.
            proShowPros.addAll(Lists.newArrayList("subelement","element","submat","submatauxpty", "inputqty", "inputamt", "finishqty", "finishamt"));

            // 关联 期末成本
            proFinialDs=proCostSumDs.leftJoin(finalMaxPeriodDataSet).on("probillid","probillno").on("promat","material").on("tracknum","tracknumber")
                    .on("configcode","configcode").on("subelement","subelement").on("element","element").on("submat","submat").on("submatauxpty","submatauxpty")
                    .select(proShowPros.toArray(new String[0]),new String[]{"pdendqty","pdendamount"}).finish();
            // End values are taken per full detail key with no further roll-up, unlike the element
            // branch.
            proShowPros.addAll(Lists.newArrayList("pdendqty","pdendamount"));
            // The final join matches only on tracking number, so each sales line repeats for every
            // production or cost row sharing it. For example, two entries with three element rows
            // each give six rows per sales line.
            proShowProperties.addAll(proShowPros);
        }

        // 销售订单 关联生产订单
        return saleDataSet.leftJoin(proFinialDs).on("tracknumber","tracknum")
                .select(saleShowPros.toArray(new String[0]),proShowProperties.toArray(new String[0])).finish().orderBy(new String[]{"saleid desc"});
    }

    /**
     * The cast result is unboxed by the negation in query, so the filter must supply a value for
     * showordercost.
     */
    private Boolean showOrderCost(ReportQueryParam reportQueryParam)
    {
        FilterInfo filterInfo=reportQueryParam.getFilter();
        return (Boolean) CalcRptHelper.getFilterItemValue(filterInfo,"showordercost");
    }


    /**
     * Unboxed in query's branch tests, so the filter must supply a value for showsubelement.
     */
    private Boolean showSubelement(ReportQueryParam reportQueryParam)
    {
        FilterInfo filterInfo=reportQueryParam.getFilter();
        return (Boolean) CalcRptHelper.getFilterItemValue(filterInfo,"showsubelement");
    }

    /**
     * Unboxed in query's branch tests, so the filter must supply a value for showmaterialdetail.
     */
    private Boolean showMaterialDetail(ReportQueryParam reportQueryParam)
    {
        FilterInfo filterInfo=reportQueryParam.getFilter();
        return (Boolean) CalcRptHelper.getFilterItemValue(filterInfo,"showmaterialdetail");
    }
    /**
     * 获取成本中心 结果单表相关过滤条件
     */
    private QFilter getCostQFilter(ReportQueryParam queryParam)
    {
        // Applied to cost-result reads at every detail level. Each condition is added whether or
        // not its value is present.
        FilterInfo filterInfo=queryParam.getFilter();
        Object val=null;

        val=CalcRptHelper.getFilterItemValue(filterInfo,"org");
        QFilter qFilter=new QFilter("org","=",val);

        // 成本账簿
        val=CalcRptHelper.getFilterItemValue(filterInfo,"costaccount");
        qFilter.and("costaccount","=",val);

        // 追溯跟踪号
        val=CalcRptHelper.getFilterItemValue(filterInfo,"ftracknumber");
        // Uses the same ftracknumber filter item as the sales and production filters, so all three
        // sources are cut to the same tracking numbers.
        qFilter.and("costobject.tracknumber","in",val);

        return qFilter;
    }

    // 销售订单 过滤条件
    private QFilter getSaleQFilter(ReportQueryParam queryParam)
    {
        // Only the sales organisation condition is always added. Every other condition is skipped
        // when its filter value is null.
        FilterInfo filterInfo=queryParam.getFilter();
        Object val=null;

        // 销售组织
        val=CalcRptHelper.getFilterItemValue(filterInfo,"fsaleorg");
        QFilter qFilter=new QFilter("billentry.salesorg", "=", val);

        // 销售订单编码
        val=CalcRptHelper.getFilterItemValue(filterInfo,"fsalebillno");
        // The values are matched against the order id, not the bill number.
        if(val!=null)
        qFilter.and("id","in",val);

        // 销售物料
        val=CalcRptHelper.getFilterItemValue(filterInfo,"fsalemat");
        if(val!=null)
        qFilter.and("billentry.materialmasterid","in",val);

        // 追溯跟踪号
        val= CalcRptHelper.getFilterItemValue(filterInfo,"ftracknumber");
        if(val!=null)
        qFilter.and("billentry.tracknumber","in",val);

        // 订单日期(开始)
        val=CalcRptHelper.getFilterItemValue(filterInfo,"salestartdate");
        if(val!=null)
            qFilter.and("bizdate",">=",val);
        // 订单日期(结束)=日期+1(小于)
        val=CalcRptHelper.getFilterItemValue(filterInfo,"saleenddate");
        // The end date is made exclusive by moving it one day later. For example, an end date of
        // 31 March gives bizdate < 1 April, so any time on 31 March still passes. Calendar.add
        // rolls over month and year boundaries.
        if(val!=null)
        {
            Date saleEndDate=(Date) val;
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(saleEndDate);
            calendar.add(Calendar.DATE,1);
            saleEndDate=calendar.getTime();
            qFilter.and("bizdate","<",saleEndDate);
        }
        // Only sales orders with bill status C are loaded.
        qFilter.and("billstatus","=","C");
        return qFilter;
    }

    // 生产订单的过滤条件
    private QFilter getProQFilter(ReportQueryParam queryParam)
    {
        FilterInfo filterInfo=queryParam.getFilter();
        Object val=null;
        // 追溯跟踪号
        val=CalcRptHelper.getFilterItemValue(filterInfo,"ftracknumber");
        // The tracking number condition is always added, like the other two filters.
        QFilter qFilter=new QFilter("treeentryentity.tracknumber", "in", val);

        // 到达终点订单主键
        val=queryParam.getCustomParam().get("srcbillid");
        // The custom parameter is cast to ArrayList. An empty list adds no condition, so every
        // entry is kept rather than none.
        if(val!=null && !((ArrayList)val).isEmpty())
        qFilter.and("treeentryentity.id","in",val);

        // 物料
        val=CalcRptHelper.getFilterItemValue(filterInfo,"fmaterial");
        if(val!=null)
        qFilter.and("treeentryentity.material.masterid","in",val);

        // 交货日期=下达日期
        // 交货日期(开始)
        val=CalcRptHelper.getFilterItemValue(filterInfo,"prostartdate");
        if(val!=null)
            qFilter.and("treeentryentity.beginbookdate",">=",val);
        // 交货日期(结束)=交货日期+1(小于)
        val=CalcRptHelper.getFilterItemValue(filterInfo,"proenddate");
        // The end date gets the same exclusive one-day shift as the sales order end date, applied
        // to beginbookdate.
        if(val!=null)
        {
            Date proEndDate=(Date)val;
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(proEndDate);
            calendar.add(Calendar.DATE,1);
            proEndDate=calendar.getTime();
            qFilter.and("treeentryentity.beginbookdate","<",proEndDate);
        }
        // 生产组织
        val=CalcRptHelper.getFilterItemValue(filterInfo,"fmanuorg");
        // The organisation is compared with "in", unlike the equality test used for the sales
        // organisation.
        if(val!=null)
        qFilter.and("org","in",val);

        // 排除任务状态为A的分录
        qFilter.and("treeentryentity.taskstatus","!=","A");
        return qFilter;
    }
}
