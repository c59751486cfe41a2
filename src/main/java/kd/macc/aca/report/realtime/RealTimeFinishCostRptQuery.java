/*
 * Builds the real-time finished-goods cost report as one dataset of summary and detail rows. query
 * reads real-time cost results from aca_realtimecalcresult, filtered by the form and optionally by
 * material and production-order numbers, and collapses them to one row per source bill entry. It
 * then joins book date and auxiliary property from cad_factnedoutputbill and inbound-bill data
 * from three inbound bill entities. Finally it unions in per-element detail rows. getCompleteData
 * fills the shared srcBillEntryIds set as a side effect, so it must run before the detail query
 * filter and getCompleteDataOtherInfo read that set.
 */
package kd.macc.aca.report.realtime;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

public class RealTimeFinishCostRptQuery extends AbstractReportListDataPlugin {

    private static final String PERIOD = "fperiod";
    private static final String MATERIAL = "fmaterial";
    private static final String COSTCENTER = "fcostcenter";
    /**
     * Columns kept from the left side of the join in getCompleteDataOtherInfo; each name must
     * exist in the dataset produced by the book-date join in query, including bookdate and
     * matauxpty.
     */
    private static String[] leftStr = {"period","costcenter","material","bookdate","sourcebillnum","sourcebillrow","unit","amount","matversion","matauxpty","price","sourcebill","sourcebillentry"};

    @Override
    public DataSet query(ReportQueryParam reportQueryParam,Object obj) throws Throwable {
        QFilter commonQFilter = getQfilter(reportQueryParam);
        ORM orm = ORM.create();
        String algoKey = this.getClass().getName() + ".query";
        String queryFields = getQueryFileds();
        // Base condition on inventory entries that the optional material and production-order
        // conditions are and-ed onto.
        QFilter filter = new QFilter("inventoryentryentity.id",">",0L);
        //物料过滤
        Object value = getFilterItemValue(reportQueryParam.getFilter(), MATERIAL);
        if (value != null) {
            filter.and(new QFilter("inventoryentryentity.invcostobject.material", "in", value));
        }
        //生产订单过滤
        value = getFilterItemValue(reportQueryParam.getFilter(), "mftbillno");
        Object costaccountItem = getFilterItemValue(reportQueryParam.getFilter(), "costaccount");
        // Stays 0 when the form has no cost account or its value is not a Long, and that 0 is then
        // used in the cost-record and output-bill lookups.
        Long costaccountId = 0L;
        if(costaccountItem instanceof Long && costaccountItem!=null){
            costaccountId = (Long)costaccountItem;
        }
        // The production-order filter is a comma-separated string of bill numbers; "MO1,MO2"
        // becomes a two-item in list matched against cost records, excluding datatype 'A'.
        if (value != null && !CadEmptyUtils.isEmpty(String.valueOf(value))) {
            QFilter qFilter = new QFilter("costaccount", "=", costaccountId);
            qFilter.and("datatype", "!=", 'A');
            qFilter.and("billno", "in", Arrays.asList(String.valueOf(value).split(",")));
            DataSet costRecordDs = QueryServiceHelper.queryDataSet("calCostRecord", "cal_costrecord_subentity", "bizbillid", qFilter.toArray(), null);
            Set<Long> mftBillIds = new HashSet<>(16);
            costRecordDs.forEach(s -> mftBillIds.add(s.getLong("bizbillid")));
            // Keeps the in list non-empty, so when no cost record matches, only entries whose
            // source bill id is 0 pass the filter.
            if (CadEmptyUtils.isEmpty(mftBillIds)) {
                mftBillIds.add(0L);
            }
            filter.and(new QFilter("inventoryentryentity.sourcebill", "in", mftBillIds));
        }
        DataSet calResultDataSet = orm.queryDataSet(algoKey, "aca_realtimecalcresult", queryFields, new QFilter[]{commonQFilter,filter});
        // Collapses rows to one per source bill entry: amounts are summed and the largest qty is
        // kept, so two rows of amount 30 and 70 with qty 5 each become amount 100, qty 5. The zero
        // placeholder columns and id fields are not in the key and are dropped.
        calResultDataSet = calResultDataSet.groupBy(new String[]{"period" ,"costcenter","material","sourcebillnum","sourcebillrow","unit","matversion","sourcebill","sourcebillentry"}).sum("amount").sum("price").max("qty").finish();


        Set<Long> srcBillEntryIds = new HashSet<>(128);
        //完工入库的记账日期和辅助属性
        DataSet completeDataSet = getCompleteData(calResultDataSet.copy(),srcBillEntryIds,costaccountId);

        String detailFields = "period.name AS period," +
                "costcenter AS costcenter," +
                "convsubmatentryentity.convcostobject.material.id AS material," +
                "convsubmatentryentity.convcostobject.material.baseunit AS unit," +
                "convsubmatentryentity.convsrcbill AS sourcebill," +
                "convsubmatentryentity.convsrcbillentry AS sourcebillentry," +
                "convsubmatentryentity.convelement AS element," +
                "convsubmatentryentity.convsubelement AS subelement," +
                "convsubmatentryentity.convsubmat AS submaterial," +
                "convsubmatentryentity.convsubresource AS subresource," +
                "convsubmatentryentity.convqty AS qty," +
                "convsubmatentryentity.convamt AS amount," +
                "'2' AS linetype";
        // Detail rows are limited to the source bill entries gathered by getCompleteData, so they
        // line up with the summary rows.
        QFilter detailQFilter = new QFilter("convsubmatentryentity.convsrcbillentry","in",srcBillEntryIds);

        DataSet calDetailResultDataSet = orm.queryDataSet(algoKey, "aca_realtimecalcresult", detailFields, new QFilter[]{commonQFilter,detailQFilter});

        // Left join keeps every grouped row; bookdate and matauxpty stay null when no output bill
        // matches both source bill and entry.
        calResultDataSet = calResultDataSet.leftJoin(completeDataSet).on("sourcebill","sourcebill").on("sourcebillentry","sourcebillentry").select(calResultDataSet.getRowMeta().getFieldNames(),new String[]{"bookdate","matauxpty"}).finish();
        DataSet firstRowAndCount = getCompleteDataOtherInfo(calResultDataSet,srcBillEntryIds);

        // Gives summary rows linetype '1' and zero element ids so their columns match the detail
        // rows (linetype '2') before the union.
        firstRowAndCount = firstRowAndCount.addFields(new String[]{"'1'","0L", "0L", "0L", "0L"}, new String[]{"linetype","element", "subelement", "submaterial", "subresource"});
        firstRowAndCount = DataSetUtils.unionIfRowDiff(firstRowAndCount, calDetailResultDataSet);
        firstRowAndCount = firstRowAndCount.orderBy(new String[]{"period", "costcenter", "material", "sourcebillentry"});
        // Final ordering by source bill entry ascending, which places each entry's summary and
        // detail rows next to each other.
        firstRowAndCount = firstRowAndCount.orderBy(new String[]{"sourcebillentry asc"});
        return firstRowAndCount;
    }

