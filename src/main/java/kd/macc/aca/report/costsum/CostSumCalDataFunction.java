/*
 * Merges the final-result row and the detail rows of one product line into a single output row.
 * The final row, or a zeroed copy of the first detail row when there is none, becomes the result.
 * Its configured quantity and amount fill baseqty, amount and price. Each detail row's amount, and
 * its quantity when the column shows one, is then added into a dynamic column looked up in
 * paramMap.
 */
package kd.macc.aca.report.costsum;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.utils.BigDecimalUtil;

/**
 * Reduces the rows of one product line (period, group, material, cost object ...) to one row: the
 * final-result row carries the report content's quantity and amount as baseqty and amount (and
 * their price), and each detail row's quantity and amount go into its dynamic column
 * ("range" + sub-element + sub-material), or into the "other" column when it is not one of the
 * shown columns.
 */
public class CostSumCalDataFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    /**
     * This key is used when a detail row's sub-element and sub-material have no column of their
     * own. It is used only when paramMap has an entry for it.
     */
    private static final String OTHER_KEY = "rangeother";

    /**
     * This meta is also the result meta, so it must already hold the baseqty, amount, price and
     * every dynamic column field.
     */
    private final RowMeta rowMeta;
    private final Map<String, CostSunAddColParam> paramMap;
    private final CostSumParam costSumParam;

    public CostSumCalDataFunction(RowMeta rowMeta, Map<String, CostSunAddColParam> paramMap, CostSumParam costSumParam) {
        this.rowMeta = rowMeta;
        this.paramMap = paramMap;
        this.costSumParam = costSumParam;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        int typeIndex = rowMeta.getFieldIndex("type");
        int qtyIndex = rowMeta.getFieldIndex(costSumParam.getQtyFileName());
        int amountIndex = rowMeta.getFieldIndex(costSumParam.getAmountFileName());
        RowX result = null;
        List<RowX> details = new ArrayList<>();
        for (RowX row : rows) {
            // When several final-result rows come in, the last one is used.
            if ("finalResult".equals(row.getString(typeIndex))) {
                result = row;
            } else {
                details.add(row);
            }
        }
        // A group without a final row still yields an output row. The copy leaves the detail row
        // itself unchanged for the loop below.
        if (result == null) {
            result = details.get(0).copy();
            result.set(qtyIndex, BigDecimal.ZERO);
            result.set(amountIndex, BigDecimal.ZERO);
        }
        BigDecimal qty = BigDecimalUtil.getOrZero(result.getBigDecimal(qtyIndex));
        BigDecimal amount = BigDecimalUtil.getOrZero(result.getBigDecimal(amountIndex));
        result.set(rowMeta.getFieldIndex("baseqty"), qty);
        result.set(rowMeta.getFieldIndex("amount"), amount);
        result.set(rowMeta.getFieldIndex("price"),
                qty.signum() == 0 ? null : amount.divide(qty, 10, RoundingMode.HALF_UP).stripTrailingZeros());
        for (RowX detail : details) {
            // For example, sub-element 12 and sub-material 34 make the key range1234.
            String key = "range" + detail.getLong(rowMeta.getFieldIndex("subelement"))
                    + detail.getLong(rowMeta.getFieldIndex("submaterial"));
            CostSunAddColParam column = paramMap.get(key);
            if (column == null) {
                key = OTHER_KEY;
                column = paramMap.get(key);
            }
            // A detail row with neither its own column nor an "other" column adds to nothing.
            if (column == null) {
                continue;
            }
            // Amounts accumulate, so several detail rows of one column sum into it.
            add(result, key + "amount", detail.getBigDecimal(amountIndex));
            if (column.getShowQty()) {
                add(result, key + "qty", detail.getBigDecimal(qtyIndex));
            }
        }
        collector.collect(result);
    }

    private void add(RowX row, String field, BigDecimal value) {
        int index = rowMeta.getFieldIndex(field);
        // Null reads as zero on both sides, so an unset column starts at zero.
        row.set(index, BigDecimalUtil.getOrZero(row.getBigDecimal(index)).add(BigDecimalUtil.getOrZero(value)));
    }
}
