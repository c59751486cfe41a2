/*
 * Runs CostSumProfitCenterMapFunction over the merged report data, but only when profitcenter is
 * still a shown key column. It then removes the helper columns used to pick the profit centre from
 * the context's key columns.
 */
package kd.macc.aca.report.costsum;

import com.google.common.collect.Sets;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class CostSumRptHandleProfitCenter implements IDataXTransform {
    /**
     * Shared report context: its key column set is both checked and changed here.
     */
    private ReportDataCtx ctx;

    public CostSumRptHandleProfitCenter(CostSumParam reportParam, ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // setupCtx removes profitcenter from the key columns when profit-centre accounting is off,
        // and in that case the data passes through untouched.
        if(ctx.getShowKeyCols().contains("profitcenter")){
            srcData = srcData.map(new CostSumProfitCenterMapFunction());
            // Once each row carries its resolved profit centre, the flag and cost-object
            // profit-centre columns are no longer kept as key columns.
            ctx.getShowKeyCols().removeAll(Sets.newHashSet("isotherprofitcenter", "costobjectprofitcenter", "costobjectprofitcenternum"));
        }
        return srcData;
    }
}
