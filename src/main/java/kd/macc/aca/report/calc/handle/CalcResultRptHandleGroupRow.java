/*
 * Builds the total and subtotal rows of the calc-result report from the detail rows. With detail
 * shown, it merges common quantities per period and cost object, then produces a dimension total
 * tagged datatype "6" and a merge-level quantity total tagged "1". It combines the two and groups
 * them by the comparison columns so that CalcResultRptCalcSubTotalFunction can add subtotal rows.
 * Without detail, it groups on the show key columns minus the cleared fields, tags the rows "1"
 * and derives weighted unit amounts. Cleared fields are removed in place from the set returned by
 * ctx.getShowKeyCols().
 */
package kd.macc.aca.report.calc.handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.report.calc.function.CalcResultRptCalcSubTotalFunction;
import kd.macc.aca.report.calc.function.CalcResultRptDealComQtyFunction;
import kd.macc.aca.report.calc.function.CalcResultRptDealMergeFunction;
import kd.macc.aca.report.calc.function.CalcResultRptTotalByPeriodFunction;
import kd.macc.aca.report.calc.function.CalcResultRptTotalUnitAmtFunction;
import kd.macc.aca.report.calc.model.CalcResultParam;
import kd.macc.aca.report.calc.model.CalcResultRptConstants;
import kd.macc.aca.report.helper.ReportRptHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CalcResultRptHandleGroupRow implements IDataXTransform {
    private ReportDataCtx ctx;
    private CalcResultParam reportParam;

    public CalcResultRptHandleGroupRow(CalcResultParam calcResultParam,ReportDataCtx ctx){
        this.ctx = ctx;
        this.reportParam = calcResultParam;
    }
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        Set<String> detailShowCols = ctx.getShowKeyCols();
        // 成本对象合计行
        if(reportParam.isShowDetail()){
            // When period is a cleared field, the sorted period ids supply the first and last
            // period; for example, ids [105,103,104] pass 103 and 105.
            if(reportParam.getNeedClearFields().contains("period") && !reportParam.getPeriodIds().isEmpty()){
                List<Long> periodIds = reportParam.getPeriodIds();
                periodIds = periodIds.stream().sorted().collect(Collectors.toList());
                srcData = srcData.map(new CalcResultRptTotalByPeriodFunction(periodIds.get(0), periodIds.get(periodIds.size() - 1)));
            }
            //先合并对象层中的公共数量，再按照合并字段处理合并行数据
            List<String> qtyFields = ReportRptHelper.fieldsAddPreToList(CalcResultRptConstants.QTY_FIELDS.toArray(new String[0]), "pro");
            srcData = ReportRptHelper.addBigDecimalFields(srcData,qtyFields.toArray(new String[0]));
            srcData = srcData.groupBy(new String[]{"period","costobject"}).reduceGroup(new CalcResultRptDealMergeFunction(CalcResultRptConstants.QTY_FIELDS, reportParam.isContainDetailFilter()));
            //报表维度合计
            Set<String> compShowCols = new HashSet<>(detailShowCols);
            compShowCols.removeAll(reportParam.getDetailCols());
            detailShowCols.removeAll(reportParam.getNeedClearFields());
            DataSetX detailDataDsx = ReportRptHelper.groupSumAndMaxDeal(srcData,detailShowCols.toArray(new String[0]),ctx.getShowQtyCols().toArray(new String[0]),null);
            //追加类型字段
            detailDataDsx = detailDataDsx.addFields(new Field[]{new Field("datatype", DataType.StringType)}, new Object[]{"6"});
            //合并层净产量、公共数量
            DataSetX comtDataDsx = ReportRptHelper.groupSumAndMaxDeal(srcData, compShowCols.toArray(new String[0]), null, qtyFields.toArray(new String[0]));
            if(!CadEmptyUtils.isEmpty(reportParam.getNeedClearFields())){
                compShowCols.removeAll(reportParam.getNeedClearFields());
                comtDataDsx = ReportRptHelper.groupSumAndMaxDeal(comtDataDsx, compShowCols.toArray(new String[0]), qtyFields.toArray(new String[0]), null);
            }
            comtDataDsx = comtDataDsx.addFields(new Field[]{new Field("datatype", DataType.StringType)},new Object[]{"1"});

            //合并合计层对象相关数量字段
            Set<String> showQtyFields = new HashSet<>(ctx.getShowQtyCols());
            // Only quantity fields that are both shown and listed in QTY_FIELDS get BigDecimal
            // columns before CalcResultRptDealComQtyFunction runs.
            showQtyFields.retainAll(CalcResultRptConstants.QTY_FIELDS);
            comtDataDsx = ReportRptHelper.addBigDecimalFields(comtDataDsx, showQtyFields.toArray(new String[0]));
            comtDataDsx = comtDataDsx.map(new CalcResultRptDealComQtyFunction(CalcResultRptConstants.QTY_FIELDS));
            detailDataDsx = DataSetXHelper.unionIfRowDiff(detailDataDsx,comtDataDsx);

            // 追加成本对象合计单价字段
            if ((detailShowCols.contains("submaterial") || detailShowCols.contains("subelement") || detailShowCols.contains("element"))
                    && !reportParam.isViewSubitem()) {
                List<String> fields = new ArrayList<>(
                        Arrays.asList("pdstartprice", "startadjprice", "pdcurrprice", "currcomprice", "endadjprice", "pdendprice"));
                if (reportParam.isViewtotal()) {
                    fields.add("yearpdsumprice");
                    fields.add("yeartotalcomprice");
                }
                detailDataDsx = DataSetXHelper.addBigDecimalFields(detailDataDsx, fields.toArray(new String[0]));
            }

            //根据合计行是否选择子项、材料 计算合计的新增行
            if(detailShowCols.contains("submaterial")){
                // With submaterial in the key, the subtotal function is built without any
                // subelement ids.
                srcData = detailDataDsx.groupBy(compShowCols.toArray(new String[0])).reduceGroup(new CalcResultRptCalcSubTotalFunction(reportParam.getPricePrecision(), ctx.getShowQtyCols(), reportParam.isShowNegUnit()));
            }else{
                // Ids of cad_subelement and cad_element records of type "001" are pooled into one
                // set; each source is read only when its column is in the key, and both may
                // contribute.
                Set<Long> matSubelementIds = new HashSet<>(10);
                if (detailShowCols.contains("subelement")) {
                    QFilter matFilter = new QFilter("type", "=", "001");
                    DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement","id",new QFilter[]{matFilter});
                    for(DynamicObject subElement:subElements){
                        matSubelementIds.add(subElement.getLong("id"));
                    }
                }
                if(detailShowCols.contains("element")){
                    QFilter matFilter = new QFilter("type", "=", "001");
                    DynamicObjectCollection subElements = QueryServiceHelper.query("cad_element","id",new QFilter[]{matFilter});
                    for(DynamicObject subElement:subElements){
                        matSubelementIds.add(subElement.getLong("id"));
                    }
                }
                srcData = detailDataDsx.groupBy(compShowCols.toArray(new String[0])).reduceGroup(new CalcResultRptCalcSubTotalFunction(reportParam.getPricePrecision(), ctx.getShowQtyCols(), reportParam.isShowNegUnit(), matSubelementIds));
            }
        }else{
            // Same period range step as the detail branch, applied before the single grouping.
            if(reportParam.getNeedClearFields().contains("period") && !reportParam.getPeriodIds().isEmpty()){
                List<Long> periodIds = reportParam.getPeriodIds();
                periodIds = periodIds.stream().sorted().collect(Collectors.toList());
                srcData = srcData.map(new CalcResultRptTotalByPeriodFunction(periodIds.get(0), periodIds.get(periodIds.size() - 1)));
            }
            //根据查询维度计算合计、加权单价、加权金额
            detailShowCols.removeAll(reportParam.getNeedClearFields());
            srcData = ReportRptHelper.groupSumAndMaxDeal(srcData,detailShowCols.toArray(new String[0]), ctx.getShowQtyCols().toArray(new String[0]),null);
            //追加类型字段
            srcData = srcData.addFields(new Field[]{new Field("datatype", DataType.StringType)},new Object[]{"1"});
            // Every grouped row is tagged "1" before unit amounts are computed with the price
            // precision and negative-unit setting.
            srcData = srcData.map(new CalcResultRptTotalUnitAmtFunction(reportParam.getPricePrecision(), reportParam.isShowNegUnit()));
        }
        return srcData;
    }
}
