/*
 * Adds subtotal and total rows to the process cost calculation report and sorts the result.
 * doTransform first loads the final-result quantities of each cost object from aca_calcresult,
 * then getGroupDataSetX filters and regroups the source rows, attaches material groups and, in
 * detail mode, adds per-process subtotals. addSumDeal then builds cost object, cost center, period
 * and currency-total rows with datatype codes 2, 4, 5 and 6, and attaches units. getGroupDataSetX
 * removes columns from the context's shown key columns, so addSumDeal and getSortField see that
 * reduced set and must run after it.
 */
package kd.macc.aca.report.cost.handle;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.aca.report.calc.model.ProcessCostCalParam;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 工序-成本计算表分录合计行处理
 */
public class ProcessCostCalRptSumRow implements IDataXTransform {

    private static final Log logger = LogFactory.getLog(ProcessCostCalRptSumRow.class);

    /**
     * Material group columns that getGroupDataSetX replaces with joined values from the group
     * lookup.
     */
    private static final String[] groupFields = new String[]{"materialgroup", "materialgroupnum"};

    /**
     * Report query parameters that supply filters, key column order and display flags;
     * getGroupDataSetX adds expanded material group ids to its group id collection.
     */
    private final ProcessCostCalParam reportParam;

    /**
     * Report context that supplies the shown key and quantity columns and the job used to turn
     * inputs into DataSetX.
     */
    private final ReportDataCtx ctx;

