/*
 * Appends subtotal and grand-total rows to a cost calculation report dataset and sorts them into
 * place. Hidden marker columns are added to every row first. groupSumQtyField then builds one
 * summed dataset per selected level (cost center, profit center, period). Each level is grouped by
 * a key set that shrinks from one step to the next and is tagged with its own datatype code and
 * marker values. These level datasets, plus a per-currency grand total, are unioned and have their
 * unit amounts recomputed before being merged back into the source rows. getSortField then orders
 * the result by the marker columns, so rows marked 1 at a level sort after rows marked 0.
 */
package kd.macc.aca.report.calc.handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.report.calc.function.CalcResultRptTotalByPeriodFunction;
import kd.macc.aca.report.calc.function.CalcResultRptTotalUnitAmtFunction;
import kd.macc.aca.report.calc.model.CalcResultParam;
import kd.macc.aca.report.calc.model.CalcResultRptConstants;
import kd.macc.aca.report.helper.ReportRptHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CalcResultRptHandleSumRow implements IDataXTransform {
    /**
     * Report context; doTransform both reads its show-key column collection and adds to it.
     */
    private ReportDataCtx ctx;
    private CalcResultParam reportParam;

    public CalcResultRptHandleSumRow(CalcResultParam calcResultParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = calcResultParam;
    }

    /**
     * Runs the whole pipeline on srcData and returns the merged, sorted dataset. The steps must
     * run in this order because each level groups on the key set the previous level left behind.
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // 第一步：对数据集增加隐藏的分组用排序字段
        srcData = srcData.addFields(
                new Field[] { new Field("costobjectnumo", DataType.IntegerType), //成本对象
                        new Field("costcenternumo", DataType.IntegerType), //成本中心
                        new Field("profitcenternumo", DataType.IntegerType), //利润中心
                        new Field("periodnumo", DataType.IntegerType), //期间
                        new Field("allo", DataType.IntegerType),//合计后排在最后
                        new Field("currencyfield", DataType.LongType) }, //记账本位币
                new Object[] { 0, 0, 0, 0, 0, reportParam.getCurrencyId() });
        // Sets costobjectnumo to 1 on every row whose datatype is not "6"; rows of datatype "6"
        // keep the 0 added above. getSortField sorts this column descending, so rows marked 1 come
        // first when the earlier sort keys are equal.
        srcData =  srcData.map(new MapFunction() {
            private static final long serialVersionUID = 1L;
            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                String datatype = row.getString(sourceRowMeta.getFieldIndex("datatype"));
                // A null datatype also fails this equals test, so such rows get 1 as well.
                if(!"6".equals(datatype)) {
                    row.set(sourceRowMeta.getFieldIndex("costobjectnumo"), 1);
                }
                return row;
            }
        });
        // Collects every summary dataset built below; it stays null until the first level or the
        // grand total is produced.
        DataSetX totalAllDsx = null;

        // 第二步：取参与汇总的数据集
        DataSetX compDataDsx = null;
        if (reportParam.isShowDetail()) {
            // 如果是明细数据，则需要去除成本项目部分汇总行，因为要根据聚合维度重新汇总
            compDataDsx = srcData.filter("datatype='1'");
        } else {
            // 如果是汇总数据，则数据已经按照明细数据汇总好, 本步骤为空
            compDataDsx = srcData;
        }

        //将本位币分组加上去
        ctx.getShowKeyCols().add("currencyfield");

        // 取选定的代报表维度编码集合
        Set<String> groupCols = new HashSet<>(ctx.getShowKeyCols());

        // 第三步：基于第二步的数据集，按成本中心之上的维度分组后汇总的数据集
        DataSetX costcenterDsx = null;
        /*
         * 如果选择成本中心,则去掉成本中心及其下级维度,按剩余维度分组汇总. 以下若干步骤类似.
         */
        if (groupCols.contains("costcenter")) {
            // Removes cost center, and every column getDownKeyCols reports below it, from
            // groupCols. The removal persists, so the profit center and period steps group on
            // whatever remains.
            List<String> downKeys = ReportRptHelper.getDownKeyCols("costcenter", "number",
                    reportParam.getAllKeyCols());
            groupCols.removeAll(downKeys);

            // Cost center subtotal rows get datatype "7" and costcenternumo 1, with every other
            // marker 0.
            costcenterDsx = groupSumQtyField(compDataDsx, groupCols, ctx.getShowQtyCols(), "7",
                    0, 1, 0, 0, 0);
            totalAllDsx = costcenterDsx;
        }

        // 第四步：基于第二步的数据集，按利润中心之上的维度分组后汇总的数据集
        DataSetX profitCenterDsx = null;
        // This check runs on the already reduced groupCols, so a profit center step happens only
        // if profitcenter was not among the columns removed for cost center.
        if (groupCols.contains("profitcenter")) {
            List<String> downKeys = ReportRptHelper.getDownKeyCols("profitcenter", "number",
                    reportParam.getAllKeyCols());
            groupCols.removeAll(downKeys);

            profitCenterDsx = groupSumQtyField(compDataDsx, groupCols,
                    ctx.getShowQtyCols(),"8", 0, 0, 1, 0, 0);
            // The first level that is built becomes the accumulator; each later level is unioned
            // onto it.
            if(totalAllDsx != null) {
                totalAllDsx = DataSetXHelper.unionIfRowDiff(totalAllDsx, profitCenterDsx);
            }else {
                totalAllDsx = profitCenterDsx;
            }
        }

        // 第五步：基于第三步的数据集，按期间之上的维度分组后汇总的数据集
        DataSetX periodDsx = null;
        if (groupCols.contains("period")) {
            List<String> downKeys = ReportRptHelper.getDownKeyCols("period", "number",
                    reportParam.getAllKeyCols());
            groupCols.removeAll(downKeys);

            //计算了成本中心汇总数据，期间数据基于该数据集计算
            if (costcenterDsx != null) {
                // When cost center subtotals exist, period rows (datatype "9", periodnumo 1) are
                // re-summed from them rather than from the comparison data.
                periodDsx = groupSumQtyField(costcenterDsx, groupCols, ctx.getShowQtyCols(),"9", 0, 0, 0,
                        1, 0);
            } else {
                periodDsx = groupSumQtyField(compDataDsx, groupCols, ctx.getShowQtyCols(),"9", 0, 0, 0, 1,
                        0);
            }
            if(totalAllDsx != null) {
                totalAllDsx = DataSetXHelper.unionIfRowDiff(totalAllDsx, periodDsx);
            }else {
                totalAllDsx = periodDsx;
            }
        }
        // The grand total is built from period subtotals if present, else cost center subtotals,
        // else the comparison data; profit center subtotals are not a candidate here.
        DataSetX totalDsx = null;
        if (periodDsx != null) {
            totalDsx = periodDsx;
        } else if (costcenterDsx != null) {
            totalDsx = costcenterDsx;
        } else {
            totalDsx = compDataDsx;
        }
        // 第五点五步：合计行按期间合计而不是按费用计算的期间合计
        if(groupCols.contains("period") && !reportParam.getPeriodIds().isEmpty()){
            // Runs only when period is still in groupCols after the removals and at least one
            // period was selected. The ids are sorted into a new list, leaving the parameter's
            // list as it was, and the first and last are passed on; for ids [30, 10, 20] the
            // function gets 10 and 30.
            List<Long> periodIds=reportParam.getPeriodIds();
            periodIds = periodIds.stream().sorted().collect(Collectors.toList());
            totalDsx =totalDsx.map(new CalcResultRptTotalByPeriodFunction(periodIds.get(0),periodIds.get(periodIds.size()-1)));
        }

        // 第六步：基于第五步计算的结果汇总成总计行
        Set<String> groupFields = new HashSet<>(16);
        groupFields.add("currencyfield");
        // Grouping by currencyfield alone gives one grand-total row per currency value, with
        // datatype "10" and allo 1, so these rows sort after every other row.
        totalDsx = groupSumQtyField(totalDsx, groupFields, ctx.getShowQtyCols(),"10", 0, 0, 0, 0, 1);

        //合计行有数据时，插入合计行
        if(totalAllDsx != null) {
            totalAllDsx = DataSetXHelper.unionIfRowDiff(totalAllDsx, totalDsx);
        }else {
            totalAllDsx = totalDsx;
        }

        /*
         * 重算单位成本.
         */
        totalAllDsx = totalAllDsx.map(
                new CalcResultRptTotalUnitAmtFunction(reportParam.getPricePrecision(),reportParam.isShowNegUnit()));

        // 第七步：基于第二步的数据集及后续累加的汇总数据集全部合并成同一数据集
        srcData = DataSetXHelper.unionIfRowDiff(srcData,totalAllDsx);

        //将分录行单位替换成子行单位
        if (ctx.getShowKeyCols().contains("unit") && ctx.getShowKeyCols().contains("submatunit")) {
            // When both unit columns are shown, a non-empty submatunit overwrites unit on the same
            // row. submatunit is then dropped, leaving only the unit column.
            srcData = srcData.map(new MapFunction() {
                @Override
                public RowMeta getResultRowMeta() {
                    return sourceRowMeta;
                }

                @Override
                public RowX map(RowX row) {
                    Long submatunit = row.getLong(sourceRowMeta.getFieldIndex("submatunit"));
                    if (!CadEmptyUtils.isEmpty(submatunit)) {
                        row.set(sourceRowMeta.getFieldIndex("unit"), submatunit);
                    }
                    return row;
                }
            });
            srcData = srcData.removeFields(new String[]{"submatunit"});
        }

        // 第八步：对上述步骤处理后的数据集按基本信息、成本对象、成本中心、利润中心、期间进行排序,汇总行排在最后
        return srcData.orderBy(getSortField().toArray(new String[0]));
    }

    /**
     * Builds the orderBy list in this order: allo; the selected keys above element, in allKeyCols
     * order; costobjectnumo; and, in detail mode, the number columns.
     */
    private List<String> getSortField() {
        // 第一步：得到上级key字段
        List<String> upKeys = ReportRptHelper.getUpKeyCols("element", "number",
                reportParam.getAllKeyCols());
        List<String> orderFields = new ArrayList<>(10);
        // allo is 0 on source rows and level subtotals and 1 only on grand-total rows, so
        // ascending order puts the grand totals last.
        orderFields.add("allo asc");//合计行排最后面
        // currencyfield, which doTransform adds to the show-key columns, is listed here so it
        // never becomes a sort key.
        List<String> notSortField = Arrays.asList("currencyfield","datatype","unit","closestatus","closedate","producttype");//不参与排序的字段
        List<String> hasOrderField = Arrays.asList("period","profitcenter","costcenter");//有序号的字段
        List<String> descField = Collections.singletonList("producttype");//降序的字段
        // 第二步：在上层Key字段中取选定的代报表维度,构建排序字段
        for (String key : upKeys) {
            // Keys in ADD_NUM_FIELDS are not sorted by value, and period, profitcenter and
            // costcenter also sort on their numo marker. For example, costcenter adds only
            // "costcenternumo asc", while period adds "period asc" and then "periodnumo asc".
            if (ctx.getShowKeyCols().contains(key) && !notSortField.contains(key)) {
                //序号不排序
                if(!CalcResultRptConstants.ADD_NUM_FIELDS.contains(key)) {
                    if (!descField.contains(key)) {
                        orderFields.add(key + " asc");
                    } else {
                        orderFields.add(key + " desc");
                    }
                }
                if(hasOrderField.contains(key)) {
                    orderFields.add(key + "numo asc");
                }
            }
        }

        //选择成本对象时，成本对象汇总行排前面
        orderFields.add("costobjectnumo desc");

        //明细信息排序
        if (reportParam.isShowDetail()) {
           if (ctx.getShowKeyCols().contains("materialnumber")) {
                orderFields.add("materialnumber asc");
           }
            if (ctx.getShowKeyCols().contains("elementnumber")) {
                orderFields.add("elementnumber asc");
            }
            if (ctx.getShowKeyCols().contains("subelementnumber")) {
                orderFields.add("subelementnumber asc");
            }
            if (ctx.getShowKeyCols().contains("submaterialnumber")) {
                orderFields.add("submaterialnumber asc");
            }
        }
        return orderFields;
    }
    /**
     * Groups srcDsx by groupFields, sums each quantity field, and stamps the result with the given
     * datatype and marker values; the caller chooses which marker is 1.
     */
    private DataSetX groupSumQtyField(DataSetX srcDsx, Set<String> groupFields, Set<String> qtyFields,String datatype, int costobjectnumo,int costcenternumo,
            int profitcenternumo, int periodnumo, int allo) {

        DataSetX sumDsx = null;
        Grouper grouper = srcDsx.groupBy(groupFields.toArray(new String[0]));
        //汇总数量字段
        for (String showQtyCol : qtyFields) {
            if (sumDsx == null) {
                // The first sum is taken from the Grouper, and each further field is chained onto
                // the dataset that sum returned.
                sumDsx = grouper.sum(showQtyCol);
            } else {
                sumDsx = sumDsx.sum(showQtyCol);
            }
        }

        //没有数量字段时返回空数据集
        if (sumDsx == null) {
            // The always-false filter yields an empty dataset with the source's columns, so
            // callers get a dataset rather than null.
            sumDsx = srcDsx.filter("1!=1");
        }

        //汇总数据类型
      sumDsx =  sumDsx.addFields(
                new Field[] { new Field("datatype", DataType.StringType),
                        new Field("costobjectnumo", DataType.IntegerType),
                        new Field("costcenternumo", DataType.IntegerType),
                        new Field("profitcenternumo", DataType.IntegerType),
                        new Field("periodnumo", DataType.IntegerType),
                        new Field("allo", DataType.IntegerType)
                },
                new Object[] { datatype, costobjectnumo, costcenternumo, profitcenternumo,
                        periodnumo, allo });

        return sumDsx;
    }
}
