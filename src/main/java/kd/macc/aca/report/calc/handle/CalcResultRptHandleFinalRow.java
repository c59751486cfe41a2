/*
 * Applies the last row-level steps to the calc-result report data, in a fixed order: an optional
 * subitem mapping, year-total rows, a close-status join and filter, a join of material attributes,
 * and then subelement filtering. Each step reads the CalcResultParam and ReportDataCtx given to
 * the constructor, and each returns a new DataSetX that the next step takes as input. The
 * close-status and material steps first query aca_calcresult for the ids in scope. They then join
 * lookup rows from cad_plannedoutputbill or bd_material back on. dealViewTotal runs before those
 * joins, so its grouping sees the rows before closestatu and the mat_ columns are added.
 */
package kd.macc.aca.report.calc.handle;

import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.report.calc.function.CalcResultRptDealSubItemFunction;
import kd.macc.aca.report.calc.function.CalcResultRptDealSumInputFunction;
import kd.macc.aca.report.calc.function.CalcResultRptYearDataMapFunction;
import kd.macc.aca.report.calc.function.CommonSetMatFunction;
import kd.macc.aca.report.calc.model.CalcResultParam;
import kd.macc.aca.report.calc.model.CalcResultRptConstants;
import kd.macc.aca.report.helper.ReportRptHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

public class CalcResultRptHandleFinalRow implements IDataXTransform {
    private ReportDataCtx ctx;
    private CalcResultParam reportParam;
    /**
     * Used only when year totals are shown, as the field list handed to
     * CalcResultRptDealSumInputFunction for the rows of the queried periods.
     */
    private List<String> yearPeriodFields;

    public CalcResultRptHandleFinalRow(CalcResultParam calcResultParam, ReportDataCtx ctx, List<String> yearPeriodFields) {
        this.ctx = ctx;
        this.reportParam = calcResultParam;
        this.yearPeriodFields = yearPeriodFields;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // 选择查看成本项目
        if (reportParam.isViewSubitem()) {
            // Runs first, so every later step, including the subelement filter at the end, sees
            // rows already reshaped by the subitem function.
            srcData = srcData.map(new CalcResultRptDealSubItemFunction());
        }

        // 处理查看年合计
        srcData = dealViewTotal(srcData);

        // Runs whenever a close-status filter of A or B is set or closestatus is a shown key
        // column; otherwise it returns its input unchanged.
        srcData = dealCloseStatus(srcData);

        // 处理物料相关字段
        srcData = dealMatField(srcData);

        // 处理成本项目分录
        srcData = dealSubItemData(srcData);
        return srcData;
    }

