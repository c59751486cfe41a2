/*
 * Reshapes rows for the profit center only when profitcenter is a shown key column, and otherwise
 * returns the data unchanged. After mapping, it removes three profit-center helper columns in
 * place from the set returned by ctx.getShowKeyCols(). The reportParam argument is accepted but
 * not kept.
 */
package kd.macc.aca.report.calc.handle;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.aca.report.calc.function.CalcResultProfitCenterMapFunction;
import kd.macc.aca.report.calc.model.CalcResultParam;

public class CalcResultRptHandleProfitCenter implements IDataXTransform {
    private ReportDataCtx ctx;

    public CalcResultRptHandleProfitCenter(CalcResultParam reportParam,ReportDataCtx ctx){
        this.ctx = ctx;
    }
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        Set<String> selectKeyCols = ctx.getShowKeyCols();
        if(!selectKeyCols.contains("profitcenter")){
            return srcData;
        }
        srcData = srcData.map(new CalcResultProfitCenterMapFunction());
        ctx.getShowKeyCols().removeAll(Sets.newHashSet("isotherprofitcenter","costobjectprofitcenter","costobjectprofitcenternum"));
        return srcData;
    }
}
