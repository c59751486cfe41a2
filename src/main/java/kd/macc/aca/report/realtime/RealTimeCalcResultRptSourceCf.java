/*
 * Supplies the real-time calculation result report with its data filters and transforms. setupCtx
 * must run first: it stores the query parameters every later step reads and, when materials or
 * order numbers are given, replaces the cost object ids with the matching ones. modifyBlocks then
 * adds org, cost account, currency, period, cost center and cost object conditions to every data
 * block. Group plans are cleared, and two transforms are registered: one after grouping and one on
 * the result.
 */
package kd.macc.aca.report.realtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 实时核算结果查询表取数：按查询参数过滤数据块，HandleFinalRow 生成合计行，DiyTotalRow 关联工单信息
 */
public class RealTimeCalcResultRptSourceCf implements IReportDataHandle {

    /**
     * Order entities searched in turn for the given numbers. Entry ids from all of them are
     * pooled, so a number may match in any one.
     */
    private static final String[] PRO_BILL_ENTITIES = { "pom_mftorder", "om_mftorder", "prop_mftorder" };

    /**
     * Set in setupCtx and shared by all later callbacks.
     */
    private RealTimeCalcResultParam reportParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        reportParam = (RealTimeCalcResultParam) ctx.getParam(RealTimeCalcResultParam.class.getName());
        ctx.setShowBlockEntity(false);
        // Materials and order numbers narrow the cost objects; HandleFinalRow reads the list even when empty.
        if (!CadEmptyUtils.isEmpty(reportParam.getMaterialIds()) || !CadEmptyUtils.isEmpty(reportParam.getProBillNumbers())) {
            // The result replaces any cost objects the user picked. Those picks still count,
            // because getCostObjectIds keeps only ids among them.
            reportParam.setCostObjectIds(getCostObjectIds());
        }
    }

    /** The cost objects of the given materials and order numbers, among the picked ones if any. */
    private List<Long> getCostObjectIds() {
        // The conditions are combined with AND, so a cost object must match every given criterion:
        // picked id, material and production order entry.
        List<QFilter> filters = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(reportParam.getCostObjectIds())) {
            filters.add(new QFilter("id", "in", reportParam.getCostObjectIds()));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getMaterialIds())) {
            filters.add(new QFilter("material", "in", reportParam.getMaterialIds()));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getProBillNumbers())) {
            // Cost objects link to production orders by entry id, so the order numbers are first
            // translated into entry ids.
            filters.add(new QFilter("probill", "in", getProBillEntryIds(reportParam.getProBillNumbers())));
        }
        List<Long> costObjectIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "id", filters.toArray(new QFilter[0]))) {
            costObjectIds.add(row.getLong("id"));
        }
        return costObjectIds;
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        for (SrcBlockConf blockConf : blockCollector) {
            // A fresh filter is built per block, so conditions added for one block never reach
            // another's.
            QFilter filter = new QFilter("org", "=", reportParam.getOrgId());
            filter.and("costaccount", "=", reportParam.getCostAccountId());
            filter.and("currency", "=", reportParam.getCurrencyId());
            if (!CadEmptyUtils.isEmpty(reportParam.getPeriodIds())) {
                filter.and("period", "in", reportParam.getPeriodIds());
            }
            if (!CadEmptyUtils.isEmpty(reportParam.getCostCenterIds())) {
                filter.and("costcenter", "in", reportParam.getCostCenterIds());
            }
            // Null leaves cost objects unrestricted. Any list is applied as an in condition,
            // including the one setupCtx builds.
            if (reportParam.getCostObjectIds() != null) {
                filter.and("costobject", "in", reportParam.getCostObjectIds());
            }
            QFilter dataFs = blockConf.getDataFs();
            // The block's own filter is kept and the report conditions are added to it.
            blockConf.setDataFs(dataFs == null ? filter : dataFs.and(filter));
        }
    }

    /** The entry ids of the production orders with these numbers, of any order type. */
    private List<Long> getProBillEntryIds(List<String> proBillNumbers) {
        List<Long> entryIds = new ArrayList<>();
        for (String entity : PRO_BILL_ENTITIES) {
            // Each order entity is queried by bill number and yields one id per tree entry.
            // Numbers found in none of the entities add nothing.
            for (DynamicObject row : QueryServiceHelper.query(entity, "treeentryentity.id entryid",
                    new QFilter[] { new QFilter("billno", "in", proBillNumbers) })) {
                entryIds.add(row.getLong("entryid"));
            }
        }
        return entryIds;
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // Group plans are cleared before grouping; the totals come from the transforms registered
        // below.
        ctx.setGroupPlans(null);
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new HandleFinalRow(reportParam, ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new DiyTotalRow(reportParam));
    }
}