    private DataSetX dealViewTotal(DataSetX srcData) {
        // Year totals are built only when the view-total flag is on and cost object is not one of
        // the dimensions; in every other case the input passes through untouched.
        if (reportParam.isViewtotal() && !reportParam.isDimContainCostobject()) {
            // curSrcData keeps only the queried periods, for example "period in (101,102)", while
            // srcData stays unfiltered so that the year sums below can reach periods outside the
            // query.
            DataSetX curSrcData = srcData.filter("period in ("
                    + StringUtils.join(reportParam.getPeriodIds().toArray(), ',') + ")");
            curSrcData = curSrcData.map(new CalcResultRptDealSumInputFunction(this.yearPeriodFields));
            // Grouping on the show key columns without period collapses all periods in an entry's
            // set into one row per remaining key; period is added back afterwards as a constant.
            Set<String> groupCols = new HashSet<>(16);
            Set<String> showKeyCols = ctx.getShowKeyCols();
            groupCols.addAll(showKeyCols);
            groupCols.remove("period");
            DataSetX allYearData = null;
            DataSetX yearData = null;
            // 年合计数据取自未按查询期间过滤的源数据
            for (Map.Entry<Long, Set<Long>> entry : reportParam.getPeriodYearMap().entrySet()) {
                if (CadEmptyUtils.isEmpty(entry.getValue())) {
                    continue;
                }
                // For each entry, rows of the periods in the value set are mapped, summed into the
                // year columns (pdcurrqty into yearpdsumqty, and so on), and stamped with the
                // entry key as their period. For example, key 103 with set {101,102,103} gives one
                // summed row per key with period 103.
                yearData = srcData.filter("period in (" + StringUtils.join(entry.getValue().toArray(), ',') + ")")
                        .map(new CalcResultRptYearDataMapFunction()).groupBy(groupCols.toArray(new String[0])).sum("pdcurrqty",
                                "yearpdsumqty").sum("pdcurramount", "yearpdsumamount").sum("currcomqty", "yeartotalcomqty")
                        .sum("currcomuse", "yearsumcomuse").sum("currcomunitcost", "yeartotalcomunitcost")
                        .sum("currcomamount", "yeartotalcomamount").addFields(new Field[]{new Field("period", DataType.LongType)},
                                new Object[]{entry.getKey()});
                // allYearData stays null if every set was empty, and then curSrcData is kept as is.
                if (allYearData == null) {
                    allYearData = yearData;
                } else {
                    allYearData = allYearData.union(yearData);
                }
            }
            if (allYearData != null) {
                // The year rows are combined with the period rows and regrouped on every show key
                // column, period included, with the show quantity columns as the aggregated
                // values, so year sums line up with the row of the same period.
                curSrcData = DataSetXHelper.unionIfRowDiff(curSrcData, allYearData);
                curSrcData = ReportRptHelper.groupSumAndMaxDeal(curSrcData, ctx.getShowKeyCols().toArray(new String[0]),
                        ctx.getShowQtyCols().toArray(new String[0]), null);
            }
            srcData = curSrcData;
        }
        return srcData;
    }

    private DataSetX dealSubItemData(DataSetX srcData) {
        // Filters only when subitems are viewed and specific subelement ids were chosen; an empty
        // selection keeps every row.
        if (reportParam.isViewSubitem() && !CadEmptyUtils.isEmpty(reportParam.getSubelementIds())) {
            Set<Long> subElementIds = reportParam.getSubelementIds();
            srcData = srcData.filter(new FilterFunction() {
                @Override
                public boolean test(RowX row) {
                    Long subelement = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
                    String type = row.getString(sourceRowMeta.getFieldIndex("type"));
                    // Rows of type finalResult are always kept whatever their subelement, while
                    // any other row survives only if its subelement is one of the chosen ids.
                    if(!"finalResult".equals(type) && !subElementIds.contains(subelement)){
                        return false;
                    }
                    return true;
                }
            });
        }
        return srcData;
    }

