/*
 * Configures a process-cost calculation report for the report framework. setupCtx reads the
 * ProcessCostCalParam from the context, adds an org/account/period filter plus optional id
 * filters, and widens the shown key columns while deciding whether detail rows are needed.
 * buildShowColumn then moves the flat quantity and amount columns under captioned column groups.
 * modifyBlocks limits aca_calcresult source blocks to final results when detail is off, and
 * transFormAfterAddSumRow adds a sum-row transform. setupCtx has to run first, because the other
 * hooks read the reportParam it stores.
 */
package kd.macc.aca.report.cost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.aca.report.calc.model.ProcessCostCalParam;
import kd.macc.aca.report.cost.handle.ProcessCostCalRptSumRow;

public class ProcessCostAcaCalRptSourceCf implements IReportDataHandle {

    private final Log logger = LogFactory.getLog(ProcessCostAcaCalRptSourceCf.class);
    /**
     * Key columns that, when shown, get a companion "<name>num" column added for sorting; for
     * example, a shown "costcenter" adds "costcenternum".
     */
    public static final List<String> ADD_NUM_FIELDS = Arrays.asList("costcenter", "costobject", "product", "element", "subelement", "material", "materialgroup", "procostcenter");
    /**
     * Work-center and process-sequence columns that setShowColumn adds to the shown key columns in
     * every case.
     */
    public static final List<String> COMMON_FIELDS = Arrays.asList("workcenter", "workcenternum", "processseq", "oprno", "processsnum");
    /**
     * Assigned in setupCtx and read later by modifyBlocks, transFormAfterAddSumRow and
     * getFixedFilter, so it is null until setupCtx has run.
     */
    private ProcessCostCalParam reportParam;



    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // getFixedFilter and setShowColumn below both read this field, so the assignment must come
        // before them.
        this.reportParam = (ProcessCostCalParam) ctx.getParam(ProcessCostCalParam.class.getName());
        ctx.setShowBlockEntity(false);
        //叠加过滤条件
        List<QFilter> filterList = ctx.getFixedFs();
        // With no fixed filters yet, a new list is installed; otherwise the new filter is appended
        // in place, so filters already present stay in effect.
        if (filterList == null){
            ctx.setFixedFs(getFixedFilter());
        } else {
            filterList.addAll(getFixedFilter());
        }
        // Changes both the context's shown key columns and reportParam's showDetail flag, which
        // modifyBlocks reads later.
        setShowColumn(ctx, reportParam);
    }

    /**
     * 构造显示的列，字段的各种显示也在这里做
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示 ");
        ReportColumnGroup pcstart = new ReportColumnGroup();
        pcstart.setCaption(new LocaleString(ResManager.loadKDString( "期初在产","ProcessCostAcaCalRptSourceCf_1", "macc-sca-report", new Object[0])));
        pcstart.setFieldKey("pcstart");

        ReportColumnGroup pccurr = new ReportColumnGroup();
        pccurr.setCaption(new LocaleString(ResManager.loadKDString( "本道工序投入","ProcessCostAcaCalRptSourceCf_2", "macc-sca-report", new Object[0])));
        pccurr.setFieldKey("pccurr");

        ReportColumnGroup pccarry = new ReportColumnGroup();
        pccarry.setCaption(new LocaleString(ResManager.loadKDString( "工序投入","ProcessCostAcaCalRptSourceCf_3", "macc-aca-report", new Object[0])));
        pccarry.setFieldKey("pccarry");

        ReportColumnGroup pccom = new ReportColumnGroup();
        pccom.setCaption(new LocaleString(ResManager.loadKDString( "工序转移未入库","ProcessCostAcaCalRptSourceCf_4", "macc-aca-report", new Object[0])));
        pccom.setFieldKey("pccom");

        ReportColumnGroup pcstock = new ReportColumnGroup();
        pcstock.setCaption(new LocaleString(ResManager.loadKDString( "工序入库","ProcessCostAcaCalRptSourceCf_5", "macc-aca-report", new Object[0])));
        pcstock.setFieldKey("pcstock");

        ReportColumnGroup begPerAdjTerm = new ReportColumnGroup();
        begPerAdjTerm.setCaption(new LocaleString(ResManager.loadKDString( "期初调整","ProcessCostAcaCalRptSourceCf_6", "macc-aca-report", new Object[0])));
        begPerAdjTerm.setFieldKey("begPerAdjTerm");

        ReportColumnGroup pcendterm = new ReportColumnGroup();
        pcendterm.setCaption(new LocaleString(ResManager.loadKDString( "期末在产","ProcessCostAcaCalRptSourceCf_7", "macc-sca-report", new Object[0])));
        pcendterm.setFieldKey("pcendterm");

        ReportColumnGroup perAdjTerm = new ReportColumnGroup();
        perAdjTerm.setCaption(new LocaleString(ResManager.loadKDString( "期末调整","ProcessCostAcaCalRptSourceCf_8", "macc-aca-report", new Object[0])));
        perAdjTerm.setFieldKey("perAdjTerm");

        // These keys are shown as quantities in the unit column's measure unit; most of them also
        // match a group prefix below, so they are both retyped and regrouped.
        List<String> qtyField = Arrays.asList("pcstartqty", "pccurrqty", "pccomqty", "pcstockqty", "pccarryqty", "pcendqty", "pccbegperadjqty","pccperadjqty");
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            // The cast requires every column passed in to be a ReportColumn.
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();
            if ("currency".equals(fieldKey)) {
                repCol.setHide(true);
            }
            // For example, "pcstartqty" becomes a qty field here and is then moved into the
            // pcstart group by the prefix check below.
            if (qtyField.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                //这几个字段显示成数量，要不然会显示成金额模式
                repCol.setFieldType("qty");
                repCol.setMeasureUnitField("unit");
                repCol.setNoDisplayScaleZero(false);
            }
            //设置币别
            if ("amount".equals(repCol.getFieldType()) && ctx.getShowKeyCols().contains("currency")) {
                repCol.setCurrencyField("currency");
            }
            // 期初在产
            if (fieldKey.startsWith("pcstart")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                pcstart.getChildren().add(repCol);
                iterator.remove();
            }
            // 本工序投入
            if (fieldKey.startsWith("pccurr")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                pccurr.getChildren().add(repCol);
                iterator.remove();
            }
            // 本工序转入
            if (fieldKey.startsWith("pccarry")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                pccarry.getChildren().add(repCol);
                iterator.remove();
            }
            // 工序转移到未入库
            if (fieldKey.startsWith("pccom")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                pccom.getChildren().add(repCol);
                iterator.remove();
            }
            // 工序入库
            if (fieldKey.startsWith("pcstock") || (fieldKey.startsWith("pcstockdiff"))) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                pcstock.getChildren().add(repCol);
                iterator.remove();
            }

            // 期初调整
            if (fieldKey.contains("pccbegperadjqty") || fieldKey.contains("pccbegperadjamt")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                begPerAdjTerm.getChildren().add(repCol);
                iterator.remove();
            }

            // 期末在产
            if (fieldKey.startsWith("pcendq") || fieldKey.startsWith("pcenda")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                pcendterm.getChildren().add(repCol);
                iterator.remove();
            }

            // 期末调整
            if (fieldKey.contains("pccperadjqty") || fieldKey.contains("pccperadjamt")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                perAdjTerm.getChildren().add(repCol);
                iterator.remove();
            }
        }
        // The groups are appended after whatever columns remain ungrouped, in this order, with the
        // opening adjustment right after opening work in progress; a group is added even if it
        // received no children.
        cols.add(pcstart);
        cols.add(begPerAdjTerm);
        cols.add(pccurr);
        cols.add(pccarry);
        cols.add(pccom);
        cols.add(pcstock);
        cols.add(pcendterm);
        cols.add(perAdjTerm);
        return cols;
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        logger.info("修改固定数据块");
        //数据过滤
        for (SrcBlockConf blockConf : blockCollector) {
            String srcEntity = blockConf.getSrcEntity();
            QFilter dataFs = blockConf.getDataFs();
            // Without detail, calculation-result rows are limited to those whose process entry
            // type is "finalResult"; other source entities keep their filter unchanged.
            if("aca_calcresult".equals(srcEntity) && !reportParam.isShowDetail()){
                QFilter qFilter = new QFilter("processentry.pctype", "=", "finalResult");
                // A block that has no filter of its own takes the new condition as its whole
                // filter.
                dataFs = dataFs == null ? qFilter : dataFs.and(qFilter);
            }
            blockConf.setDataFs(dataFs);
        }
    }

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The sum-row transform receives the same parameter object, which carries the showDetail
        // flag, allKeyCols and needClearFields set up in setupCtx.
        transCollector.add(new ProcessCostCalRptSumRow(reportParam, ctx));
    }


    /**
     * 根据报表配置的保留列和层级，设置报表是否显示详细
     */
    private void setShowColumn(ReportDataCtx ctx, ProcessCostCalParam reportParam){
        //报表显示配置的关键字段
        List<String> allKeyCols = getConfigColumn(ctx.getReportConf());
        reportParam.setAllKeyCols(allKeyCols);
        boolean isDetailCol = false;
        //详细流水层级还是字段的层级
        for (String col : allKeyCols){
            if("element".equals(col) || "subelement".equals(col) || "elementnum".equals(col)){
                isDetailCol = true;
            }
            if (isDetailCol && ctx.getShowKeyCols().contains(col)){
                reportParam.setShowDetail(true);
            }
        }
        // This is the context's own set, so every add below changes what the report shows.
        Set<String> showKeyCols = ctx.getShowKeyCols();
        showKeyCols.add("currency");
        showKeyCols.add("period");
        showKeyCols.add("costobject");

        showKeyCols.add("pcmprocessentryid");
        showKeyCols.add("procostcenter");
        showKeyCols.add("datatype");

        //根据需要的字段，添加编码字段，用于排序
        for(String addNumField : ADD_NUM_FIELDS){
            if (showKeyCols.contains(addNumField)){
                showKeyCols.add(addNumField+"num");
            }
        }
        showKeyCols.addAll(COMMON_FIELDS);
        // When material is shown, the unit column is added so the quantity columns can show their
        // measure unit.
        if (showKeyCols.contains("material")){
            ctx.getShowKeyCols().add("unit");
        }
        if (ctx.getShowKeyCols().contains("material")){
            ctx.getShowKeyCols().add("unit");
        }

        // 按物料组显示时补充物料和产品，新加入的字段记为需清空
        if (ctx.getShowKeyCols().contains("materialgroup")){
            if(ctx.getShowKeyCols().add("material")){
                reportParam.getNeedClearFields().add("material");
            }
            if (ctx.getShowKeyCols().add("product")){
                reportParam.getNeedClearFields().add("product");
            }
        }
    }

    /**
     * Returns the configured big-table column keys in configuration order; the order matters to
     * the detail check in setShowColumn.
     */
    public static List<String> getConfigColumn(ReportConf conf) {
        List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
        List<String> fsCol = new ArrayList<>(10);
        for (BigTableColConf colConf : bigTableColConf) {
            fsCol.add(colConf.getCol());
        }
        return fsCol;
    }
    

    /**
     * 按组织、核算账簿、期间及报表界面选择的成本中心、成本对象、产品、物料过滤
     */
    private List<QFilter> getFixedFilter(){
        // All conditions are joined into one QFilter. The period range is inclusive at both ends,
        // from the start period to the end period.
        List<QFilter> filterList = new ArrayList<>();
        QFilter filter = new QFilter("org", "=", reportParam.getOrgId());
        filter.and("costaccount", "=", reportParam.getAccountId());
        filter.and("period", ">=", reportParam.getStartPeriod());
        filter.and("period", "<=", reportParam.getEndPeriod());
        // Each optional selection is skipped when it is null or empty, so an empty selection
        // leaves that dimension unfiltered. Note that cost object ids are matched against
        // "maincostobject".
        if (reportParam.getCostCenterIds() != null && ! reportParam.getCostCenterIds().isEmpty()){
            filter.and("costcenter", "in", reportParam.getCostCenterIds());
        }
        if (reportParam.getCostObjectIds() != null && ! reportParam.getCostObjectIds().isEmpty()){
            filter.and("maincostobject", "in", reportParam.getCostObjectIds());
        }
        if (reportParam.getProductIds() != null && ! reportParam.getProductIds().isEmpty()){
            filter.and("product", "in", reportParam.getProductIds());
        }
        if (reportParam.getMaterials() != null && ! reportParam.getMaterials().isEmpty()){
            filter.and("material", "in", reportParam.getMaterials());
        }
        filterList.add(filter);
        return filterList;
    }
}
