/*
 * Splits the realtime result rows into summary rows (datatype 'finalResult') and all other rows.
 * It then gives each row the business status and booking date of its cost object, read from that
 * object's order entry in pom_mftorder, om_mftorder or prop_mftorder. When material detail is
 * hidden, only the sorted summary rows are returned. Otherwise summary and detail rows are merged,
 * given cost-record line numbers through the source bill entry id, and sorted for display. In both
 * branches the business-status option "C" keeps rows whose bizstatus is 'C', and "A" keeps the
 * rest.
 */
package kd.macc.aca.report.realtime;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * 头行3级核算实时核算查询结果
 */
public class DiyTotalRow implements IDataTransform {

    /**
     * Supplies the show-material-detail flag, the business-status option, cost account, periods
     * and org used below; set once in the constructor.
     */
    private RealTimeCalcResultParam calcResultParam;

    public DiyTotalRow(RealTimeCalcResultParam calcResultParam){
        this.calcResultParam = calcResultParam;
    }

    public DataSet doTransform(DataSet srcData){
        // The text copy of the source entry id is dropped here and rebuilt from srcbillentryid
        // further down, so the joins in between carry one such column.
        srcData = srcData.removeFields(new String[]{"srcbillentryidtext"});
        //汇总行
        DataSet finalSrcData = srcData.copy().filter("datatype = 'finalResult'");
        //明细行
        DataSet detailSrcData = srcData.copy().filter("datatype != 'finalResult'");
        //汇总行对应的成本对象
        Set<Long> costObjectIds = new HashSet(128);
        // A copy is iterated so that finalSrcData stays available for the joins further down.
        finalSrcData.copy().forEach(s->{
            costObjectIds.add(s.getLong("costobject"));
        });
        // With no summary row there is nothing to enrich, so the input is returned as is, minus
        // the removed text column.
        if(CadEmptyUtils.isEmpty(costObjectIds)){
            return srcData;
        }
        //成本对象信息
        DataSet costObjectInfoDs = null;
        QFilter qFilter = new QFilter("id", "in", costObjectIds);
        // The cost object's own bookdate is renamed costobjectbookdate so that it can serve as the
        // fallback in the join below without clashing with the joined bookdate.
        costObjectInfoDs = QueryServiceHelper.queryDataSet("getCostObjectInfo", "cad_costobject",
                "id,bookdate as costobjectbookdate,probill,isoutsource,sotype",
                qFilter.toArray(), null);
        Set<Long> proBillIds = new HashSet<>(128);
        Set<Long> omProBillIds = new HashSet<>(128);
        Set<Long> propBillIds = new HashSet<>(128);
        // Routes each order entry id by order type: sotype "PPB" goes to prop_mftorder, other
        // outsourced objects go to om_mftorder, and all remaining objects go to pom_mftorder. The
        // three queries select the same columns, so their results can be unioned into pomDs.
        costObjectInfoDs.copy().forEach(s->{
            String soType = s.getString("sotype");
            if("PPB".equals(soType)){
                propBillIds.add(s.getLong("probill"));
            }else {
                if(s.getBoolean("isoutsource")){
                    omProBillIds.add(s.getLong("probill"));
                }else {
                    proBillIds.add(s.getLong("probill"));
                }
            }
        });
        // Matched on treeentryentity.id, so probill holds an order entry id, not an order header
        // id.
        QFilter idQFilter = new QFilter("treeentryentity.id", "in", proBillIds);
        //生产工单分录信息（开工日期）
        DataSet pomDs = QueryServiceHelper.queryDataSet("getPomInfo", "pom_mftorder", "treeentryentity.id as probillid,treeentryentity.beginbookdate beginbookdate,treeentryentity.bizstatus bizstatus", idQFilter.toArray(), null);
        //委外通知单
        if(!CadEmptyUtils.isEmpty(omProBillIds)){
            QFilter omIdQFilter = new QFilter("treeentryentity.id", "in", omProBillIds);
            DataSet omPomDs = QueryServiceHelper.queryDataSet("getOmPomInfo", "om_mftorder", "treeentryentity.id as probillid,treeentryentity.beginbookdate beginbookdate,treeentryentity.bizstatus bizstatus", omIdQFilter.toArray(), null);
            pomDs = pomDs.union(omPomDs);
        }

        if(!CadEmptyUtils.isEmpty(propBillIds)){
            QFilter propIdQFilter = new QFilter("treeentryentity.id", "in", propBillIds);
            DataSet propPomDs = QueryServiceHelper.queryDataSet("getOmPomInfo", "prop_mftorder", "treeentryentity.id as probillid,treeentryentity.beginbookdate beginbookdate,treeentryentity.bizstatus bizstatus", propIdQFilter.toArray(), null);
            pomDs = pomDs.union(propPomDs);
        }

        // Each cost object gains bizstatus and a bookdate: the entry's beginbookdate when it has
        // one, otherwise the cost object's own date. If no entry matches, bizstatus stays null and
        // the cost object's date is used.
        costObjectInfoDs = costObjectInfoDs.leftJoin(pomDs).on("probill","probillid").select(costObjectInfoDs.getRowMeta().getFieldNames(), new String[]{"bizstatus","case when beginbookdate is not null then beginbookdate else costobjectbookdate end bookdate"}).finish();
        // Without material detail only summary rows are returned, and the detail rows are dropped.
        if(!this.calcResultParam.isShowMatDetail()){//不展示物料明细
            finalSrcData = finalSrcData.orderBy(new String[]{"period", "costcenter", "costobject"});
            finalSrcData = finalSrcData.leftJoin(costObjectInfoDs).on("costobject","id").select(detailSrcData.getRowMeta().getFieldNames(),new String[]{"bizstatus"}).finish();
            // "C" keeps rows with bizstatus 'C', "A" keeps the others, and any other option value
            // keeps every row.
            if("C".equals(this.calcResultParam.getBizStatus())){
                finalSrcData = finalSrcData.filter("bizstatus = 'C'");
            }else if("A".equals(this.calcResultParam.getBizStatus())){
                finalSrcData = finalSrcData.filter("bizstatus != 'C'");
            }
            return finalSrcData;
        }

        // From here on, summary and detail rows travel together and are told apart only by
        // datatype.
        detailSrcData = DataSetUtils.union(detailSrcData, finalSrcData);
        if(costObjectInfoDs != null){
            // The incoming bookdate is removed so that the joined one replaces it instead of
            // giving a duplicate field name.
            detailSrcData= detailSrcData.removeFields(new String[]{"bookdate"});
            //成本对象关联业务状态字段
            detailSrcData = detailSrcData.leftJoin(costObjectInfoDs).on("costobject","id").select(detailSrcData.getRowMeta().getFieldNames(),new String[]{"bookdate", "bizstatus"}).finish();
        }
        //设置相关字段
        detailSrcData = detailSrcData.addField("srcbillentryid", "srcbillentryidtext");
        // srcbillnorow is removed so the cost-record join can supply it. The entry ids collected
        // next are read from a copy before the status filter, so the cost-record query also covers
        // rows that the filter then drops.
        detailSrcData = detailSrcData.removeFields(new String[]{"srcbillnorow"});
        //查询来源单据的过滤条件
        Set<Long> srcBillEntryIds = this.getBizEntryIds(detailSrcData.copy());
        if("C".equals(this.calcResultParam.getBizStatus())){
            detailSrcData = detailSrcData.filter("bizstatus = 'C'");
        }else if("A".equals(this.calcResultParam.getBizStatus())){
            detailSrcData = detailSrcData.filter("bizstatus != 'C'");
        }
        //查询来源单据对应的核算单据
        DataSet costRecordDs = this.getCostRecordDs(srcBillEntryIds);
        // Each row's source entry gets the cost-record entry seq as srcbillnorow; unmatched rows
        // keep a null line number. A source entry that matches several cost-record entries repeats
        // the row once per match.
        detailSrcData = detailSrcData.leftJoin(costRecordDs).on("srcbillentryid", "entryid").select(detailSrcData.getRowMeta().getFieldNames(), new String[]{"srcbillnorow"}).finish();
        // Within one cost object and calc date, "datatype desc" sorts 'finalResult' ahead of
        // 'detail', because 'f' compares greater than 'd'.
        detailSrcData = detailSrcData.orderBy(new String[]{"period", "costcenter", "costobject", "calcdate", "datatype desc", "syncauditdate", "srcbillno", "srcbillnorow"});
        return detailSrcData;
    }

