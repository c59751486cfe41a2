/*
 * Prepares and shapes the data for a cost calculation result report as a report data handle.
 * setupCtx must run first: it reads the CalcResultParam from the context and marks detail columns.
 * It then adds the fixed query filters and widens the shown key columns. The later pipeline hooks
 * hand that same parameter object to the profit-center and final-row transforms after union, the
 * group-row transform after grouping and the sum-row transform after sum rows are added.
 * buildShowColumn then moves the measure columns under captioned column groups.
 */
package kd.macc.aca.report.calc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.aca.report.calc.handle.CalcResultRptHandleFinalRow;
import kd.macc.aca.report.calc.handle.CalcResultRptHandleGroupRow;
import kd.macc.aca.report.calc.handle.CalcResultRptHandleProfitCenter;
import kd.macc.aca.report.calc.handle.CalcResultRptHandleSumRow;
import kd.macc.aca.report.calc.model.CalcResultParam;
import kd.macc.aca.report.calc.model.CalcResultRptConstants;
import kd.macc.aca.report.helper.ReportRptHelper;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本计算结果查询表插件
 *
 */
public class CalcResultRptSourceCf implements IReportDataHandle {

    /**
     * Each list below holds the column keys that buildShowColumn moves under one column group. The
     * two year lists are also passed to the final-row transform. A key must sit in at most one
     * list, since a second iterator.remove on the same column throws IllegalStateException.
     */
    private final Log logger = LogFactory.getLog(CalcResultRptSourceCf.class);
    private List<String> qczcProps = Lists.newArrayList("pdstartqty", "pdstartprice", "pdstartamount");
    private List<String> qczcAdjustProps = Lists.newArrayList("startadjqty", "startadjprice", "startadjamt");
    private List<String> bqInProps = Lists.newArrayList("pdcurrqty", "pdcurrprice", "pdcurramount");
    private List<String> ljInProps = Lists.newArrayList("pdsumqty", "pdsumprice", "pdsumamount");
    private List<String> yearLjInProps = Lists.newArrayList("yearpdsumqty", "yearpdsumprice", "yearpdsumamount");
    private List<String> qmzcProps = Lists.newArrayList("pdendqty", "pdendprice", "pdendamount");
    private List<String> qmzcAdjustProps = Lists.newArrayList("endadjqty", "endadjprice", "endadjamt");
    private List<String> bqFinishProps = Lists.newArrayList("currcomqty", "currcomuse", "currcomprice", "currcomunitcost", "currcomamount");
    private List<String> ljFinishProps = Lists.newArrayList("totalcomqty", "sumcomuse", "totalcomprice", "totalcomunitcost", "totalcomamount");
    private List<String> yearLjFinishProps = Lists.newArrayList("yeartotalcomqty", "yearsumcomuse", "yeartotalcomprice", "yeartotalcomunitcost", "yeartotalcomamount");
    /** 默认隐藏的列 */
    private List<String> hideProps = Lists.newArrayList("billno", "linetype", "currencyfield", "type");

    /**
     * Set in setupCtx and then read and changed by every later hook and by the transforms built
     * here, so setupCtx has to run before any of them.
     */
    private CalcResultParam reportParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        // The same parameter object stays in the context, so flags set on it here are seen
        // wherever the context hands it out.
        reportParam = (CalcResultParam)ctx.getParam(CalcResultParam.class.getName());
        ctx.setShowBlockEntity(false);
        // Cost object becomes part of the dimensions only when the acaCalcRpCBTotal parameter is 0
        // (its default is 1) and the user shows the costobject column. getFixedFilter then skips
        // widening the periods to whole years.
        if (0 == CadBgParamUtils.getScmParamForInt("acaCalcRpCBTotal", 1) && ctx.getShowKeyCols().contains("costobject")) {
            reportParam.setDimContainCostobject(true);
        }

        // 支持负数量的相关字段名的处理
        reportParam.setShowNegUnit("1".equals(CadBgParamUtils.getCadBgParamForString("acaCalcRpNegUnit", "1")));

