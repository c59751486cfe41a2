/*
 * Configures the cost summary report through the framework's data-handle hooks. setupCtx must run
 * first: it loads CostSumParam from the context, strips profit-centre key columns when they don't
 * apply, and adds fixed filters for organisation, account, currency, period and optional
 * dimensions. modifyBlocks narrows calculation-result detail blocks to the chosen sub-materials.
 * After the data blocks are merged, profit-centre resolution and HandleFinalRow are queued.
 * Default grouping and summing are turned off, and DiyTotalRow finishes the result.
 * buildShowColumn hides detail columns and nests quantity, amount and price, plus one group per
 * paramMap entry, under a single totals column group.
 */
package kd.macc.aca.report.costsum;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostSumRptSourceCf implements IReportDataHandle {

    private final Log logger = LogFactory.getLog(CostSumRptSourceCf.class);

    /**
     * Fields hidden in the output grid. buildShowColumn also adds the profit-centre helper fields
     * to this set each time it runs.
     */
    private Set<String> hideProps = Sets.newHashSet("period","currency","element","subelement","subelementname","subelementnum","subelementtype",
            "submaterialnum","submaterial","submaterialname","submatunit","type","pdstartqty","pdstartamount","startadjqty","startadjamt","pdcurrqty","pdcurramount","pdsumqty","pdsumamount",
            "yearpdsumqty","yearpdsumamount","pdendqty","pdendamount","endadjqty","endadjamt",
            "currcomqty","currcomuse","currcomunitcost","currcomamount","totalcomqty","sumcomuse",
            "totalcomunitcost","totalcomamount","yeartotalcomqty","yearsumcomuse","yeartotalcomunitcost","yeartotalcomamount","convsrcbillentry");

    private CostSumParam costSumParam;
    /**
     * Shared by reference with HandleFinalRow and DiyTotalRow. Its insertion order fixes the order
     * of the extra column groups in buildShowColumn.
     */
    private Map<String, CostSunAddColParam> paramMap = new LinkedHashMap<>(64);

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        // The parameter is stored under this class's name. The later hooks and getFixedFilter read
        // the field set here, so it must be present.
        costSumParam = (CostSumParam) ctx.getParam(CostSumParam.class.getName());
        ctx.setShowBlockEntity(false);

        // With profit-centre accounting off, all five profit-centre columns leave the key columns,
        // which also makes CostSumRptHandleProfitCenter skip its mapping.
        if(!costSumParam.isProfitCenterCostAccount()) {
            ctx.getShowKeyCols().removeAll(Sets.newHashSet("profitcenter", "profitcenternumber", "isotherprofitcenter", "costobjectprofitcenter", "costobjectprofitcenternum"));
        }
        // Filters already in the context are kept and extended rather than replaced.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
    }


    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        logger.info("修改固定数据块");
        Iterator<SrcBlockConf> blockIterator = blockCollector.iterator();
        List<Long> subMaterialIds = costSumParam.getSubMaterialIds();
        while (blockIterator.hasNext()) {
            SrcBlockConf blockConf = blockIterator.next();
            String srcEntity = blockConf.getSrcEntity();
            QFilter dataFs = blockConf.getDataFs();
            //计算结果表：最终值数据块不变，明细数据块按子物料过滤
            if ("aca_calcresult".equals(srcEntity) && dataFs != null) {
                Object value = dataFs.getValue();
                if ("finalResult".equals(value)) {
                    continue;
                }
                if ("detail".equals(value) && !CadEmptyUtils.isEmpty(subMaterialIds)) {
                    QFilter qFilter = new QFilter("entryentity.submaterial", "in", subMaterialIds);
                    dataFs = (dataFs == null) ? qFilter : dataFs.and(qFilter);
                }
            }
            // Written back for every block. It differs from the old filter only for detail blocks
            // when sub-materials were chosen.
            blockConf.setDataFs(dataFs);
        }
    }

    /**
     * 合并数据之后执行的转换逻辑
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        ctx.logInfo(ResManager.loadKDString("处理数据块数据", "CostSumRptSourceCf_0", "macc-aca-report"));
        transCollector.add(new CostSumRptHandleProfitCenter(costSumParam, ctx));
        // Both transforms run on the merged data. HandleFinalRow gets the same paramMap that later
        // drives the column groups and DiyTotalRow.
        transCollector.add(new HandleFinalRow(costSumParam, paramMap, ctx));
    }

    /**
     * 清空分组方案
     */
    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // Null grouping plans stop the framework from grouping rows.
        ctx.setGroupPlans(null);
    }

    /**
     * 在group之后执行的转换算法
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("group完成后执行数据转换");
    }

    @Override
    public void beforeAddSumRow(ReportDataCtx ctx) {
        logger.info("在添加汇总行前设置汇总方案，或者其他上下文设置");
        //不使用默认汇总方案，汇总行在DiyTotalRow中手动计算
        ctx.setSumPlans(new ArrayList<>());
    }

    /**
     * 在添加完汇总行后执行的算法，例如汇总行的排序算法、已经汇总行没有的某些明细行
     */
    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("添加完汇总行后执行的数据转换");
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        logger.info("生成最终的数据包后，执行的数据转换");
        // DiyTotalRow builds the total rows from the same paramMap, because the default sum plans
        // were cleared earlier.
        transCollector.add(new DiyTotalRow(paramMap));
    }

    /**
     * Organisation, cost account, currency and period are added even if null. Cost centre,
     * material and cost object filters are added only when their lists are non-empty.
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> commonFilters = new ArrayList<>(10);

        //核算组织
        Long orgId = costSumParam.getOrgId();
        commonFilters.add(new QFilter("org","=",orgId));

        //成本核算账簿
        Long costAccountId = costSumParam.getCostAccountId();
        commonFilters.add(new QFilter("costaccount","=", costAccountId));

        //币别
        Long currency = costSumParam.getCurrencyId();
        commonFilters.add(new QFilter("currency","=", currency));

        //会计期间
        List<Object> periodIds = costSumParam.getPeriodIds();
        // periodIds must not be null, or size() throws. An empty list produces an in filter with
        // no values.
        commonFilters.add(periodIds.size() == 1 ?  new QFilter("period","=",periodIds.get(0)) : new QFilter("period","in",periodIds));

        //成本中心
        List<Long> costCenterId = costSumParam.getCostCenterId();
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            commonFilters.add(new QFilter("costcenter","in",costCenterId));
        }

        //物料
        List<Long> materialIds = costSumParam.getMaterialIds();
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            commonFilters.add(materialIds.size() == 1 ? new QFilter("costobject.material","=",materialIds.get(0)) : new QFilter("costobject.material","in",materialIds));
        }
        //成本对象
        List<Long> costObjectIds = costSumParam.getCostObjectIds();
        if (!CadEmptyUtils.isEmpty(costObjectIds)) {
            commonFilters.add(costObjectIds.size() == 1 ? new QFilter("costobject","=",costObjectIds.get(0)) : new QFilter("costobject","in",costObjectIds));
        }
        //利润中心
        if(costSumParam.isProfitCenterCostAccount()) {
            // Each branch tests the chosen profit centres against the column that
            // CostSumProfitCenterMapFunction shows for that flag value: profitcenter when
            // isotherprofitcenter is true, costobjectprofitcenter when false.
            QFilter otherProfitCenterFilter = new QFilter("profitcenter","in", costSumParam.getProfitCenterIds());
            otherProfitCenterFilter.and(new QFilter("isotherprofitcenter","=",true));
            QFilter costObjectProfitCenterFilter = new QFilter("costobjectprofitcenter","in", costSumParam.getProfitCenterIds());
            costObjectProfitCenterFilter.and(new QFilter("isotherprofitcenter","=",false));
            commonFilters.add(otherProfitCenterFilter.or(costObjectProfitCenterFilter));
        }
        return commonFilters;
    }

    @Override
    public List<AbstractReportColumn>  buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示");
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        ReportColumnGroup total = new ReportColumnGroup();
        total.setFieldKey("totalkey");
        // The three profit-centre helper columns are always hidden, whether or not profit-centre
        // accounting is on.
        hideProps.addAll(Sets.newHashSet("isotherprofitcenter", "costobjectprofitcenter", "costobjectprofitcenternum"));
        String caption = getCaption();
        total.setCaption(new LocaleString(caption));
        List<AbstractReportColumn> totalChildren = total.getChildren();
        while (iterator.hasNext()) {
            // Hidden fields stay in place. baseqty, amount and price are moved under the totals
            // group in the order they appear, and every other column is left at top level.
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();
            if (hideProps.contains(fieldKey)) {
                repCol.setHide(true);
                continue;
            }
            if ("baseqty".equals(fieldKey)) {
                repCol.setFieldType("qty");
                repCol.setZeroShow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setMeasureUnitField("unit");
                totalChildren.add(repCol);
                // Removing through the iterator keeps the loop valid while the column moves from
                // the top level into the totals group.
                iterator.remove();
                continue;
            }
            if ("amount".equals(fieldKey)) {
                repCol.setFieldType("amount");
                repCol.setZeroShow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setCurrencyField("currency");
                totalChildren.add(repCol);
                iterator.remove();
                continue;
            }
            if ("price".equals(fieldKey)) {
                repCol.setFieldType("price");
                repCol.setZeroShow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setCurrencyField("currency");
                totalChildren.add(repCol);
                iterator.remove();
            }
        }
        // One group per paramMap entry, keyed by the entry key. For a key k this creates the
        // columns kunit and kqty (when getShowQty is true) and kamount, so the row data must use
        // those field names.
        for (Map.Entry<String, CostSunAddColParam> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            CostSunAddColParam costSunAddColParam = entry.getValue();
            ReportColumnGroup subMatGroup = new ReportColumnGroup();
            subMatGroup.setFieldKey(key);
            subMatGroup.setCaption(new LocaleString(costSunAddColParam.getColName()));
            List<AbstractReportColumn> children = subMatGroup.getChildren();
            //加几列
            Boolean isAddQtyCol = costSunAddColParam.getShowQty();
            if (isAddQtyCol) {
                String keyUnit = key + "unit";
                ReportColumn actualUnit = new ReportColumn();
                actualUnit.setCaption(new LocaleString(ResManager.loadKDString("单位", "CostSumRptSourceCf_1", "macc-aca-report")));
                actualUnit.setWidth(new LocaleString("100px"));
                actualUnit.setFieldKey(keyUnit);
                actualUnit.setFieldType("basedata");
                actualUnit.setEntityId("bd_measureunits");
                // The unit column stays hidden and only supplies the measure unit for formatting
                // the quantity column that follows.
                actualUnit.setHide(true);
                children.add(actualUnit);

                ReportColumn actualQty = new ReportColumn();
                actualQty.setCaption(new LocaleString(ResManager.loadKDString("基本数量", "CostSumRptSourceCf_2", "macc-aca-report")));
                actualQty.setWidth(new LocaleString("100px"));
                actualQty.setFieldKey(key + "qty");
                actualQty.setFieldType("qty");
                actualQty.setNoDisplayScaleZero(false);
                actualQty.setZeroShow(false);
                actualQty.setMeasureUnitField(keyUnit);
                children.add(actualQty);
            }

            ReportColumn actualAmount = new ReportColumn();
            actualAmount.setCaption(new LocaleString(ResManager.loadKDString("金额", "CostSumRptSourceCf_3", "macc-aca-report")));
            actualAmount.setWidth(new LocaleString("100px"));
            actualAmount.setFieldKey(key + "amount");
            actualAmount.setFieldType("amount");
            actualAmount.setZeroShow(false);
            actualAmount.setNoDisplayScaleZero(false);
            actualAmount.setCurrencyField("currency");
            children.add(actualAmount);
            totalChildren.add(subMatGroup);
        }
        // The totals group is added after the remaining top-level columns, so it appears last.
        cols.add(total);
        return cols;
    }

    private String getCaption() {
        String reportContent = costSumParam.getReportContent();
        // For example, "A" gives the current-period completion caption, "D" the current-period
        // input caption, and anything else, such as "B", the plain input caption.
        switch (reportContent) {
            case "A":
                reportContent = ResManager.loadKDString("本期完工", "CostSumRptSourceCf_4", "macc-aca-report");
                break;
            case "D":
                reportContent =  ResManager.loadKDString("本期投入", "CostSumRptSourceCf_5", "macc-aca-report");
                break;
            default:
                reportContent = ResManager.loadKDString("投入", "CostSumRptSourceCf_6", "macc-aca-report");
                break;
        }
        return reportContent;
    }

}
