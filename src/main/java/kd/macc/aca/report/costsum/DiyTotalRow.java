/*
 * Appends subtotal and grand-total rows to a report result. doTransform picks the columns to sum:
 * the fixed quantity and amount fields, plus one or two per added column. total builds one summary
 * row per value of group and one over all rows. The three sets are joined with a temporary
 * sumlevel field, which orders each subtotal after its group's detail rows and is removed before
 * returning. Detail rows pass through unchanged.
 */
package kd.macc.aca.report.costsum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * 成本计算单（横表）合计行：每个物料分类后一行小计，最后一行合计，汇总数量、金额和各动态列
 */
public class DiyTotalRow implements IDataTransform {

    /**
     * Added-column parameters. Only the map values are read; each gives an amount column and, when
     * its quantity is shown, a quantity column.
     */
    private final Map<String, CostSunAddColParam> paramMap;

    public DiyTotalRow(Map<String, CostSunAddColParam> paramMap) {
        this.paramMap = paramMap;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        // An empty source is returned as is, so it gets no subtotal or total row.
        if (srcData.isEmpty()) {
            return srcData;
        }
        List<String> sumFields = new ArrayList<>(Arrays.asList("baseqty", "amount"));
        // Example: a column with key c1 and a shown quantity adds c1amount and c1qty to the sums.
        for (CostSunAddColParam column : paramMap.values()) {
            sumFields.add(column.getColKey() + "amount");
            if (column.getShowQty()) {
                sumFields.add(column.getColKey() + "qty");
            }
        }
        String[] fields = srcData.getRowMeta().getFieldNames();
        DataSet groupTotal = total(srcData.groupBy(new String[] { "group" }), sumFields, fields,
                ResManager.loadKDString("小计", "DiyTotalRow_0", "macc-aca-report"), 1);
        DataSet allTotal = total(srcData.groupBy(), sumFields, fields,
                ResManager.loadKDString("合计", "DiyTotalRow_1", "macc-aca-report"), 2);
        // Detail rows get sumlevel 0 and subtotals 1, so sorting on group then sumlevel puts each
        // subtotal after its group's details. The grand total is joined after the sort, so it
        // stays last.
        return srcData.addField("0", "sumlevel").union(groupTotal)
                .orderBy(new String[] { "group", "sumlevel", "material", "costobject" }).union(allTotal)
                .removeFields("sumlevel");
    }

    /** Sum rows of the grouping, labelled in groupname, with the other fields empty. */
    private DataSet total(GroupbyDataSet grouping, List<String> sumFields, String[] fields, String label, int level) {
        for (String field : sumFields) {
            grouping = grouping.sum(field);
        }
        DataSet sums = grouping.finish();
        List<String> present = Arrays.asList(sums.getRowMeta().getFieldNames());
        List<String> select = new ArrayList<>();
        // Walks the source's own field order, so the summary rows line up column for column with
        // the detail rows in the union.
        for (String field : fields) {
            if ("groupname".equals(field)) {
                select.add("'" + label + "' groupname");
            } else if (present.contains(field)) {
                select.add(field);
            } else {
                select.add("null " + field);
            }
        }
        // Level 1 marks subtotals and 2 the grand total; doTransform uses it only for ordering.
        select.add(level + " sumlevel");
        return sums.select(select.toArray(new String[0]));
    }
}