        List<String> allkeyCols = ReportRptHelper.filterBigtableCols(ctx.getReportConf(), null);
        reportParam.setAllKeyCols(allkeyCols);
        boolean isDetailCol = false;
        // Once an element, subelement or elementnumber column is met, isDetailCol stays true. So that
        // column and every later one in allkeyCols become detail columns, and columns before it
        // never do, which makes the order of allkeyCols matter.
        for (String col : allkeyCols) {
            if ("element".equals(col) || "subelement".equals(col) || "elementnumber".equals(col)) {
                isDetailCol = true;
            }
            // Every detail column is recorded, but the report counts as showing detail only when
            // at least one of them is actually shown.
            if (isDetailCol) {
                if (ctx.getShowKeyCols().contains(col)) {
                    reportParam.setShowDetail(true);
                }
                reportParam.getDetailCols().add(col);

            }
        }
        // Must come after the loop, because getFixedFilter picks its type filters from
        // isShowDetail. A null filter list is replaced; an existing one is extended so filters set
        // elsewhere survive.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
        configKeyCols(ctx);
    }

    /**
     * Adds the helper key columns that the transforms need. Any column added here that the user
     * did not choose is recorded in needClearFields.
     */
    private void configKeyCols(ReportDataCtx ctx) {
        // 内码需要配置数字
        Set<String> showKeyCols = ctx.getShowKeyCols();
        // Period is added here without being marked for clearing. So when viewing the yearly
        // total, the add further down returns false and period is kept in the output.
        if (reportParam.isViewtotal()) {
            // 查看本年累计默认其实期间字段是期间
            showKeyCols.add("period");
        }
        // 过滤的时候需要使用，但一般不会显示出来
        showKeyCols.add("type");
        // Type is always marked for clearing, since it only drives the finalResult and detail
        // filtering.
        reportParam.getNeedClearFields().add("type");

        if (showKeyCols.contains("profitcenter")) {
            // The three profit-center helper columns are added only when profit center is shown,
            // which is what the profit-center transform works from.
            showKeyCols.add("costobjectprofitcenter");
            showKeyCols.add("costobjectprofitcenternum");
            showKeyCols.add("isotherprofitcenter");
            reportParam.getNeedClearFields().add("costobjectprofitcenter");
            reportParam.getNeedClearFields().add("costobjectprofitcenternum");
            reportParam.getNeedClearFields().add("isotherprofitcenter");

        }

        // For each field of ADD_NUM_FIELDS that is shown, a companion key is added: a shown field
        // "x" brings in "xnumber". These are not marked for clearing.
        for (String field : CalcResultRptConstants.ADD_NUM_FIELDS) {
            if (ctx.getShowKeyCols().contains(field)) {
                ctx.getShowKeyCols().add(field + "number");
            }
        }
        if (reportParam.isViewSubitem() && !CadEmptyUtils.isEmpty(reportParam.getSubelementIds())) {
            // Set.add returns true only when subelement was not already shown, so a user-chosen
            // subelement column is never cleared.
            if (ctx.getShowKeyCols().add("subelement")) {
                reportParam.getNeedClearFields().add("subelement");
            }
        }
        if (showKeyCols.contains("material")) {
            ctx.getShowKeyCols().add("unit");
        }
        if (showKeyCols.contains("submaterial")) {
            ctx.getShowKeyCols().add("submatunit");
        }

        // A shown material-related field needs the material key itself. Material is then added and
        // marked for clearing only when the user had not chosen it.
        if (!showKeyCols.contains("material") && ReportRptHelper.containKeys(showKeyCols, CalcResultRptConstants.MAT_RELA_FIELDS)) {
            ctx.getShowKeyCols().add("material");
            reportParam.getNeedClearFields().add("material");
        }
        if (!showKeyCols.contains("submaterial") && ReportRptHelper.containKeys(showKeyCols, CalcResultRptConstants.SUBMAT_RELA_FIELDS)) {
            ctx.getShowKeyCols().add("submaterial");
            reportParam.getNeedClearFields().add("submaterial");
        }

        // Cost object and period are always present as keys. Each is marked for clearing only if
        // this add actually inserted it.
        if (ctx.getShowKeyCols().add("costobject")) {
            reportParam.getNeedClearFields().add("costobject");
        }
        if (ctx.getShowKeyCols().add("period")) {
            reportParam.getNeedClearFields().add("period");
        }
        if (ctx.getShowKeyCols().contains("closestatus")) {
            ctx.getShowKeyCols().add("closedate");
        }
        // 如果查看上层子项成本+维度内含元素，那么返回的是s开头的字段，需要标记
        if (reportParam.isViewSubitem()) {
            List<String> subitemFields = ReportRptHelper.fieldsAddPreToList(CalcResultRptConstants.SUBITEM_FIELDS.toArray(new String[0]), "s");

            showKeyCols.addAll(subitemFields);
            reportParam.getNeedClearFields().addAll(subitemFields);
        }
        // Writes the widened set back into the context.
        ctx.setShowKeyCols(showKeyCols);
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("union数据源时，添加关联数据");
        // Profit-center handling is added to the collector before the final-row transform.
        transCollector.add(new CalcResultRptHandleProfitCenter(reportParam, ctx));

        // Holds the 3 year input and 5 year finish fields, so the final-row transform knows which
        // columns are yearly totals.
        List<String> yearPeriodFields = new ArrayList<>(10);
        yearPeriodFields.addAll(yearLjInProps);
        yearPeriodFields.addAll(yearLjFinishProps);
        transCollector.add(new CalcResultRptHandleFinalRow(reportParam, ctx, yearPeriodFields));
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        IReportDataHandle.super.beforeGroupData(ctx);
        // Runs after the interface default, so any group plans set there or earlier are dropped
        // before grouping.
        ctx.setGroupPlans(null);
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("group完成后执行数据转换");
        transCollector.add(new CalcResultRptHandleGroupRow(reportParam, ctx));
    }

    @Override
    public void beforeAddSumRow(ReportDataCtx ctx) {
        logger.info("在添加汇总行前设置汇总方案，或者其他上下文设置");
    }

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("添加完汇总行后执行的数据转换");

        // Sum rows are post-processed by CalcResultRptHandleSumRow using the same parameter
        // object.
        transCollector.add(new CalcResultRptHandleSumRow(reportParam, ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        logger.info("生成最终的数据包后，执行的数据转换");

    }

    /**
     * Builds the filters every query of the report shares, and stores the derived period and main
     * cost object ids back on reportParam. Org and cost account are always matched by equality;
     * the other filters depend on what was selected.
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> commonFilters = new ArrayList<>(10);
        Long orgId = reportParam.getOrgId();
        commonFilters.add(new QFilter("org", "=", orgId));
        Long costAccountId = reportParam.getCostAccountId();
        commonFilters.add(new QFilter("costaccount", "=", costAccountId));

        List<Long> periodIds = reportParam.getPeriodIds();
        // A HashSet, so a period reached from two selected periods is queried once.
        Set<Long> queryPeriodIds = new HashSet<>(periodIds);
        // For the yearly total without cost object as a dimension, each selected period maps to
        // the set PeriodHelper.getCurPeriodYear returns for it. Example: selecting periods A and B
        // stores A→yearA and B→yearB in periodYearMap and queries A, B and every member of both
        // sets.
        if (reportParam.isViewtotal() && !reportParam.isDimContainCostobject()) {
            for (Long periodId : periodIds) {
                Set<Long> yearPeriodIds = PeriodHelper.getCurPeriodYear(periodId);
                reportParam.getPeriodYearMap().put(periodId, yearPeriodIds);
                queryPeriodIds.addAll(yearPeriodIds);
            }
        }
        reportParam.setQueryPeriodIds(queryPeriodIds);
        commonFilters.add(new QFilter("period", "in", queryPeriodIds));
        List<Long> manuOrgIds = reportParam.getManuOrgIds();
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            commonFilters.add(new QFilter("costobject.manuorg", "in", manuOrgIds));
        }

        List<Long> costCenterIds = reportParam.getCostCenterIds();
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            commonFilters.add(new QFilter("costcenter", "in", costCenterIds));
        }

        // 按选择的成本对象或物料过滤对应的主成本对象
        List<Long> costObjectIds = reportParam.getCostObjectIds();
        List<Long> materialIds = reportParam.getMaterialIds();
        // A non-null but empty list still triggers the lookup. It must run before the type and
        // profit-center filters below are added, since the lookup copies only the filters built so
        // far.
        if (costObjectIds != null || materialIds != null) {
            Set<Long> mainCostObjectIds = getMainCostobjectIds(commonFilters, costObjectIds, materialIds);
            reportParam.setMainCostObjectIds(mainCostObjectIds);
            commonFilters.add(new QFilter("qcostobject", "in", mainCostObjectIds));
        }

        // 默认情况下，只需要取 finalResult 类型数据
        if (!reportParam.isShowDetail()) {
            // Without detail columns only finalResult rows are read.
            commonFilters.add(new QFilter("type", "=", "finalResult"));
        } else {
            // 有子材料
            if (!CadEmptyUtils.isEmpty(reportParam.getSubMaterialIds())) {
                // Each OR keeps the finalResult rows while restricting detail rows to the chosen
                // ids. For example, a detail row whose submaterial is not selected is dropped, but
                // its finalResult row stays.
                commonFilters.add(new QFilter("submaterial", "in", reportParam.getSubMaterialIds()).or("type", "=", "finalResult"));
            }
            // 有子要素
            if (!CadEmptyUtils.isEmpty(reportParam.getSubelementIds()) && !reportParam.isViewSubitem()) {
                // The subelement restriction is skipped when viewing subitems, because
                // configKeyCols handles subelement in that mode.
                commonFilters.add(new QFilter("subelement", "in", reportParam.getSubelementIds()).or("type", "=", "finalResult"));
            }
        }

        // 其他利润中心按利润中心过滤，否则按成本对象的利润中心过滤
        if (reportParam.isProfitCenterCostAccount()) {
            // A row flagged isotherprofitcenter passes on its own profitcenter. Any other row
            // passes on its cost object's profit center. A row with both set therefore matches
            // only through the branch its flag selects.
            QFilter otherProfitCenterFilter = new QFilter("profitcenter", "in", reportParam.getProfitCenterIds());
            otherProfitCenterFilter.and(new QFilter("isotherprofitcenter", "=", true));
            QFilter costObjectProfitCenterFilter = new QFilter("costobjectprofitcenter", "in", reportParam.getProfitCenterIds());
            costObjectProfitCenterFilter.and(new QFilter("isotherprofitcenter", "=", false));
            commonFilters.add(otherProfitCenterFilter.or(costObjectProfitCenterFilter));
        }

        return commonFilters;
    }

    /**
     * 根据选择的成本对象 获取对应的 主成本对象id
     */
    private Set<Long> getMainCostobjectIds(List<QFilter> commonFilters, List<Long> costObjectIds, List<Long> materialIds) {
        // Copies the common filters so the entry-level conditions added here do not leak into the
        // report's fixed filters.
        List<QFilter> calResultFilter = new ArrayList<>(10);
        calResultFilter.addAll(commonFilters);
        Set<Long> ids = new HashSet<>(16);
        calResultFilter.add(new QFilter("entryentity.type", "=", "finalResult"));
        // An empty or null list adds no condition. With both empty, the lookup returns the cost
        // object of every finalResult row matching the common filters.
        if (costObjectIds != null && !costObjectIds.isEmpty()) {
            calResultFilter.add(new QFilter("entryentity.relacostobject", "in", costObjectIds));
        }
        if (materialIds != null && !materialIds.isEmpty()) {
            calResultFilter.add(new QFilter("entryentity.relacostobject.material", "in", materialIds));
        }
        // 利润中心以外的主成本对象
        calResultFilter.add(new QFilter("isotherprofitcenter", "=", "0"));

        // Reads the header cost object of each matching calc result under the alias
        // mainCostObjectId. Duplicates collapse in the set, and no match yields an empty set.
        DataSet dataSet = QueryServiceHelper.queryDataSet("costobject", "aca_calcresult", "costobject mainCostObjectId",
            calResultFilter.toArray(new QFilter[0]), "");
        if (dataSet != null && dataSet.hasNext()) {
            for (Row row : dataSet) {
                ids.add(row.getLong("mainCostObjectId"));
            }
        }
        // The data set is closed once read, whether or not it had rows.
        if (dataSet != null) {
            dataSet.close();
        }

        return ids;
    }

    /**
     * Moves each measure column out of the flat list into its captioned group. The unit column and
     * the non-empty groups are then appended after the remaining columns in a fixed order.
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示");

        ReportColumnGroup qcGroup = new ReportColumnGroup();
        qcGroup.setCaption(new LocaleString(ResManager.loadKDString("期初在产品", "CalcResultRptSourceCf_1", "macc-aca-report", new Object[0])));
        qcGroup.setFieldKey("qcGroup");
        ReportColumnGroup qcAdjustGroup = new ReportColumnGroup();
        qcAdjustGroup
            .setCaption(new LocaleString(ResManager.loadKDString("期初在产品调整", "CalcResultRptSourceCf_2", "macc-aca-report", new Object[0])));
        qcAdjustGroup.setFieldKey("qcAdjustGroup");
        ReportColumnGroup bqtrGroup = new ReportColumnGroup();
        bqtrGroup.setCaption(new LocaleString(ResManager.loadKDString("本期投入", "CalcResultRptSourceCf_3", "macc-aca-report", new Object[0])));
        bqtrGroup.setFieldKey("bqtrGroup");
        ReportColumnGroup bqwgGroup = new ReportColumnGroup();
        bqwgGroup.setCaption(new LocaleString(ResManager.loadKDString("本期完工", "CalcResultRptSourceCf_4", "macc-aca-report", new Object[0])));
        bqwgGroup.setFieldKey("bqwgGroup");
        ReportColumnGroup qmzcGroup = new ReportColumnGroup();
        qmzcGroup.setCaption(new LocaleString(ResManager.loadKDString("期末在产品", "CalcResultRptSourceCf_5", "macc-aca-report", new Object[0])));
        qmzcGroup.setFieldKey("qmzcGroup");
        ReportColumnGroup qmzcAdjustGroup = new ReportColumnGroup();
        qmzcAdjustGroup
            .setCaption(new LocaleString(ResManager.loadKDString("期末在产品调整", "CalcResultRptSourceCf_6", "macc-aca-report", new Object[0])));
        qmzcAdjustGroup.setFieldKey("qmzcAdjustGroup");

        ReportColumnGroup yearInGroup = new ReportColumnGroup();
        yearInGroup.setCaption(new LocaleString(ResManager.loadKDString("本年累计投入", "CalcResultRptSourceCf_7", "macc-aca-report", new Object[0])));
        yearInGroup.setFieldKey("yearInGroup");
        ReportColumnGroup yearFinishGroup = new ReportColumnGroup();
        yearFinishGroup.setCaption(new LocaleString(ResManager.loadKDString("本年累计完工", "CalcResultRptSourceCf_8", "macc-aca-report", new Object[0])));
        yearFinishGroup.setFieldKey("yearFinishGroup");

        ReportColumnGroup inGroup = new ReportColumnGroup();
        inGroup.setCaption(new LocaleString(ResManager.loadKDString("累计投入", "CalcResultRptSourceCf_9", "macc-aca-report", new Object[0])));
        inGroup.setFieldKey("inGroup");
        ReportColumnGroup finishGroup = new ReportColumnGroup();
        finishGroup.setCaption(new LocaleString(ResManager.loadKDString("累计完工", "CalcResultRptSourceCf_10", "macc-aca-report", new Object[0])));
        finishGroup.setFieldKey("finishGroup");

        ReportColumn unitRepCol = null;
        for (Iterator<AbstractReportColumn> iterator = cols.iterator(); iterator.hasNext();) {
            // Every column passed in must be a ReportColumn; a group here would fail the cast with
            // ClassCastException.
            ReportColumn repCol = (ReportColumn)iterator.next();
            String fieldKey = repCol.getFieldKey();
            repCol.setNoDisplayScaleZero(false);
            // The unit column is taken out and appended again after the loop, so it follows the
            // other plain columns and precedes the groups.
            if ("unit".equals(fieldKey)) {
                // 放后面
                unitRepCol = repCol;
                iterator.remove();
            }
            if (hideProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            // After iterator.remove the column is still configured by the rest of this pass
            // through repCol, so the zero, currency, unit and hyperlink settings below also apply
            // to grouped columns.
            if (qczcProps.contains(fieldKey)) {
                qcGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (qczcAdjustProps.contains(fieldKey)) {
                qcAdjustGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (bqInProps.contains(fieldKey)) {
                bqtrGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (bqFinishProps.contains(fieldKey)) {
                bqwgGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (qmzcProps.contains(fieldKey)) {
                qmzcGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (qmzcAdjustProps.contains(fieldKey)) {
                qmzcAdjustGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (yearLjInProps.contains(fieldKey)) {
                yearInGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (yearLjFinishProps.contains(fieldKey)) {
                yearFinishGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (ljInProps.contains(fieldKey)) {
                inGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (ljFinishProps.contains(fieldKey)) {
                finishGroup.getChildren().add(repCol);
                iterator.remove();
            }

            // 数量列和单价列为0时不显示
            Set<String> showQtyCols = ctx.getShowQtyCols();
            // Price columns hide zeros even when they are not quantity columns. For example,
            // "pdstartprice" ends with "price" and so gets setZeroShow(false).
            boolean isPriceField = fieldKey.endsWith("price");
            if (showQtyCols.contains(fieldKey) || isPriceField) {
                repCol.setZeroShow(false);
                if ("amount".equals(repCol.getFieldType()) || "price".equals(repCol.getFieldType())) {
                    repCol.setCurrencyField("currencyField");
                }
            }
            // Quantity columns take their unit from unit when it is shown, and fall back to
            // submatunit only when unit is absent.
            if (fieldKey.contains("qty") && showQtyCols.contains(fieldKey)) {

                if (ctx.getShowKeyCols().contains("unit")) {
                    repCol.setMeasureUnitField("unit");
                } else if (ctx.getShowKeyCols().contains("submatunit")) {
                    repCol.setMeasureUnitField("submatunit");
                }
            }
            if ("costobject".equals(fieldKey)) {
                Long costAccountId = reportParam.getCostAccountId();// 核算科目
                ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(costAccountId);
                // Cost object names become links only for the process and costcenter cost modes of
                // the selected cost account.
                if (ProcessCostModeEnum.process.equals(processCostType) || ProcessCostModeEnum.costcenter.equals(processCostType)) {
                    repCol.setHyperlink(true);
                }
            }
        }

        if (unitRepCol != null) {
            cols.add(unitRepCol);
        }
        if (!qcGroup.getChildren().isEmpty()) {
            cols.add(qcGroup);
        }
        if (!qcAdjustGroup.getChildren().isEmpty()) {
            cols.add(qcAdjustGroup);
        }
        if (!bqtrGroup.getChildren().isEmpty()) {
            cols.add(bqtrGroup);
        }
        if (!bqwgGroup.getChildren().isEmpty()) {
            cols.add(bqwgGroup);
        }
        if (!qmzcGroup.getChildren().isEmpty()) {
            cols.add(qmzcGroup);
        }
        if (!qmzcAdjustGroup.getChildren().isEmpty()) {
            cols.add(qmzcAdjustGroup);
        }
        // The two year groups are appended only when viewing the yearly total. Otherwise their
        // columns, already removed above, do not appear at all.
        if (!yearInGroup.getChildren().isEmpty() && reportParam.isViewtotal()) {
            cols.add(yearInGroup);
        }
        if (!yearFinishGroup.getChildren().isEmpty() && reportParam.isViewtotal()) {
            cols.add(yearFinishGroup);
        }

        if (!inGroup.getChildren().isEmpty()) {
            cols.add(inGroup);
        }
        if (!finishGroup.getChildren().isEmpty()) {
            cols.add(finishGroup);
        }
        return cols;
    }

}
