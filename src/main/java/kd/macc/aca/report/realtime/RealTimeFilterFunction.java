/*
 * Reduces one period, cost center and cost object group. The 'finalResult' row is kept aside, and
 * the other rows are bucketed by calc date, then split into assembly rows (dealtype "2") and cost
 * rows. Buckets are handled in ascending date order: amounts are summed, opening values are
 * blanked on cost rows after the first bucket, closing values are blanked on every cost row, and a
 * subtotal row marked 'esum'/'3' is appended. Output is the summary row, then for each bucket its
 * non-empty cost rows and subtotal, followed by its assembly rows.
 */
package kd.macc.aca.report.realtime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.utils.BigDecimalUtil;

/**
 * @description: 根据条件过滤明细行，成本对象内过滤
 */
public class RealTimeFilterFunction extends GroupReduceFunction {

    @Override
    public RowMeta getResultRowMeta(){
        // Subtotal rows are copies of input rows, so the output layout equals the input layout.
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector){
        Iterator<RowX> iterator = rows.iterator();
        List<RowX> list = new ArrayList(10);
        //同组下所有数据
        while(iterator.hasNext()) {
            RowX row = iterator.next();
            list.add(row);
        }
        int dealTypeIndex = this.getSourceRowMeta().getFieldIndex("dealtype");
        int dataTypeIndex = this.getSourceRowMeta().getFieldIndex("datatype");
        //按核算日期分组
        Map<Date,Tuple2<List<RowX>, List<RowX>>> calcDateMap = new HashMap<>(10);
        //汇总行
        RowX finalResultRow = null;
        Date currentDate = new Date();
        for(RowX row : list){
            String dealType = row.getString(dealTypeIndex);
            String dataType = row.getString(dataTypeIndex);
            // Rows without a calcdate share one current-date bucket, which sorts after past dates.
            Date calcdate = row.getDate(this.sourceRowMeta.getFieldIndex("calcdate"));
            //没有核算日期的数据取当前日期分组
            if(calcdate == null){
                calcdate = currentDate;
            }
            // If a group holds several 'finalResult' rows, only the last one is kept and emitted.
            if("finalResult".equals(dataType)){
                //汇总行统一放父组
                finalResultRow = row;
                continue;
            }
            // In each bucket, t1 holds assembly rows and t2 holds cost rows.
            calcDateMap.computeIfAbsent(calcdate, k -> new Tuple2(new ArrayList<>(), new ArrayList<>()));
            if("2".equals(dealType)){
                //组装分录行放第一组，实时核算结果
                calcDateMap.get(calcdate).t1.add(row);
            }else {
                //实时核算的期初行、调整行、成本行放第二组
                calcDateMap.get(calcdate).t2.add(row);
            }
        }
        //按核算日期进行排序
        List<Map.Entry<Date, Tuple2<List<RowX>, List<RowX>>>> sortedEntries = calcDateMap.entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).collect(Collectors.toList());
        for(int i = 0; i < sortedEntries.size(); i++){
            Map.Entry<Date, Tuple2<List<RowX>, List<RowX>>> entry = sortedEntries.get(i);
            //实时核算结果
            List<RowX> pdRows = entry.getValue().t1;
            //实时核算金额
            List<RowX> costRows = entry.getValue().t2;
            // Sums treat null as zero through getOrZero. Quantities are not summed; the subtotal's
            // quantity fields are set to zero instead.
            BigDecimal pdstartamount = BigDecimal.ZERO;
            BigDecimal pdcurramount = BigDecimal.ZERO;
            BigDecimal currcomamount = BigDecimal.ZERO;
            BigDecimal pdendamount = BigDecimal.ZERO;
            //实时核算结果加当期结果
            for(RowX row : pdRows){
                // currcomamount is summed only from assembly rows; RealTimeEndDealFunction has
                // already cleared it on other detail rows.
                currcomamount = currcomamount.add(BigDecimalUtil.getOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("currcomamount"))));
            }
            //实时核算金额加期初、本期、期末
            for(RowX row : costRows){
                // These sums are taken before the blanking below, so a later bucket's opening
                // amount still counts in its own subtotal. Example: cost rows with start 100 and
                // null, current 20 and 30, and end 120 and 30 give a subtotal of 100, 50 and 150.
                pdstartamount = pdstartamount.add(BigDecimalUtil.getOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("pdstartamount"))));
                pdcurramount = pdcurramount.add(BigDecimalUtil.getOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("pdcurramount"))));
                pdendamount = pdendamount.add(BigDecimalUtil.getOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("pdendamount"))));
            }
            // Only the earliest bucket keeps opening quantity and amount on its cost rows.
            if(i != 0){
                //非第一组的期初设置为空
                for(RowX row : costRows){
                    row.set(this.sourceRowMeta.getFieldIndex("pdstartqty"), null);
                    row.set(this.sourceRowMeta.getFieldIndex("pdstartamount"), null);
                }
            }
            // Closing quantity and amount are blanked on every cost row; only the subtotal carries
            // the closing amount.
            for(RowX row : costRows){
                //实时核算金额期末设置为空
                row.set(this.sourceRowMeta.getFieldIndex("pdendqty"), null);
                row.set(this.sourceRowMeta.getFieldIndex("pdendamount"), null);
            }
            RowX totalRow = null;
            // The first assembly row is the template, or else the first cost row. A bucket is
            // created only when a row is added to it, so every bucket gets a subtotal.
            if(!pdRows.isEmpty()){
                totalRow = pdRows.get(0).copy();
            }
            if(totalRow == null && !costRows.isEmpty()){
                totalRow = costRows.get(0).copy();
            }
            if(totalRow != null){
                //每组最后一行按实时核算结果平衡总计来加
                totalRow.set(this.sourceRowMeta.getFieldIndex("pdstartqty"), BigDecimal.ZERO);
                // Opening, current and closing quantities become zero, while the amounts come from
                // the bucket sums.
                totalRow.set(this.sourceRowMeta.getFieldIndex("pdstartamount"), pdstartamount);
                totalRow.set(this.sourceRowMeta.getFieldIndex("pdcurrqty"), BigDecimal.ZERO);
                totalRow.set(this.sourceRowMeta.getFieldIndex("pdcurramount"), pdcurramount);
                //实时核算结果数量不用加
                totalRow.set(this.sourceRowMeta.getFieldIndex("currcomqty"), BigDecimal.ZERO);
                totalRow.set(this.sourceRowMeta.getFieldIndex("currcomamount"), currcomamount);
                totalRow.set(this.sourceRowMeta.getFieldIndex("pdendqty"), BigDecimal.ZERO);
                totalRow.set(this.sourceRowMeta.getFieldIndex("pdendamount"), pdendamount);
                //特殊标识，仅用于分组展示与样式设置
                totalRow.set(this.sourceRowMeta.getFieldIndex("dealtype"), "3");
                totalRow.set(this.sourceRowMeta.getFieldIndex("datatype"), "esum");
                //设置标识来源单据、来源单据行为0
                totalRow.set(this.sourceRowMeta.getFieldIndex("srcbillid"), 0L);
                // Source ids become 0, and the template's bill, material, element and audit fields
                // are cleared so the copy shows none of that row's values.
                totalRow.set(this.sourceRowMeta.getFieldIndex("srcbillentryid"), 0L);
                //还原用于组装分录行的取值字段
                totalRow.set(this.sourceRowMeta.getFieldIndex("submatmodelnum"), null);
                totalRow.set(this.sourceRowMeta.getFieldIndex("matname"), null);
                totalRow.set(this.sourceRowMeta.getFieldIndex("matnumber"), null);
                totalRow.set(this.sourceRowMeta.getFieldIndex("matresourcenumber"), null);
                totalRow.set(this.sourceRowMeta.getFieldIndex("matresource"), null);
                totalRow.set(this.sourceRowMeta.getFieldIndex("syncauditdate"), null);
                totalRow.set(this.sourceRowMeta.getFieldIndex("resource"), 0L);
                totalRow.set(this.sourceRowMeta.getFieldIndex("submaterial"), 0L);
                totalRow.set(this.sourceRowMeta.getFieldIndex("element"), 0L);
                totalRow.set(this.sourceRowMeta.getFieldIndex("subelement"), 0L);
                totalRow.set(this.sourceRowMeta.getFieldIndex("srcbillno"), null);
                totalRow.set(this.sourceRowMeta.getFieldIndex("srcbillentryidtext"), null);
                totalRow.set(this.sourceRowMeta.getFieldIndex("srcbillnorow"), null);
                //合计行显示汇总行的物料资源
                if(finalResultRow != null){
                    //填充物料资源
                    totalRow.set(this.sourceRowMeta.getFieldIndex("matresource"), finalResultRow.getString(this.sourceRowMeta.getFieldIndex("matresource")));
                    //填充物料资源编码
                    totalRow.set(this.sourceRowMeta.getFieldIndex("matresourcenumber"), finalResultRow.getString(this.sourceRowMeta.getFieldIndex("matresourcenumber")));
                }
                // Appended to the cost rows, so the subtotal is emitted after them and ahead of
                // the bucket's assembly rows.
                costRows.add(totalRow);
            }
        }

        if(finalResultRow != null){
            collector.collect(finalResultRow);
        }
        for(int i = 0; i < sortedEntries.size(); i++){
            //每组先输出成本行及合计行，再输出实时核算结果明细
            Map.Entry<Date, Tuple2<List<RowX>, List<RowX>>> entry = sortedEntries.get(i);
            List<RowX> pdRows = entry.getValue().t1;
            List<RowX> costRows = entry.getValue().t2;
            for(RowX row : costRows){
                // Subtotals pass through the same check, so a bucket whose amount sums are all
                // zero emits no subtotal.
                if(this.isEmptyRow(row)){
                    continue;
                }
                collector.collect(row);
            }
            // Assembly rows are emitted without the empty-row check.
            for(RowX row : pdRows){
                collector.collect(row);
            }
        }
    }

    //判断全部数量、金额字段是否为空或0
    private boolean isEmptyRow(RowX row){
        // True only when all eight quantity and amount fields are null or zero.
        BigDecimal pdstartqty = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("pdstartqty"));
        BigDecimal pdstartamount = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("pdstartamount"));
        BigDecimal pdCurrQty = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("pdcurrqty"));
        BigDecimal pdCurrAmount = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("pdcurramount"));
        BigDecimal currComQty = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("currcomqty"));
        BigDecimal currComAmount = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("currcomamount"));
        BigDecimal pdendqty = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("pdendqty"));
        BigDecimal pdendamount = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("pdendamount"));
        if(this.isEmpty(pdstartqty) && this.isEmpty(pdstartamount) && this.isEmpty(pdCurrQty) && this.isEmpty(pdCurrAmount)
        && this.isEmpty(currComQty) && this.isEmpty(currComAmount) && this.isEmpty(pdendqty) && this.isEmpty(pdendamount)){
            return true;
        }
        return false;
    }

    private boolean isEmpty(BigDecimal value){
        // compareTo is used instead of equals because BigDecimal.equals also compares scale; this
        // way 0.00 counts as zero.
        return value == null || BigDecimal.ZERO.compareTo(value) == 0;
    }
}
