/*
 * When material detail is requested, builds assembly detail rows from realtime calc result entries
 * for the selected org, cost account, cost centers, periods and cost objects. It adds their
 * element and the cost-record audit date and bill number, and unions them into the incoming
 * distributed rows. Every row then gets its display fields from RealTimeEndDealFunction and is
 * ordered by calc date. Each period, cost center and cost object group is then reduced by
 * RealTimeFilterFunction into summary, cost, subtotal and assembly rows.
 */
package kd.macc.aca.report.realtime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @description: 头行三级核算实时核算-过滤汇总行、根据条件分组过滤明细行
 */
public class HandleFinalRow implements IDataXTransform {

    /**
     * Its current job turns the local DataSet built below into a DataSetX that can be merged with
     * srcData.
     */
    private ReportDataCtx ctx;
    private RealTimeCalcResultParam calcResultParam;

    public HandleFinalRow(RealTimeCalcResultParam calcResultParam, ReportDataCtx ctx){
        this.ctx = ctx;
        this.calcResultParam = calcResultParam;
    }

    /**
     * Without material detail the incoming rows go straight to the map, sort and group steps.
     */
    public DataSetX doTransform(DataSetX srcData){
        //需要查询组装材料明细则根据核算结果表拼来源地址单号和核算单据号
        if(this.calcResultParam.isShowMatDetail()){
            Long orgId = this.calcResultParam.getOrgId();
            List<QFilter> commonFilters = new ArrayList<>(10);
            commonFilters.add(new QFilter("org", "=", orgId));
            //成本账户
            Long costAccountId = this.calcResultParam.getCostAccountId();
            commonFilters.add(new QFilter("costaccount", "=", costAccountId));
            //成本中心
            List<Long> costCenterIds = this.calcResultParam.getCostCenterIds();
            // An empty cost center or period list adds no condition, so all of them are included.
            // For cost objects, only null skips the condition; an empty list still adds an "in"
            // filter.
            if(!CadEmptyUtils.isEmpty(costCenterIds)){
                commonFilters.add(new QFilter("costcenter", "in", costCenterIds));
            }
            //期间
            List<Long> periodIds = this.calcResultParam.getPeriodIds();
            if(!CadEmptyUtils.isEmpty(periodIds)){
                commonFilters.add(new QFilter("period", "in", periodIds));
            }
            //成本对象
            List<Long> costObjectIds = this.calcResultParam.getCostObjectIds();
            if(costObjectIds != null){
                commonFilters.add(new QFilter("inventoryentryentity.invcostobject", "in", costObjectIds));
            }
            // Each inventory entry yields one row with its source bill and entry, sub-element,
            // quantity, amount and calc date. Product type, number and name are read through the
            // cost object's material.
            DataSet calcResult = QueryServiceHelper.queryDataSet("getCalcResult", "aca_realtimecalcresult",
                    "id,period,costcenter,inventoryentryentity.invcostobject costobject,inventoryentryentity.invcostobject.producttype producttype," +
                            "inventoryentryentity.invcostobject.material.number productnumber,inventoryentryentity.invcostobject.material.name productname,inventoryentryentity.sourcebill srcbillid,inventoryentryentity.sourcebillentry srcbillentryid," +
                            "inventoryentryentity.inventorysubelement subelement,inventoryentryentity.inventoryqty currcomqty,inventoryentryentity.inventoryamount currcomamount,inventoryentryentity.invcalcdate calcdate",
                    commonFilters.toArray(new QFilter[0]), null);
            // Rows that share header, cost object, source entry, sub-element and calc date
            // collapse into one row, with amounts summed and the largest quantity kept. For
            // example, qty 5 / amount 30 and qty 5 / amount 20 become qty 5 / amount 50. datatype
            // 'detail' and dealtype '2' mark these rows as assembly entry rows for the map and
            // reduce steps.
            calcResult = calcResult.groupBy(new String[]{"id","period","costcenter","costobject","producttype","productnumber","productname","srcbillid","srcbillentryid","subelement","calcdate"})
                    .sum("currcomamount").max("currcomqty").finish()
                    .addFields(new String[]{"'detail'","'2'"}, new String[]{"datatype","dealtype"});
            // Unfiltered lookup from every sub-element to its element; a sub-element listed more
            // than once would repeat rows in the join below.
            DataSet elementDataSet = QueryServiceHelper.queryDataSet("getProCostDataSetInfo", "cad_elementdetail", "subelement,element", null, null);
            calcResult = calcResult.leftJoin(elementDataSet).on("subelement", "subelement").select(calcResult.getRowMeta().getFieldNames(),new String[]{"element"}).finish();
            Set<Long> billIdSet = new HashSet<>(128);
            Set<Long> billEntryIdSet = new HashSet<>(128);
            // A copy is iterated so that calcResult remains available for the join.
            calcResult.copy().forEach(s->{
                billIdSet.add(s.getLong("srcbillid"));
                billEntryIdSet.add(s.getLong("srcbillentryid"));
            });
            QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
            qFilter.and("entry.bizbillentryid", "in", billEntryIdSet);
            qFilter.and("datatype", "!=", 'A');
            DataSet costRecordDs = QueryServiceHelper.queryDataSet("calCostRecord", "cal_costrecord_subentity", "auditdate,billno,bizbillid as srcBillId,entry.bizbillentryid as srcEntryId", qFilter.toArray(), null);
            // Matched on both source bill id and source entry id. The record's audit date and bill
            // number become syncauditdate and srcbillno.
            calcResult = calcResult.leftJoin(costRecordDs).on("srcbillid","srcBillId").on("srcbillentryid","srcEntryId").select(calcResult.getRowMeta().getFieldNames(), new String[]{"auditdate as syncauditdate","billno as srcbillno"}).finish();
            DataSetX calcResultDataSetX = this.ctx.getCurrentJob().fromInput(new DataSetInput(calcResult));
            srcData = DataSetXHelper.unionIfRowDiff(srcData, calcResultDataSetX);
        }
        //填充物料资源等显示字段后按核算日期升序排序
        srcData = srcData.map(new RealTimeEndDealFunction());
        // Rows are ordered ascending by calc date after RealTimeEndDealFunction has filled the
        // material resource fields. Then each period, cost center and cost object group becomes
        // one RealTimeFilterFunction reduce call.
        srcData = srcData.orderBy(new String[]{"calcdate asc"});
        //按期间、成本中心、成本对象分组，组内按核算日期生成合计行
        srcData = srcData.groupBy(new String[]{"period","costcenter","costobject"}).reduceGroup(new RealTimeFilterFunction());
        return srcData;
    }

}