    public ProcessCostCalRptSumRow(ProcessCostCalParam reportParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = reportParam;
    }


    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The cost object result set is used twice: to supply material groups in getGroupDataSetX
        // and process quantities in addSumDeal.
        DataSetX costObjDataSetX = getCostObjDataSetX();
        srcData = getGroupDataSetX(srcData, costObjDataSetX);
        return addSumDeal(srcData, costObjDataSetX);
    }

    /**
     * 查询成本计算结果中成本对象的完工结果数量
     */
    private DataSetX getCostObjDataSetX() {
        // Material group columns are selected only when the group column is shown and the chosen
        // group standard equals this fixed id, which is the case where getGroupDataSetX reads
        // groups from this query instead of the material group helper.
        boolean groupQuery = ctx.getShowKeyCols().contains("materialgroup") && 730148448254487552L == this.reportParam.getMaterialGrpStd().longValue();
        List<QFilter> commonFilters = this.getBaseFilter();
        if (!CadEmptyUtils.isEmpty(this.reportParam.getProductIds())) {
            commonFilters.add(new QFilter("entryentity.relacostobject.material", QCP.in, this.reportParam.getProductIds()));
        }
        // Only entries of type finalResult are read, so each row carries the completed-result
        // quantities of a cost object in a period.
        commonFilters.add(new QFilter("entryentity.type", QCP.equals, "finalResult"));
        OrmInput dataSet = new OrmInput("ACA_CALCRESULT", "aca_calcresult", "entryentity.relacostobject costobject,period," +
                "entryentity.relacostobject.material material," +
                "entryentity.relacostobject.material.baseunit unit," +
                (groupQuery ? "entryentity.relacostobject.material.group materialgroup,entryentity.relacostobject.material.group.number materialgroupnum," : "") +
                "entryentity.pdstartqty pcstartqty," +
                "entryentity.pdcurrqty pccurrqty," +
                "entryentity.currcomqty pcstockqty," +
                "entryentity.pdendqty pcendqty," +
                "entryentity.startadjqty pccbegperadjqty," +
                "entryentity.endadjqty pccperadjqty", commonFilters.toArray(new QFilter[0]));
        return ctx.getCurrentJob().fromInput(dataSet);
    }

    /**
     * 增加成本对象、成本中心、期间及总计的合计行，并排序
     *
     * @param srcDataDsx 所有数据
     * @param cbDataSetX 成本对象完工结果数据
     */
    private DataSetX addSumDeal(DataSetX srcDataDsx, DataSetX cbDataSetX) {
        // processDsx feeds the cost object subtotal; srcDataDsx collects every detail and subtotal
        // row through successive unions.
        DataSetX processDsx = srcDataDsx;
        Set<String> groupCols = new HashSet(this.ctx.getShowKeyCols());
        groupCols.remove("datatype");
        // In detail mode only the per-process subtotal rows (datatype 1) are summed, so detail
        // rows are not added into the cost object totals a second time.
        if (this.reportParam.isShowDetail()) {
            processDsx = processDsx.filter("datatype='1'");
        }
        // Key columns after costobject in the full key order are dropped from the grouping, so one
        // row per cost object (plus the earlier keys) remains.
        List<String> inKeys = getDownKeyCols("costobject");
        inKeys.forEach(groupCols::remove);
        Set<String> qtyFields = new HashSet(this.ctx.getShowQtyCols());
        // Process-level quantities and amounts are left out of the sum because cost object figures
        // come from the calculation result join below, not from adding up process rows.
        Arrays.asList("pcstartqty", "pccurrqty", "pcstockqty", "pcendqty", "pccbegperadjqty", "pccperadjqty", "pccarryamt", "pccomqty", "pccomamt", "pcstartqty").forEach(qtyFields::remove);
        DataSetX costObjectDsx = groupSumQtyField(processDsx, groupCols, qtyFields, "2", 0, 1, 0, 0, 0);

        //关联成本计算结果中的数量字段
        costObjectDsx = costObjectDsx.leftJoin(cbDataSetX).on("period", "period").on("costobject", "costobject")
                .select(costObjectDsx.getRowMeta().getFieldNames(), new String[]{"pcstartqty", "pccurrqty", "pcstockqty", "pcendqty", "pccbegperadjqty", "pccperadjqty"});

        // Missing columns in the subtotal rows are filled with type defaults so the union lines up
        // with the source columns.
        srcDataDsx = unionIfRowDiff(srcDataDsx, costObjectDsx, null);

        // Without detail rows the product unit is taken from the cost object result, matched by
        // product id.
        if (!this.reportParam.isShowDetail() && this.ctx.getShowKeyCols().contains("product")) {
            DataSetX materialDsx = cbDataSetX.distinct(new String[]{"material", "unit"});
            srcDataDsx = srcDataDsx.leftJoin(materialDsx).on("product", "material")
                    .select(srcDataDsx.getRowMeta().getFieldNames(), new String[]{"unit"});
        }

        srcDataDsx = relaMaterialInfo(srcDataDsx);

        // Cost center, period and total rows sum the process quantities too, because by now
        // costObjectDsx carries them from the join.
        qtyFields = new HashSet(this.ctx.getShowQtyCols());
        Arrays.asList("pccomqty", "pccarryamt", "pccomamt").forEach(qtyFields::remove);

        DataSetX costcenterDsx = null;
        // groupCols is narrowed step by step: each level removes the keys after its own column
        // from what the previous level left.
        if (groupCols.contains("costcenter")) {
            inKeys = getDownKeyCols("costcenter");
            inKeys.forEach(groupCols::remove);
            // Built from the cost object subtotals, not from detail rows, so each cost object is
            // counted once per cost center.
            costcenterDsx = groupSumQtyField(costObjectDsx, groupCols, qtyFields, "4", 0, 0, 1, 0, 0);
            srcDataDsx = unionIfRowDiff(srcDataDsx, costcenterDsx, null);
        }

        DataSetX periodDsx = null;
        if (groupCols.contains("period")) {
            inKeys = getDownKeyCols("period");
            inKeys.forEach(groupCols::remove);
            periodDsx = groupSumQtyField(costObjectDsx, groupCols, qtyFields, "5", 0, 0, 0, 1, 0);
            srcDataDsx = unionIfRowDiff(srcDataDsx, periodDsx, null);
        }

        // The grand total is summed from the most aggregated level built: period, else cost
        // center, else cost object.
        DataSetX totalDsx = null;
        if (periodDsx != null) {
            totalDsx = periodDsx;
        } else if (costcenterDsx != null) {
            totalDsx = costcenterDsx;
        } else {
            totalDsx = costObjectDsx;
        }
        // This local set hides the static groupFields of the class; the total is grouped only by
        // currency, giving one row per currency.
        Set<String> groupFields = new HashSet(16);
        groupFields.add("currency");//币别
        totalDsx = groupSumQtyField(totalDsx, groupFields, qtyFields, "6", 0, 0,
                0, 0, 1);
        srcDataDsx = unionIfRowDiff(srcDataDsx, totalDsx, null);


        //增加工序号的数字排序字段
        srcDataDsx = srcDataDsx.addFields(new Field[]{new Field("oprnoorder", DataType.IntegerType)}, new Object[]{0});
        // Numeric sort key: "9" and "10" sort as 9 and 10, while as text "10" would come first.
        // Values that are not integers are logged and keep 0.
        srcDataDsx = srcDataDsx.map(new MapFunction() {
            @Override
            public RowX map(RowX rowX) {
                String oprNo = rowX.getString(sourceRowMeta.getFieldIndex("oprno"));
                if (!StringUtils.isEmpty(oprNo)) {
                    try {
                        int val = Integer.parseInt(oprNo);
                        rowX.set(sourceRowMeta.getFieldIndex("oprnoorder"), val);
                    } catch (Exception ex) {
                        logger.error("转换失败", ex);
                    }
                }
                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }
        });

        // Sort order comes from getSortField, which reads the shown key columns after
        // getGroupDataSetX has trimmed them.
        return srcDataDsx.orderBy(getSortField().toArray(new String[0]));
    }

    /**
     * Builds the orderBy list. allo comes first so currency total rows (allo 1) follow all others,
     * then shown key columns in their configured order up to oprno, then process and element
     * numbers.
     */
    private List<String> getSortField() {
        List<String> add_num_fields = Arrays.asList("costcenter", "costobject", "product", "element", "subelement", "material", "materialgroup");
        // Only key columns that come before processsnum in the full key order are considered; if
        // it is absent, every key column is.
        List<String> inKeys = getUpKeyCols("processsnum");
        List<String> orderFields = new ArrayList<>(10);
        orderFields.add("allo asc");
        List<String> notSortField = Arrays.asList("currency", "datatype");
        List<String> hasOrderField = Arrays.asList("period", "costcenter", "costobject");
        List<String> descField = Collections.singletonList("producttype");
        for (String key : inKeys) {
            if (this.ctx.getShowKeyCols().contains(key)) {
                // Currency, datatype and element columns are skipped here; element numbers are
                // added at the end instead.
                if (!notSortField.contains(key) && !key.startsWith("element") && !key.startsWith("subelement")) {
                    // oprno sorts by its numeric key and then by process cost center number, and
                    // ends the loop, so no later key column is used.
                    if ("oprno".equals(key)) {
                        orderFields.add("oprnoorder asc");
                        orderFields.add("procostcenternum asc");
                        break;
                    }
                    // Columns in add_num_fields are not sorted by their own value; for period,
                    // cost center and cost object the numo field below is used.
                    if (!add_num_fields.contains(key)) {
                        if (descField.contains(key)) {
                            orderFields.add(key + " desc");
                        } else {
                            orderFields.add(key + " asc");
                        }
                    }
                    // Subtotal rows hold 1 in the matching numo field and other rows 0, so
                    // ascending order puts them after rows that are equal on the earlier sort
                    // keys.
                    if (hasOrderField.contains(key)) {
                        orderFields.add(key + "numo asc");
                    }
                }
            }
        }
        // Descending, so per-process subtotal rows (processnumo 1) come before rows with 0 that
        // are otherwise equal.
        orderFields.add("processnumo desc");
        if (this.ctx.getShowKeyCols().contains("element") || this.ctx.getShowKeyCols().contains("subelement") || this.ctx.getShowKeyCols().contains("elementnum")) {
            if (this.ctx.getShowKeyCols().contains("materialnum")) {
                orderFields.add("materialnum asc");
            }

            if (this.ctx.getShowKeyCols().contains("elementnum")) {
                orderFields.add("elementnum asc");
            }

            if (this.ctx.getShowKeyCols().contains("subelementnum")) {
                orderFields.add("subelementnum asc");
            }
        }
        return orderFields;
    }

    /**
     * Returns the full key columns that come before the first occurrence of inKey or inKey+"num".
     * For example, with [period, costcenter, costobject, oprno], inKey "costobject" gives [period,
     * costcenter]; if inKey never occurs, all columns are returned.
     */
    private List<String> getUpKeyCols(String inKey) {
        boolean isNeedJd = false;
        List<String> inKeys = new ArrayList<>(10);
        for (String col : this.reportParam.getAllKeyCols()) {
            if (inKey.equals(col) || (inKey + "num").equals(col)) {
                isNeedJd = true;
                continue;
            }
            if (!isNeedJd) {
                inKeys.add(col);
            }
        }
        return inKeys;
    }

    /**
     * Fills the unit column from each material's base unit when the material column is shown;
     * otherwise returns the input unchanged.
     */
    private DataSetX relaMaterialInfo(DataSetX srcData) {
        if (!this.ctx.getShowKeyCols().contains("material")) {
            return srcData;
        }
        // Collects the product and sub-material ids that appear in the calculation results under
        // the same fixed filters, to limit the material lookup.
        DataSet queried = QueryServiceHelper.queryDataSet("aca_calcresult", "aca_calcresult", "processentry.pcrelacostobject.material material,processentry.pcsubmaterial submaterial", this.getFixedFilter().toArray(new QFilter[0]), null);
        DataSet dataSet = queried.distinct();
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
        // Both result sets are closed after the loop has read them.
        dataSet.close();
        queried.close();
        QFilter matFilter = new QFilter("id", QCP.in, materialIds);
        OrmInput matDataSet = new OrmInput("BD_MATERIAL", "bd_material", "id mat_id,baseunit unit",
                matFilter.toArray());
        DataSetX matDataSetX = this.ctx.getCurrentJob().fromInput(matDataSet);
        Set<String> fields = new HashSet(10);
        Collections.addAll(fields, srcData.getRowMeta().getFieldNames());
        // unit is removed from the left side so the joined material unit replaces any existing
        // value.
        fields.remove("unit");
        // With the product column shown, datatype 3 rows take the unit of their own material, and
        // all other rows take the unit of their product.
        if (this.ctx.getShowKeyCols().contains("product")) {
            DataSetX detailDsx = srcData.filter("datatype='3'");
            DataSetX totalDsx = srcData.filter("datatype<>'3'");
            detailDsx = detailDsx.leftJoin(matDataSetX).on("material", "mat_id").select(fields.toArray(new String[0]), new String[]{"unit"});
            totalDsx = totalDsx.leftJoin(matDataSetX).on("product", "mat_id").select(fields.toArray(new String[0]), new String[]{"unit"});
            srcData = detailDsx.union(totalDsx);
        } else {
            srcData = srcData.leftJoin(matDataSetX).on("material", "mat_id").select(fields.toArray(new String[0]), new String[]{"unit"});
        }

        srcData = srcData.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                Long materialId = row.getLong(sourceRowMeta.getFieldIndex("material"));
                String datatype = row.getString(sourceRowMeta.getFieldIndex("datatype"));
                // Datatype 3 rows without a material get a fixed unit value.
                if ("3".equals(datatype) && CadEmptyUtils.isEmpty(materialId)) {
                    row.set(sourceRowMeta.getFieldIndex("unit"), 9L);
                }
                return row;
            }
        });
        return srcData;
    }

    /**
     * Base filters plus the optional product filter and the optional material filter on result
     * entries.
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> commonFilters = this.getBaseFilter();
        if (!CadEmptyUtils.isEmpty(this.reportParam.getProductIds())) {
            commonFilters.add(new QFilter("entryentity.relacostobject.material", QCP.in, this.reportParam.getProductIds()));
        }
        if (!CadEmptyUtils.isEmpty(this.reportParam.getMaterials())) {
            commonFilters.add(new QFilter("entryentity.material", QCP.in, this.reportParam.getMaterials()));
        }
        return commonFilters;
    }

    /**
     * Filters on organisation, cost account and the inclusive period range; cost object and cost
     * center filters are added only when ids were given.
     */
    private List<QFilter> getBaseFilter() {
        List<QFilter> commonFilters = new ArrayList<>(10);
        commonFilters.add(new QFilter("org", QCP.equals, this.reportParam.getOrgId()));
        commonFilters.add(new QFilter("costaccount", QCP.equals, this.reportParam.getAccountId()));
        commonFilters.add(new QFilter("period", ">=", this.reportParam.getStartPeriod()));
        commonFilters.add(new QFilter("period", "<=", this.reportParam.getEndPeriod()));
        if (!CadEmptyUtils.isEmpty(this.reportParam.getCostObjectIds())) {
            commonFilters.add(new QFilter("costobject", QCP.in, this.reportParam.getCostObjectIds()));
        }
        if (!CadEmptyUtils.isEmpty(this.reportParam.getCostCenterIds())) {
            commonFilters.add(new QFilter("costcenter", QCP.in, this.reportParam.getCostCenterIds()));
        }
        return commonFilters;
    }

    /**
     * Turns the source rows into grouped report rows and, in detail mode, adds per-process
     * subtotals. It also changes the context's shown key columns, which later steps depend on.
     */
    private DataSetX getGroupDataSetX(DataSetX srcData, DataSetX cbDataSets) {
        // Rows without a cost object are dropped; in process accounting, rows without a process
        // entry id are dropped as well.
        srcData = srcData.filter("costobject is not null and costobject!=0");
        if (this.reportParam.isAccountingProcess()) {
            srcData = srcData.filter("pcmprocessentryid is not null and pcmprocessentryid!=0");
        }
        DataSetX productDs = null;
        //显示明细时，拆出完工结果行的数量
        if (this.reportParam.isShowDetail()) {
            // The finalResult rows are kept aside as process-level quantities, keyed by period,
            // cost object, process entry and process cost center, and are joined back onto the
            // process subtotals further down.
            productDs = srcData.filter("datatype = 'finalResult'").select(new String[]{"period", "costobject", "pcmprocessentryid", "procostcenter", "pcstartqty", "pccurrqty", "pccomqty", "pcstockqty", "pcendqty", "pccbegperadjqty", "pccperadjqty"});
            srcData = srcData.filter("datatype <> 'finalResult'");
        }

        srcData = srcData.map(new ProcessCostCalRptMapFunction(this.reportParam.isShowDetail()));
        //显示物料分组列时，关联物料分组--start--
        if (this.ctx.getShowKeyCols().contains("materialgroup")) {
            // For any other group standard, material groups come from the material group helper;
            // for this id they come from the cost object result query.
            if (730148448254487552L != this.reportParam.getMaterialGrpStd().longValue()) {
                DataSet materialDs = MaterialGroupHelper.getClassifiedMaterialDataSet(this.reportParam.getMaterialGrpStd(), this.reportParam.getMatGroupIds());
                materialDs = materialDs.select("material,materialgroup,materialgroupnumber as materialgroupnum");
                DataSetX groupDsx = this.ctx.getCurrentJob().fromInput(new DataSetInput(materialDs));
                //将产品、子项不同id的列，拆分出来
                DataSetX productDsx = srcData.filter("material=0");
                DataSetX subMaterialDsx = srcData.filter("material>0");
                productDsx = productDsx.leftJoin(groupDsx).on("product", "material")
                        .select(getRemoveFields(productDsx.getRowMeta().getFieldNames(), groupFields), groupFields);
                subMaterialDsx = subMaterialDsx.leftJoin(groupDsx).on("material", "material")
                        .select(getRemoveFields(subMaterialDsx.getRowMeta().getFieldNames(), groupFields), groupFields);

                srcData = productDsx.union(subMaterialDsx);
            } else {
                //使用成本计算结果中的物料分组
                DataSetX groupDsx = cbDataSets.distinct(new String[]{"material", "materialgroup", "materialgroupnum"});
                DataSetX productDsx = srcData.filter("material=0");
                DataSetX subMaterialDsx = srcData.filter("material>0");
                productDsx = productDsx.leftJoin(groupDsx).on("product", "material")
                        .select(getRemoveFields(srcData.getRowMeta().getFieldNames(), groupFields), groupFields);
                srcData = union(productDsx, subMaterialDsx);
            }
            // The selected group ids are widened with the groups found by the helper's filter on
            // the selected groups' long numbers within the same standard, and the ids are added to
            // the parameter's collection.
            if (!CadEmptyUtils.isEmpty(this.reportParam.getMatGroupIds())) {
                QFilter filter = new QFilter("id", QCP.in, this.reportParam.getMatGroupIds());
                DynamicObjectCollection materialgroup = QueryServiceHelper.query("bd_materialgroup", "id,parent,longnumber", filter.toArray());
                QFilter groupFilter = new QFilter("standard", QCP.equals, this.reportParam.getMaterialGrpStd());
                groupFilter.and(MaterialGroupHelper.getGroupFilter(materialgroup, false, "longnumber"));
                materialgroup = QueryServiceHelper.query("bd_materialgroup", "id", groupFilter.toArray());
                for (DynamicObject dyn : materialgroup) {
                    this.reportParam.getMatGroupIds().add(dyn.getLong("id"));
                }
                // Builds the id list: ids 5 and 7 give ",5,7", and substring(1) leaves "5,7" for
                // "materialgroup in(5,7)". The list is never empty here because the original ids
                // were not empty.
                StringBuilder groupIds = new StringBuilder();
                for (Long groupId : this.reportParam.getMatGroupIds()) {
                    groupIds.append(",").append(groupId);
                }
                srcData = srcData.filter(String.format("materialgroup in(%s)", groupIds.substring(1)));
            }
        }
        //显示物料分组列时，关联物料分组--end--

        this.ctx.getShowKeyCols().removeAll(this.reportParam.getNeedClearFields());
        // groupSumAndMaxDeal throws when no key column is left, so at least one shown key column
        // must remain after the clearing above.
        srcData = groupSumAndMaxDeal(srcData, this.ctx.getShowKeyCols().toArray(new String[0]),
                this.ctx.getShowQtyCols().toArray(new String[0]), null);
        // The sort marker fields start at 0 on detail rows; subtotal rows set one of them to 1 in
        // groupSumQtyField.
        srcData = srcData.addFields(new Field[]{new Field("processnumo", DataType.IntegerType),
                        new Field("costobjectnumo", DataType.IntegerType),
                        new Field("costcenternumo", DataType.IntegerType),
                        new Field("periodnumo", DataType.IntegerType),
                        new Field("allo", DataType.IntegerType)},
                new Object[]{0, 0, 0, 0, 0});

        
        if (this.reportParam.isShowDetail()) {
            Set<String> groupCols = new HashSet(this.ctx.getShowKeyCols());
            // Process subtotals group by the key columns up to and including oprno, leaving out
            // the later keys and datatype.
            List<String> inKeys = getDownKeyCols("oprno");
            inKeys.forEach(groupCols::remove);
            groupCols.remove("datatype");

            Set<String> qtyFields = new HashSet(this.ctx.getShowQtyCols());
            // Process-level quantities are left out of the sum and taken from the finalResult rows
            // set aside earlier.
            Arrays.asList("pcstartqty", "pccarryqty", "pccurrqty", "pccomqty", "pcstockqty", "pcendqty", "pccbegperadjqty", "pccperadjqty").forEach(qtyFields::remove);
            DataSetX processDsx = groupSumQtyField(srcData, groupCols, qtyFields, "1", 1, 0, 0, 0, 0);

            processDsx = processDsx.leftJoin(productDs).on("period", "period")
                    .on("costobject", "costobject")
                    .on("pcmprocessentryid", "pcmprocessentryid")
                    .on("procostcenter", "procostcenter")
                    .select(processDsx.getRowMeta().getFieldNames(), new String[]{"pcstartqty", "pccurrqty", "pccomqty", "pcstockqty", "pcendqty", "pccbegperadjqty", "pccperadjqty"});

            srcData = unionIfRowDiff(srcData, processDsx, null);

        }
        // 移除工序分录字段
        this.ctx.getShowKeyCols().remove("pcmprocessentryid");
        srcData = srcData.removeFields(new String[]{"pcmprocessentryid"});
        return srcData;
    }

    /**
     * Groups by groupFields, sums every field in qtyFields and tags the rows with a datatype code
     * and the five sort markers. With no quantity fields the filter "1!=1" returns an empty set
     * with the source columns, so that level adds no rows.
     */
    private DataSetX groupSumQtyField(DataSetX srcDsx, Set<String> groupFields, Set<String> qtyFields,
                                      String datatype,
                                      int processnumo,
                                      int costobjectnumo,
                                      int costcenternumo,
                                      int periodnumo,
                                      int allo) {
        DataSetX sumDsx = null;
        Grouper grouper = srcDsx.groupBy(groupFields.toArray(new String[0]));
        for (String showQtyCol : qtyFields) {
            if (sumDsx == null) {
                sumDsx = grouper.sum(showQtyCol);
            } else {
                sumDsx = sumDsx.sum(showQtyCol);
            }
        }
        if (sumDsx == null) {
            sumDsx = srcDsx.filter("1!=1");
        }
        return sumDsx.addFields(new Field[]{new Field("datatype", DataType.StringType),
                        new Field("processnumo", DataType.IntegerType),
                        new Field("costobjectnumo", DataType.IntegerType),
                        new Field("costcenternumo", DataType.IntegerType),
                        new Field("periodnumo", DataType.IntegerType),
                        new Field("allo", DataType.IntegerType)},
                new Object[]{datatype, processnumo, costobjectnumo, costcenternumo, periodnumo, allo});
    }

    /**
     * Returns fieldArr without the listed names, in no fixed order.
     */
    public static String[] getRemoveFields(String[] fieldArr, String... removeFields) {
        Set<String> fields = new HashSet(10);
        Collections.addAll(fields, fieldArr);
        for (String rfield : removeFields) {
            fields.remove(rfield);
        }
        return fields.toArray(new String[0]);
    }

    /**
     * Groups and applies sum, then max, to the given columns. With neither sum nor max columns it
     * returns the source unchanged, not grouped.
     */
    public static DataSetX groupSumAndMaxDeal(DataSetX srcDataSetX, String[] groupArr, String[] sumArr, String[] maxArr) {
        if (groupArr.length == 0) {
            throw new KDBizException("group field is null");
        }
        DataSetX dataDsx = null;
        Grouper detailGrouper = srcDataSetX.groupBy(groupArr);
        if (sumArr != null) {
            for (String showQtyCol : sumArr) {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.sum(showQtyCol);
                } else {
                    dataDsx = dataDsx.sum(showQtyCol);
                }
            }
        }
        if (maxArr != null) {
            for (String showQtyCol : maxArr) {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.max(showQtyCol);
                } else {
                    dataDsx = dataDsx.max(showQtyCol);
                }
            }
        }
        if (dataDsx == null) {
            return srcDataSetX;
        }
        return dataDsx;
    }


    /**
     * Returns the full key columns after inkey or inkey+"num". For example, [period, costcenter,
     * costobject, oprno] with "costobject" gives [oprno]; if inkey never occurs the list is empty.
     */
    private List<String> getDownKeyCols(String inkey) {
        boolean isNeedJd = false;
        List<String> inKeys = new ArrayList<>(10);
        for (String col : this.reportParam.getAllKeyCols()) {
            if (inkey.equals(col) || (inkey + "num").equals(col)) {
                isNeedJd = true;
                continue;
            }
            if (isNeedJd) {
                inKeys.add(col);
            }
        }
        return inKeys;
    }

    public static DataSetX unionIfRowDiff(DataSetX dataSet1, DataSetX dataSet2, String defaultString) {
        // 为dataSet2补齐缺少的字段后按dataSet1的字段顺序合并
        List<Field> srcFileds = Lists.newArrayList(dataSet1.getRowMeta().getFields());
        List<Field> destFields = Lists.newArrayList(dataSet2.getRowMeta().getFields());
        // What is left are the dataSet1 fields that dataSet2 lacks, compared by Field equality.
        srcFileds.removeAll(destFields);
        // Defaults by type: zero for numbers, false for booleans, defaultString or a single space
        // for strings, and the current time for timestamps. Any other type stays null.
        Object[] values = new Object[srcFileds.size()];
        for (int i = 0; i < srcFileds.size(); i++) {
            DataType dt = srcFileds.get(i).getDataType();
            if (dt.equals(DataType.BigDecimalType)) {
                values[i] = BigDecimal.ZERO;
            } else if (dt.equals(DataType.BooleanType)) {
                values[i] = false;
            } else if (dt.equals(DataType.DoubleType)) {
                values[i] = 0.0;
            } else if (dt.equals(DataType.IntegerType)) {
                values[i] = 0;
            } else if (dt.equals(DataType.LongType)) {
                values[i] = 0L;
            } else if (dt.equals(DataType.StringType)) {
                if (defaultString != null) {
                    values[i] = defaultString;
                } else {
                    values[i] = " ";
                }
            } else if (dt.equals(DataType.TimestampType)) {
                values[i] = new Date();
            }
        }
        if (srcFileds.size() > 0) {
            dataSet2 = dataSet2.addFields(srcFileds.toArray(new Field[0]), values);
        }
        // Columns are reordered to dataSet1's order so that the union lines up position by
        // position.
        dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
        return dataSet1.union(dataSet2);
    }

    /**
     * Unlike unionIfRowDiff, it fills nothing: dataSet2 must already have every dataSet1 column.
     */
    public static DataSetX union(DataSetX dataSet1, DataSetX dataSet2) {
        dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
        return dataSet1.union(dataSet2);
    }
}
