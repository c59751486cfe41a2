/*
 * Builds the comparison report from aca_calcresult lines of both period sets, queried once with
 * filters shared by both sides. lines() splits each line's quantity and amount into base and cmp
 * columns by period. Finished quantities are summed per product, or per group when summarising by
 * material type. Amounts are summed per report key and joined to those quantities to get unit
 * costs and their difference. The ids are then resolved to names through lookups on the material,
 * element and sub-element tables.
 */
package kd.macc.aca.report.cost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;

/**
 * 产品单位成本对比表（横向）取数：基准期间与比较期间的产品完工单位成本(完工金额 / 产品完工数量)，
 * 按产品（按物料类型汇总时按所选级次的物料分类）(、要素、子要素)(、子物料)对比，差异 = 比较 - 基准
 */
public class ProUnitCostComRptQueryPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        FilterInfo filter = queryParam.getFilter();
        // Sub-element view adds element and sub-element to the keys and takes amounts from detail
        // lines. Material detail adds the sub-material.
        boolean showSubElement = filter.getBoolean("isshowsubelement");
        boolean showMaterial = filter.getBoolean("isshowmaterialdetail");
        boolean byGroup = filter.getBoolean("onlymaterialtype");
        List<Long> basePeriods = ids(filter.getDynamicObjectCollection("baseperiod"));
        List<Long> cmpPeriods = ids(filter.getDynamicObjectCollection("cmpperiod"));
        List<QFilter> filters = getQueryFilter(filter, basePeriods, cmpPeriods);
        String keyField = byGroup ? "materialgroup" : "product";
        // This is the order of the grouping keys and of the result's leading columns. The three
        // filters below remove keys that do not apply.
        List<String> keys = new ArrayList<>(List.of("materialgroup", "product", "element", "subelement", "material"));
        // Summarising by material type groups by materialgroup alone, so product is removed from
        // the keys.
        if (byGroup) {
            keys.remove("product");
        }
        if (!showSubElement) {
            keys.removeAll(List.of("element", "subelement"));
        }
        if (!showMaterial) {
            keys.remove("material");
        }
        // Final-result lines carry zero element, sub-element and material, so they share the key
        // columns of detail lines.
        DataSet finished = lines(filters, "finalResult", "0L element,0L subelement,0L material", basePeriods, cmpPeriods);
        // Without the sub-element view, amounts also come from the final-result lines, because
        // cost stays the same data set as finished.
        DataSet cost = finished;
        if (showSubElement) {
            List<QFilter> detailFilters = new ArrayList<>(filters);
            List<Long> subElements = ids(filter.getDynamicObjectCollection("subelements"));
            // The sub-element filter applies only to detail lines. Finished quantities are always
            // taken over all final-result lines.
            if (!subElements.isEmpty()) {
                detailFilters.add(new QFilter("entryentity.subelement", "in", subElements));
            }
            cost = lines(detailFilters, "detail",
                    "entryentity.element element,entryentity.subelement subelement,entryentity.submaterial material", basePeriods,
                    cmpPeriods);
        }
        DataSet groups = groups(filter, byGroup);
        // Quantities are summed per product or per group only. Every element and material row of a
        // product therefore shares one finished quantity.
        finished = MaterialGroupHelper.withGroup(finished, groups).groupBy(new String[] { keyField }).sum("baseqty", "basefinqty")
                .sum("cmpqty", "cmpfinqty").finish();
        cost = MaterialGroupHelper.withGroup(cost, groups).groupBy(keys.toArray(new String[0])).sum("baseamount").sum("cmpamount").finish();
        // The join on keyField attaches basefinqty and cmpfinqty to each cost row.
        cost = cost.join(finished).on(keyField, keyField)
                .select(cost.getRowMeta().getFieldNames(), new String[] { "basefinqty", "cmpfinqty" }).finish();
        // For example, baseamount 1000 and basefinqty 50 give a base unit cost of 20. A zero
        // quantity gives 0 rather than a division error.
        DataSet result = cost.select(String.join(",", keys) + ",basefinqty,cmpfinqty,"
                + "case when basefinqty = 0 then 0 else baseamount / basefinqty end baseunitcost,"
                + "case when cmpfinqty = 0 then 0 else cmpamount / cmpfinqty end cmpunitcost");
        // For example, base 20 and cmp 25 give diffunitcost 5 and diffrate 25. A zero base unit
        // cost gives a rate of 0.
        result = result.addFields(new String[] { "cmpunitcost - baseunitcost",
                "case when baseunitcost = 0 then 0 else (cmpunitcost - baseunitcost) * 100 / baseunitcost end" },
                new String[] { "diffunitcost", "diffrate" });
        result = DataSetHelper.addMissingKeys(result, "product", "materialgroup", "element", "subelement", "material");
        result = DataSetHelper.withFields(result, "bd_material", "product", "name productname");
        result = DataSetHelper.withFields(result, "cad_element", "element", "number elemumber,name elemname");
        result = DataSetHelper.withFields(result, "cad_subelement", "subelement", "name subelementname");
        result = DataSetHelper.withFields(result, "bd_material", "material",
                "name materialname,modelnum modelnum,baseunit modelunit,0L convsubmatver,0L convsubauxpty");
        // The order uses keyField and the element number, so rows of one product or group stay
        // together.
        return result.orderBy(new String[] { keyField, "elemumber", "subelement", "material" });
    }

    private static List<Long> ids(DynamicObjectCollection rows) {
        // A null collection from the filter gives an empty list, which callers treat as no
        // selection.
        return rows == null ? new ArrayList<>() : rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    private List<QFilter> getQueryFilter(FilterInfo filter, List<Long> basePeriods, List<Long> cmpPeriods) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject org = filter.getDynamicObject("org");
        filters.add(new QFilter("org", "=", org.getLong("id")));
        DynamicObject costAccount = filter.getDynamicObject("costaccount");
        filters.add(new QFilter("costaccount", "=", costAccount.getLong("id")));
        // Both period sets go into one period filter. lines() later assigns each row to its side.
        List<Long> periods = new ArrayList<>(basePeriods);
        periods.addAll(cmpPeriods);
        filters.add(new QFilter("period", "in", periods));
        DynamicObject costCenter = filter.getDynamicObject("costcenter");
        if (costCenter != null) {
            filters.add(new QFilter("costcenter", "=", costCenter.getLong("id")));
        }
        List<Long> products = ids(filter.getDynamicObjectCollection("products"));
        if (!products.isEmpty()) {
            filters.add(new QFilter("entryentity.relacostobject.material", "in", products));
        }
        // The profit-center filter applies only to accounts of type C.
        if ("C".equals(costAccount.getString("accountcosttype"))) {
            List<Long> profitCenters = ids(filter.getDynamicObjectCollection("mulprofitcenter"));
            // When no profit center is picked, they come from the picked profit-center groups, and
            // null is passed when no group is picked either.
            if (profitCenters.isEmpty()) {
                List<Long> groups = ids(filter.getDynamicObjectCollection("mulprofitcentergroup"));
                profitCenters = ProfitCenterHelper.getProfitCenterIdsByGroup(Collections.singleton(org.getLong("id")),
                        groups.isEmpty() ? null : Set.copyOf(groups));
            }
            // A line charged to another profit center is matched on its own profitcenter. Any
            // other line is matched on its cost object's profit center.
            QFilter other = new QFilter("profitcenter", "in", profitCenters).and("isotherprofitcenter", "=", true);
            QFilter own = new QFilter("costobject.profitcenter", "in", profitCenters).and("isotherprofitcenter", "=", false);
            filters.add(other.or(own));
        }
        return filters;
    }

    /** Lines of one type, their amount and quantity put under the base or the compare side by period. */
    private DataSet lines(List<QFilter> filters, String type, String keyFields, List<Long> basePeriods, List<Long> cmpPeriods) {
        List<QFilter> all = new ArrayList<>(filters);
        // The shared filters list is copied, so adding the type filter does not affect the other
        // call of this method.
        all.add(new QFilter("entryentity.type", "=", type));
        // The query name includes the line type, so the two queries of one report are named apart.
        DataSet lines = QueryServiceHelper.queryDataSet(getClass().getName() + "." + type, "aca_calcresult",
                "period,entryentity.relacostobject.material product," + keyFields
                        + ",entryentity.currcomqty qty,entryentity.currcomamount amount",
                all.toArray(new QFilter[0]), null);
        // Later steps read the output as baseqty, baseamount, cmpqty and cmpamount, keyed by
        // product, element, sub-element and material.
        return DataSetHelper.splitByPeriod(lines, "product,element,subelement,material", new String[] { "qty", "amount" }, "base",
                basePeriods, "cmp", cmpPeriods);
    }

    /**
     * The products' groups in the chosen standard, under the picked groups: each product's own group,
     * or summarising by material type, its group at the chosen level under the picked group.
     */
    private DataSet groups(FilterInfo filter, boolean byGroup) {
        // The result has a groupmaterial column for the join in withGroup and a materialgroup
        // column that the report groups by.
        Long standardId = filter.getDynamicObject("materialgrpstd").getLong("id");
        List<Long> picked = ids(filter.getDynamicObjectCollection("mulmaterialgroup"));
        DataSet groups;
        if (byGroup) {
            DynamicObject group = filter.getDynamicObject("materialgroup");
            // Summarising by material type uses the single materialgroup field in place of
            // mulmaterialgroup. An empty field means no restriction.
            picked = group == null ? new ArrayList<>() : new ArrayList<>(List.of(group.getLong("id")));
            groups = MaterialGroupHelper.getClassifiedMaterialAncestorDataSet(standardId, filter.getInt("level"));
        } else {
            groups = MaterialGroupHelper.getMaterialGroups(standardId, null);
        }
        // Empty picked ids select every material in the standard, so the join below then keeps all
        // products.
        DataSet pickedMaterials = MaterialGroupHelper.getClassifiedMaterialDataSet(standardId, picked).select("material pickedmaterial");
        // Joining to the picked materials drops products outside the picked groups. The select
        // keeps only the group columns.
        return groups.join(pickedMaterials).on("groupmaterial", "pickedmaterial")
                .select(groups.getRowMeta().getFieldNames(), new String[0]).finish();
    }
}
