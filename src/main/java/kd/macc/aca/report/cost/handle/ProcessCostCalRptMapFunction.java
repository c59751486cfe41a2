/*
 * Rewrites each report row in place as a map step: it trims the process number, stamps a data type
 * by detail mode, folds current-period quantity and amount into the carry fields, and blanks a
 * null material number. Fields are found by name in the source row meta, so input rows must hold
 * processsnum, datatype and the four pc fields, while materialnum is optional.
 */
package kd.macc.aca.report.cost.handle;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProcessCostCalRptMapFunction extends MapFunction {
    /**
     * Set at construction; it picks datatype "3" or "1" and whether quantity is carried over as
     * well as amount.
     */
    private final boolean isShowDetail;

    public ProcessCostCalRptMapFunction(boolean isShowDetail){
        this.isShowDetail = isShowDetail;
    }

    @Override
    public RowX map(RowX rowX) {

        // 处理规则1：工序号处理
        String processsnum = rowX.getString(getSourceRowMeta().getFieldIndex("processsnum"));
        if (!CadEmptyUtils.isEmpty(processsnum)) {
            // 找到倒数第2个分隔符的位置
            int index = processsnum.lastIndexOf("-", processsnum.lastIndexOf("-") - 1);
            if (index != -1) {
                // 截取从开始到倒数第2个分隔符之间的字符串
                processsnum = processsnum.substring(0, index);
            } else {
                // 分隔符不足两个时置为空字符串
                processsnum = "";
            }
        }
        // Also runs for null or empty values, writing them back unchanged.
        rowX.set(getSourceRowMeta().getFieldIndex("processsnum"), processsnum);

        // 处理规则2：设置数据类型，并累加结转数量（仅明细）和结转金额
        if (isShowDetail) {
            rowX.set(getSourceRowMeta().getFieldIndex("datatype"), "3");
        }
        else {
            rowX.set(getSourceRowMeta().getFieldIndex("datatype"), "1");
        }
        // Null fields count as zero, so the additions below never meet null.
        BigDecimal pccurrqty = getBigDecimalOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pccurrqty")));
        BigDecimal pccarryqty = getBigDecimalOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pccarryqty")));
        BigDecimal pccurramt = getBigDecimalOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pccurramt")));
        BigDecimal pccarryamt = getBigDecimalOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pccarryamt")));
        if (isShowDetail) {
            // Outside detail mode pccarryqty keeps its value; the amount below is accumulated in
            // both modes.
            rowX.set(getSourceRowMeta().getFieldIndex("pccarryqty"), pccurrqty.add(pccarryqty));
        }
        rowX.set(getSourceRowMeta().getFieldIndex("pccarryamt"), pccurramt.add(pccarryamt));

        // 处理规则3：物料编码为null时置为空字符串
        int materialNumIndex = getSourceRowMeta().getFieldIndex("materialnum", false);
        if (materialNumIndex >= 0) { // materialNumIndex < 0 表示不包含物料编码
            // 获取materialnum的值
            String materialNum = rowX.getString(materialNumIndex);
            // 如果materialnum为空，则将其设置为空字符
            if (materialNum == null) {
                rowX.set(materialNumIndex, "");
            }
        }

        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Fields are only overwritten, never added or removed, so the source layout is reused.
        return getSourceRowMeta();
    }

    /**
     * 将null值转换为0
     */
    public static BigDecimal getBigDecimalOrZero(BigDecimal big) {
        return big == null ? BigDecimal.ZERO : big;
    }
}