    /**
     * Iterates the grouped results once, adding every source bill id to a local set and every
     * source bill entry id to the caller's set. It then queries output bills for the aca
     * application whose collection cost account is 0 or the chosen one.
     */
    private DataSet getCompleteData(DataSet calResultDataSet, Set<Long> srcBillEntryIds,Long costaccountId) {
        Iterator<Row> iterator = calResultDataSet.iterator();
        Set<Long> srcBillIds = Sets.newHashSetWithExpectedSize(32);
        while (iterator.hasNext()) {
            Row calcResultData = iterator.next();
            long sourceBillId = calcResultData.getLong("sourcebill");
            long srcBillEntryId = calcResultData.getLong("sourcebillentry");
            srcBillIds.add(sourceBillId);
            srcBillEntryIds.add(srcBillEntryId);
        }
        QFilter srcBillIdQf = new QFilter("sourcebill", "in", srcBillIds);
        srcBillIdQf.and("appnum","=","aca");
        srcBillIdQf.and("collcostaccount","in",new Long[]{0L,costaccountId});
        QFilter srcBillEntryQf = new QFilter("sourcebillentry", "in", srcBillEntryIds);
        return QueryServiceHelper.queryDataSet(
                "getCompleteData", "cad_factnedoutputbill",
                "sourcebill,sourcebillentry,bookdate,srcauxpty AS matauxpty",
                new QFilter[]{srcBillIdQf, srcBillEntryQf}, null);
    }