    private DataSetX dealMatField(DataSetX srcData) {
        Set<String> selectKeyCols = ctx.getShowKeyCols();
        // 主产品、副产品字段
        if (ReportRptHelper.containKeys(selectKeyCols, CalcResultRptConstants.MAT_RELA_FIELDS)
                || ReportRptHelper.containKeys(selectKeyCols, CalcResultRptConstants.SUBMAT_RELA_FIELDS)) {
            // Type "1" makes the filter use the query period ids rather than the period ids.
            QFilter filter = getCommonFilter("1");
            // With only main-product fields shown, only finalResult entries are read. With
            // sub-product fields and chosen submaterials, those submaterials plus finalResult
            // entries are read. With sub-product fields and no chosen submaterials, the type is
            // not restricted.
            if(!ReportRptHelper.containKeys(selectKeyCols, CalcResultRptConstants.SUBMAT_RELA_FIELDS)){
                filter.and("entryentity.type", "=", "finalResult");
            } else if (!CadEmptyUtils.isEmpty(reportParam.getSubMaterialIds())) {
                filter.and(new QFilter("entryentity.submaterial","in",reportParam.getSubMaterialIds()).or("entryentity.type", "=", "finalResult"));
            }
            DataSet dataSet = QueryServiceHelper.queryDataSet("ACA_CALCRESULT", "aca_calcresult",
                    "entryentity.relacostobject.material material,entryentity.submaterial submaterial", filter.toArray(),
                    null);
            // Removes repeated material/submaterial pairs before they are gathered into the id
            // set.
            dataSet = dataSet.distinct();
            // Main and sub material ids are pooled, with empty ids skipped, so that one
            // bd_material input serves both joins below.
            Set<Long> materialIds = Sets.newHashSetWithExpectedSize(10);
            for (Row row : dataSet) {
                Long material = row.getLong("material");
                Long submaterial = row.getLong("submaterial");
                if (!CadEmptyUtils.isEmpty(material)) {
                    materialIds.add(material);
                }
                if (!CadEmptyUtils.isEmpty(submaterial)) {
                    materialIds.add(submaterial);
                }
            }
            // The unit column is taken from the org parameter acaCalcResultRptUnit, defaulting to
            // baseunit, and is always aliased mat_baseunit, so the later steps read a fixed name
            // whichever unit field is configured.
            String unitField = CadBgParamUtils.getCadBgParamForString(reportParam.getOrgId(), "acaCalcResultRptUnit",
                    "baseunit");
            QFilter matFilter = new QFilter("id", "in", materialIds);
            OrmInput matInput = new OrmInput("BD_MATERIAL", "bd_material",
                    "id mat_id,number mat_number,modelnum mat_modelnum," + unitField + " mat_baseunit",
                    matFilter.toArray());
            DataSetX matDataSetX = ctx.getCurrentJob().fromInput(matInput);
            if (ReportRptHelper.containKeys(selectKeyCols, CalcResultRptConstants.MAT_RELA_FIELDS)) {
                Set<String> fieldNames = new HashSet<>(Arrays.asList(srcData.getRowMeta().getFieldNames()));
                // A left join keeps rows without a matching material, which get null mat_ columns.
                // The select keeps every existing field and adds MAT_FIELDS, and
                // CommonSetMatFunction then uses MAT_TOSOURCEFIELD_MAP for the main-product
                // columns.
                srcData = srcData.leftJoin(matDataSetX).on("material", "mat_id").select(fieldNames.toArray(new String[0]),
                        CalcResultRptConstants.MAT_FIELDS.toArray(new String[0]));
                srcData = srcData.map(new CommonSetMatFunction(CalcResultRptConstants.MAT_RELA_FIELDS, CalcResultRptConstants.MAT_TOSOURCEFIELD_MAP));
                fieldNames.removeAll(CalcResultRptConstants.MAT_FIELDS);
            }
            if (ReportRptHelper.containKeys(selectKeyCols, CalcResultRptConstants.SUBMAT_RELA_FIELDS)) {
                Set<String> fieldNames = new HashSet<>(Arrays.asList(srcData.getRowMeta().getFieldNames()));
                // MAT_FIELDS are dropped from the kept field list before the second join. The mat_
                // columns from the main-product join are thereby replaced by the submaterial's
                // values instead of appearing twice.
                fieldNames.removeAll(CalcResultRptConstants.MAT_FIELDS);
                srcData = srcData.leftJoin(matDataSetX).on("submaterial", "mat_id").select(fieldNames.toArray(new String[0]),
                        CalcResultRptConstants.MAT_FIELDS.toArray(new String[0]));
                srcData = srcData.map(new CommonSetMatFunction(CalcResultRptConstants.SUBMAT_RELA_FIELDS, CalcResultRptConstants.SUBMAT_TOSOURCEFIELD_MAP));
            }
        }
        return srcData;
    }