    /**
     * Finds cost-record sub-entity entries for the given source entry ids, restricted to the
     * parameter's cost account, periods and org, with datatype other than 'A'. Returns the entry
     * id and the entry seq as srcbillnorow.
     */
    private DataSet getCostRecordDs(Set<Long> srcBillEntryIds){
        QFilter filter = new QFilter("entry.bizbillentryid", "in", srcBillEntryIds);
        filter.and("costaccount", "=", this.calcResultParam.getCostAccountId());
        filter.and("period", "in", this.calcResultParam.getPeriodIds());
        filter.and("calorg", "=", this.calcResultParam.getOrgId());
        filter.and("datatype", "!=", 'A');
        String selectField = "entry.bizbillentryid as entryid,entry.seq srcbillnorow";
        return QueryServiceHelper.queryDataSet("getCalCostRecord", "cal_costrecord_subentity", selectField, filter.toArray(), null);
    }

    /**
     * Collects the distinct srcbillentryid values, skipping nulls and values CadEmptyUtils treats
     * as empty; duplicates collapse in the set. The iterator consumes the given DataSet, which is
     * why the caller passes a copy.
     */
    private Set<Long> getBizEntryIds(DataSet calResultDataSet){
        Iterator<Row> iterator = calResultDataSet.iterator();
        Set<Long> srcBillEntryIds = Sets.newHashSetWithExpectedSize(32);
        while(iterator.hasNext()) {
            Row calcResultData = iterator.next();
            Long srcBillEntryId = calcResultData.getLong("srcbillentryid");
            if(!CadEmptyUtils.isEmpty(srcBillEntryId)){
                srcBillEntryIds.add(srcBillEntryId);
            }
        }
        return srcBillEntryIds;
    }
}