    /**
     * Reads the same field list from three inbound bill entities so their datasets have identical
     * columns and can be unioned. It then left-joins them onto the results by bill id and entry
     * id, which replaces the zero placeholders dropped at grouping with real bill data, or nulls
     * when no bill matches.
     */
    private DataSet getCompleteDataOtherInfo(DataSet calResultDataSet, Set<Long> srcBillEntryIds) {
        QFilter idQFilter = new QFilter("billentry.id", "in", srcBillEntryIds);
        String selectFields = "id,biztype,invscheme,org stockorg,billno billnum," +
                "billentry.id entryid,billentry.seq billrow,billentry.baseqty qty," +
                "billentry.invtype invtype,billentry.invstatus invstatus,billentry.warehouse warehouse,billentry.lotnumber lotnumber";
        DataSet inTypeData = QueryServiceHelper.queryDataSet("getmftmanuinbill", "im_mdc_mftmanuinbill", selectFields,
                idQFilter.toArray(), null);
        DataSet productBillData = QueryServiceHelper.queryDataSet("getproductinbill", "im_productinbill", selectFields,
                idQFilter.toArray(), null);
        DataSet omBillData = QueryServiceHelper.queryDataSet("getomcmplinbill", "im_mdc_omcmplinbill", selectFields,
                idQFilter.toArray(), null);
        inTypeData = DataSetHelper.union(inTypeData, productBillData);
        inTypeData = DataSetHelper.union(inTypeData, omBillData);
        calResultDataSet = calResultDataSet
                .leftJoin(inTypeData).on("sourcebill", "id").on("sourcebillentry", "entryid")
                .select(leftStr, new String[]{"biztype", "invscheme", "stockorg",
                        "billnum", "billrow", "qty","invtype", "invstatus", "warehouse", "lotnumber"}).finish();
        return calResultDataSet;
    }

    /**
     * Org and cost account must equal the form values, currency and period must be in the chosen
     * lists, and the cost-center condition is added only when the form has a value.
     */
    private QFilter getQfilter(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        Object value = getFilterItemValue(filterInfo, "org");
        QFilter filter = new QFilter("org", "=", value);
        value = getFilterItemValue(filterInfo, "costaccount");
        filter.and(new QFilter("costaccount", "=", value));
        value = getFilterItemValue(filterInfo, "currency");
        filter.and(new QFilter("currency", "in", value));
        value = getFilterItemValue(filterInfo, PERIOD);
        filter.and(new QFilter("period", "in", value));
        value = getFilterItemValue(filterInfo, COSTCENTER);
        if (value != null) {
            filter.and(new QFilter("costcenter", "in", value));
        }
        return filter;
    }

    /**
     * Converts a form filter value to what QFilter expects: a single DynamicObject becomes its
     * primary key, and a collection becomes a list of primary keys. Any other value is returned
     * unchanged, and a missing item or value yields null.
     */
    private Object getFilterItemValue(FilterInfo filterInfo, String propName) {
        FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
        if (filterItem != null && filterItem.getValue() != null) {
            Object value = filterItem.getValue();
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection values = (DynamicObjectCollection) value;
                return values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            }
            return value;
        }
        return null;
    }

    /**
     * Zero and empty-string columns are placeholders for inbound-bill fields that
     * getCompleteDataOtherInfo fills later; price is 0, so its sum after grouping is 0.
     */
    private String getQueryFileds() {
        return "id," +
                "billno," +
                "period AS periodid," +
                "period.name AS period," +
                "costcenter AS costcenter," +
                "inventoryentryentity.invcostobject.material.id AS material," +
                "inventoryentryentity.invcostobject.material.baseunit AS unit," +
                "inventoryentryentity.invcostobject.srcbillnumber AS sourcebillnum," +
                "inventoryentryentity.invcostobject.srcbillrow AS sourcebillrow," +
                "inventoryentryentity.invcostobject.bomversion AS matversion," +
                "0 AS biztype," +
                "0 AS invscheme," +
                "0 AS stockorg," +
                "0 AS billnum," +
                "0 AS billrow," +
                "0 AS invtype,"+
                "0 AS invstatus," +
                "0 AS warehouse," +
                "'' lotnumber," +
                "inventoryentryentity.sourcebill AS sourcebill," +
                "inventoryentryentity.sourcebillentry AS sourcebillentry," +
                "inventoryentryentity.inventoryqty AS qty," +
                "0 AS price," +
                "inventoryentryentity.inventoryamount AS amount";
    }

}
