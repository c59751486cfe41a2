/*
 * Per-row map that fills the matresource and matresourcenumber display columns according to
 * datatype and dealtype. It also blanks the realtime quantity and amount on detail rows that are
 * not assembly entry rows. Values are overwritten in place, so the row layout stays the same.
 */
package kd.macc.aca.report.realtime;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class RealTimeEndDealFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Only values change and no column is added or removed, so the source layout is the result
     * layout.
     */
    @Override
    public RowMeta getResultRowMeta(){
        return this.sourceRowMeta;
    }

    @Override
    public RowX map(RowX rowx){
        int dealTypeIndex = this.getSourceRowMeta().getFieldIndex("dealtype");
        //物料明细处理
        int subMaterialIndex = this.getSourceRowMeta().getFieldIndex("submaterial");
        int matResourceIndex = this.getSourceRowMeta().getFieldIndex("matresource");
        int matResourceNumberIndex = this.getSourceRowMeta().getFieldIndex("matresourcenumber");
        //数据类型
        int dataTypeIndex = this.getSourceRowMeta().getFieldIndex("datatype");
        //产品名称、编码用于处理组装分录行-填充到物料资源上
        int productNameIndex = this.getSourceRowMeta().getFieldIndex("productname");
        int productNumberIndex = this.getSourceRowMeta().getFieldIndex("productnumber");
        //实时核算结果数量、金额用于处理组装分录行
        int currComQtyIndex = this.getSourceRowMeta().getFieldIndex("currcomqty");
        int currComAmountIndex = this.getSourceRowMeta().getFieldIndex("currcomamount");
        Long subMaterial = rowx.getLong(subMaterialIndex);
        String dealType = rowx.getString(dealTypeIndex);
        String dataType = rowx.getString(dataTypeIndex);
        // Rows whose datatype is neither 'detail' nor 'finalResult' pass through unchanged.
        if("detail".equals(dataType)){
            //组装分录行处理
            if("2".equals(dealType)){
                rowx.set(matResourceIndex, rowx.getString(productNameIndex));
                rowx.set(matResourceNumberIndex, rowx.getString(productNumberIndex));
            }else {
                // Material name and number are copied only when submaterial is set. Either way,
                // currcomqty and currcomamount are then cleared, so a cost row whose period
                // figures are also null or zero is later dropped by
                // RealTimeFilterFunction.isEmptyRow.
                if(!CadEmptyUtils.isEmpty(subMaterial)){
                    int matNameIndex = this.getSourceRowMeta().getFieldIndex("matname");
                    //填充物料资源
                    rowx.set(matResourceIndex, rowx.getString(matNameIndex));
                    int matNumberIndex = this.getSourceRowMeta().getFieldIndex("matnumber");
                    //填充物料资源编码
                    rowx.set(matResourceNumberIndex, rowx.getString(matNumberIndex));
                }
                //非组装分录行不展示实时核算金额数量
                rowx.set(currComQtyIndex, null);
                rowx.set(currComAmountIndex, null);
            }
        }else if("finalResult".equals(dataType)){
            //汇总行显示产品名称、编码
            rowx.set(matResourceIndex, rowx.getString(productNameIndex));
            // Summary rows show the product, like the assembly entry rows.
            rowx.set(matResourceNumberIndex, rowx.getString(productNumberIndex));
        }
        return rowx;
    }
}
