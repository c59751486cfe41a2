/*
 * Resolves the profit centre shown on each report row. A row whose isotherprofitcenter flag is
 * false gets profitcenter and profitcenternumber overwritten with its cost object's profit centre
 * id and number. Rows flagged true or with no flag keep their own values, and the row layout never
 * changes.
 */
package kd.macc.aca.report.costsum;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CostSumProfitCenterMapFunction extends MapFunction {

    /**
     * isotherprofitcenter 是否其他利润中心
     * costobjectprofitcenter 成本对象利润中心
     * costobjectprofitcenternum 成本对象利润中心编号
     *
     * profitcenter 利润中心
     * profitcenternumber 利润中心编码
     */
    @Override
    public RowX map(RowX rowX) {
        // Field positions are looked up from the source row meta on every call, so the source data
        // set must contain all five fields.
        int isotherprofitcenterIndex = sourceRowMeta.getFieldIndex("isotherprofitcenter");
        int costobjectprofitcenterIndex = sourceRowMeta.getFieldIndex("costobjectprofitcenter");
        int costobjectprofitcenternumIndex = sourceRowMeta.getFieldIndex("costobjectprofitcenternum");
        int profitcenterIndex = sourceRowMeta.getFieldIndex("profitcenter");
        int profitcenternumberIndex = sourceRowMeta.getFieldIndex("profitcenternumber");

        // Null is treated like true. For example, a row with flag false and costobjectprofitcenter
        // 42 leaves with profitcenter 42, while a row with flag true keeps its own profit centre.
        if(rowX.getBoolean(isotherprofitcenterIndex) == null || rowX.getBoolean(isotherprofitcenterIndex)){
            return rowX;
        }
        rowX.set(profitcenterIndex, rowX.get(costobjectprofitcenterIndex));
        rowX.set(profitcenternumberIndex, rowX.get(costobjectprofitcenternumIndex));
        return rowX;
    }


    /**
     * Values are only overwritten in place, so the output layout is the input layout.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