    private DataSetX dealCloseStatus(DataSetX srcData) {
        Set<String> selectKeyCols = ctx.getShowKeyCols();
        //封闭状态处理
        boolean isQuery = "A".equals(reportParam.getClosestatus()) || "B".equals(reportParam.getClosestatus());
        boolean isKeyCol = selectKeyCols.contains("closestatus");
        if(isQuery || isKeyCol){
            // Type "0" scopes the query to the period ids, and only finalResult entries are read
            // to collect the cost objects.
            QFilter filter = getCommonFilter("0");
            filter.and("entryentity.type", "=", "finalResult");
            DataSet dataSet = QueryServiceHelper.queryDataSet("costobject", "aca_calcresult",
                    "entryentity.relacostobject costobject", filter.toArray(),
                    null);
            Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(dataSet, "costobject", false);
            // Only closed planned output bills of this org for those cost objects are read, so
            // closestatu on every plan row is true.
            QFilter planFilter = new QFilter("accountorg", "=", reportParam.getOrgId());
            planFilter.and("costobject","in", costobjectIds);
            planFilter.and("closestatu", "=", true);
            OrmInput planInput = new OrmInput("plan", "cad_plannedoutputbill", "costobject,closestatu,closedatetime",
                    planFilter.toArray());
            DataSetX planDataSetX = ctx.getCurrentJob().fromInput(planInput);
            //同一个核算对象存在多个计划单，关闭时间取最大的
            planDataSetX = planDataSetX.groupBy(new String[]{"costobject","closestatu"}).max("closedatetime");
            Set<String> fieldNames = new HashSet<>(Arrays.asList(srcData.getRowMeta().getFieldNames()));
            // The left join keeps cost objects with no closed plan, and their closestatu and
            // closedatetime are null.
            srcData = srcData.leftJoin(planDataSetX).on("costobject", "costobject").select(fieldNames.toArray(new String[0]),
                    new String[]{"closestatu","closedatetime"});
            if(isQuery){
                //按封闭状态过滤数据
                if("A".equals(reportParam.getClosestatus())){
                    // A keeps only cost objects joined to a closed plan; otherwise the filter
                    // below keeps the rest, including the null rows.
                    srcData = srcData.filter("closestatu=true");
                }else{
                    // An unclosed cost object has no closed plan, so its closestatu is null.
                    srcData = srcData.filter("closestatu is null or closestatu<>true");
                }
            }
            if(isKeyCol){
                srcData = srcData.map(new MapFunction() {
                    @Override
                    public RowMeta getResultRowMeta() {
                        // The row meta is returned unchanged, so the closestatus and closedate
                        // columns must already exist in the source rows for getFieldIndex to find
                        // them.
                        return sourceRowMeta;
                    }

                    @Override
                    public RowX map(RowX row) {
                        Boolean closestatu = row.getBoolean(sourceRowMeta.getFieldIndex("closestatu"));
                        Date closedatetime = row.getDate(sourceRowMeta.getFieldIndex("closedatetime"));
                        // A null closestatu, meaning no closed plan, maps to B, the same as false.
                        if(closestatu != null && closestatu){
                            row.set(sourceRowMeta.getFieldIndex("closestatus"),"A");
                        }else{
                            row.set(sourceRowMeta.getFieldIndex("closestatus"),"B");
                        }
                        // closedate is written only when a close time was joined; otherwise the
                        // field keeps its incoming value.
                        if (closedatetime != null) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            row.set(sourceRowMeta.getFieldIndex("closedate"),sdf.format(closedatetime));
                        }
                        return row;
                    }
                });
            }
        }
        return srcData;
    }

    private QFilter getCommonFilter(String type) {
        // 查询过滤条件
        QFilter filter = new QFilter("org", "=", reportParam.getOrgId());
        filter.and("costaccount", "=", reportParam.getCostAccountId());
        // "1" selects the query period ids; any other value, such as "0", selects the period ids.
        if ("1".equals(type)) {
            filter.and("period", "in", reportParam.getQueryPeriodIds());
        } else {
            filter.and("period", "in", reportParam.getPeriodIds());
        }
        List<Long> manuOrgIds = reportParam.getManuOrgIds();
        // Manufacturing org and cost center conditions are added only for non-empty lists, so an
        // empty selection means no restriction on that field.
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            filter.and("costobject.manuorg", "in", manuOrgIds);
        }
        List<Long> costCenterIds = reportParam.getCostCenterIds();
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filter.and("costcenter", "in", costCenterIds);
        }
        // Unlike the lists above, this condition is added whenever the list is non-null, so an
        // empty but non-null list is still applied.
        if (reportParam.getMainCostObjectIds() != null) {
            filter.and("costobject", "in", reportParam.getMainCostObjectIds());
        }
        return filter;
    }
}
