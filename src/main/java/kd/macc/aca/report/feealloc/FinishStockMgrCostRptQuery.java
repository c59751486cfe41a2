/*
 * Builds the finished-goods stock-in cost report from calculation results in aca_calcresult.
 * getQfilter turns the report's filter panel into query conditions, using getFilterItemValue to
 * reduce selected records to their primary keys. The query keeps only rows that have a stock-in
 * entry whose carry type is not B, and picks each row's profit center. The source bill entry ids
 * are then collected and used to fetch the matching cost records, which supply stock org,
 * warehouse, lot and bill number. Rows are grouped and left-joined to those records, sorted, and
 * followed by a single total row. The background parameter factQuerySeq decides where the bill row
 * number comes from: the cost record's own entry seq when it is "0", or the three stock-in bill
 * entities when it is "1".
 */
package kd.macc.aca.report.feealloc;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.DataSetUtils;

public class FinishStockMgrCostRptQuery extends AbstractReportListDataPlugin {

    private static final String PERIOD = "fperiod";
    private static final String MATERIAL = "fmaterial";//成本对象 产品代码
    private static final String COSTCENTER = "fcostcenter";//成本中心
    /**
     * Key of the background parameter read in getCostRecordDs; it is read with a default of "0".
     */
    private static final String QUERY_FACT_BILL_SEQ = "factQuerySeq";//是否从业务单据查询行号
    private static final Log logger = LogFactory.getLog(FinishStockMgrCostRptQuery.class);


    public DataSet query(ReportQueryParam reportQueryParam, Object o) {

        List<QFilter> filters = getQfilter(reportQueryParam);
        ORM orm = ORM.create();
        String algoKey = this.getClass().getName() + ".query";
        logger.info("过滤条件为",filters);
        //只取存在入库分录的数据
        filters.add(new QFilter("inventoryentryentity.id", ">", 0L));
        //排除结转类型为B的分录
        filters.add(new QFilter("inventoryentryentity.carrytype","!=","B"));

        String queryFileds = "period AS periodid,period.name AS period,profitcenter,costcenter AS costcenter,costobject.profitcenter costobjectprofitcenter,isotherprofitcenter,"
                + "inventoryentryentity.invcostobject.material.id AS material,inventoryentryentity.invcostobject.srcbillnumber AS sourcebillnum,"
                + "inventoryentryentity.invcostobject.srcbillrow AS sourcebillrow,inventoryentryentity.invcostobject.bomversion AS matversion,"
                + "inventoryentryentity.sourcebill AS sourcebill,inventoryentryentity.sourcebillentry AS sourcebillentry,inventoryentryentity.inventoryqty AS qty,"
                + "inventoryentryentity.inventoryamount AS amount";
        DataSet calResultDataSet = orm.queryDataSet(algoKey,"aca_calcresult",queryFileds,filters.toArray(new QFilter[0]));
        // Profit center is the result's own profitcenter when isotherprofitcenter is true,
        // otherwise the cost object's profit center; this is the same rule getQfilter applies when
        // filtering by profit center.
        calResultDataSet = calResultDataSet.select("periodid,period,case when isotherprofitcenter then profitcenter else costobjectprofitcenter end profitcenter,costcenter,material,sourcebillnum,sourcebillrow,matversion,sourcebill,sourcebillentry,qty,amount");

        //根据业务单据分录id，取成本记录获取对应业务单据信息
        Set<Long> srcBillEntryIds = getBizEntryIds(calResultDataSet.copy());
        // The entry ids are collected before grouping, but grouping keeps sourcebillentry as a
        // key, so the cost records still match every grouped row.
        DataSet costRecordDs = getCostRecordDs(reportQueryParam,srcBillEntryIds);


        // Rows with the same key take the largest qty and add up amount, so the quantity is
        // counted once while amounts accumulate; e.g. two rows for one entry with qty 10/10 and
        // amount 30/20 become qty 10, amount 50.
        calResultDataSet = calResultDataSet.groupBy(new String[]{"periodid", "period", "profitcenter", "costcenter", "material",
                "matversion", "sourcebillnum", "sourcebillrow", "sourcebill", "sourcebillentry"}).max("qty").sum("amount").finish();



        String sumName = ResManager.loadKDString("合计", "FinishStockMgrCostRptQuery_0", "macc-aca-report");
        // The total is summed from the grouped rows before the join, under the localized label in
        // the period column; billrow and sourcebillrow are one-space strings so they line up with
        // the string-cast columns of the detail rows.
        DataSet sumPeriodDs = calResultDataSet.copy().groupBy().sum("amount").finish().select("'" + sumName + "' period,' ' as billrow,' ' as sourcebillrow,amount");


        // Left join on bill id and bill entry id keeps every grouped result even without a cost
        // record, leaving the cost record columns null for it.
        DataSet resultDs = calResultDataSet.leftJoin(costRecordDs).on("sourcebill", "id").on("sourcebillentry", "entryid")
                .select(calResultDataSet.getRowMeta().getFieldNames(), costRecordDs.getRowMeta().getFieldNames()).finish();

        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        // Both row number columns are dropped and re-added as String casts so their type matches
        // the text values in the total row; they move to the end of the field list.
        fieldNames.removeAll(Arrays.asList("billrow", "sourcebillrow"));
        fieldNames.add("cast(billrow as String) as billrow");
        fieldNames.add("cast(sourcebillrow as String) as sourcebillrow");
        resultDs = resultDs.select(fieldNames.toArray(new String[0]))
                .orderBy(new String[]{"period ASC", "costcenter ASC", "billnum ASC"});
        // The sorted detail comes first and the total row is added after it through
        // DataSetUtils.unionIfRowDiff.
        return DataSetUtils.unionIfRowDiff(resultDs,sumPeriodDs);
    }

    /**
     * 根据业务单据分录id获取 对应的成本记录集，有需要则关联单据行号
     * @param reportQueryParam
     * @param srcBillEntryIds
     * @return
     */
    private DataSet getCostRecordDs(ReportQueryParam reportQueryParam, Set<Long> srcBillEntryIds){
        // When the parameter is "0", billrow is read from the cost record entry seq; when it is
        // "1", it is joined in from the stock-in bills.
        String param = CadBgParamUtils.getCadBgParamForString(QUERY_FACT_BILL_SEQ, "0");
        // Cost records are limited to the collected entries and to the same cost account, periods
        // and org as the report filter.
        QFilter filter = new QFilter("entry.bizbillentryid","in",srcBillEntryIds);
        filter.and("costaccount", "=",
                getFilterItemValue(reportQueryParam.getFilter(), "costaccount"));
        filter.and("period", "in", getFilterItemValue(reportQueryParam.getFilter(), PERIOD));
        filter.and("calorg", "=", getFilterItemValue(reportQueryParam.getFilter(), "org"));
        //计算单据类型=入库
        filter.and("calbilltype", "=", "IN");
        //料工费类型 ！=A
        filter.and("datatype", "!=", 'A');


        // The entry.seq billrow column is only selected when the parameter is "0"; in the "1" case
        // billrow comes from the join below.
        String selectField = "bizbillid id,storageorgunit stockorg,biztype,invscheme,entry.bizbillentryid as entryid,entry.project project,entry.owner owner,entry.ownertype ownertype,"
                + "entry.invstatus invstatus,entry.invtype invtype,entry.location location,entry.warehouse warehouse,"
                + "entry.baseunit unit,entry.lot lotnumber,entry.assist matauxpty,bookdate,billnumber billnum"
                +("0".equals(param)?",entry.seq billrow":"");


        DataSet resultDs = QueryServiceHelper.queryDataSet("getCalCostRecord", "cal_costrecord_subentity",
                selectField, filter.toArray(), null);

        if("1".equals(param)){
            //通过分录id获取单据行号
            DataSet seqDs = queryBillRowData(srcBillEntryIds);
            // Left join keeps every cost record; billrow stays null when none of the three bill
            // entities has a matching id and entry id.
            resultDs = resultDs.leftJoin(seqDs).on("id","id").on("entryid","entryid").select(resultDs.getRowMeta().getFieldNames(), new String[]{"billrow"}).finish();

        }
        return resultDs;
    }

    /**
     * 查询行号
     * @param srcBillEntryIds
     * @return
     */
    private DataSet queryBillRowData(Set<Long> srcBillEntryIds) {
        // All three bill entities are queried with this same field list, so their results have the
        // same columns for the union below.
        String selectSql = "id,billentry.id entryid,billentry.seq billrow";
        QFilter filter = new QFilter("billentry.id","in",srcBillEntryIds);
        //生产入库
        DataSet inTypeData = QueryServiceHelper.queryDataSet("queryOtherData", "im_mdc_mftmanuinbill", selectSql,
                filter.toArray(), null);
        //产品入库
        DataSet productBillData = QueryServiceHelper.queryDataSet("queryOtherData", "im_productinbill", selectSql,
                filter.toArray(), null);
        // 委外完工入库
        DataSet omBillData = QueryServiceHelper.queryDataSet("queryOtherData", "im_mdc_omcmplinbill", selectSql,
                filter.toArray(), null);

        // Rows from production stock-in, outsourced completion stock-in and product stock-in bills
        // are combined into one lookup of bill id, entry id and row number.
        return inTypeData.union(new DataSet[] {omBillData, productBillData});
    }


    /**
     * 获取业务单id主分录id集
     *
     * @param calResultDataSet
     * @return
     */
    private Set<Long> getBizEntryIds(DataSet calResultDataSet) {
        // Consumes the DataSet it is given, which is why query passes a copy; duplicate entry ids
        // collapse in the set.
        Iterator<Row> iterator = calResultDataSet.iterator();
        Set<Long> srcBillEntryIds = Sets.newHashSetWithExpectedSize(32);
        while (iterator.hasNext()) {
            Row calcResultData = iterator.next();
            long srcBillEntryId = calcResultData.getLong("sourcebillentry");
            srcBillEntryIds.add(srcBillEntryId);
        }

        return srcBillEntryIds;
    }

    /**
     * org, costaccount, currency and period conditions are always added, even when their value is
     * null; manuorg, cost center and material are added only when chosen.
     */
    private List<QFilter> getQfilter(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<QFilter> filterList = new ArrayList<QFilter>(10);
        Object value = null;
        value = getFilterItemValue(filterInfo, "org");
        filterList.add(new QFilter("org", "=", value));
        value = getFilterItemValue(filterInfo, "costaccount");
        filterList.add(new QFilter("costaccount", "=", value));
        value = getFilterItemValue(filterInfo, "manuorg");
        if (value != null) {
            filterList.add(new QFilter("costobject.manuorg", "in", value));
        }

        value = getFilterItemValue(filterInfo, "currency");
        filterList.add(new QFilter("currency", "in", value));
        value = getFilterItemValue(filterInfo, PERIOD);
        filterList.add(new QFilter("period", "in", value));
        value = getFilterItemValue(filterInfo, COSTCENTER);
        if (value != null) {
            filterList.add(new QFilter("costcenter", "in", value));
        }
        FilterItemInfo filterItem = filterInfo.getFilterItem("costaccount");
        DynamicObject costAccount = (DynamicObject) filterItem.getValue();

        // The profit center condition applies only when the selected cost account has
        // accountcosttype "C".
        if (costAccount != null && "C".equals(costAccount.getString("accountcosttype"))) {
            value = getFilterItemValue(filterInfo, "mulprofitcenter");
            if (value != null) {
                //非其他利润中心 用成本对象上的利润中心来过滤出数据
                QFilter costObjectProfitCenterFilter = new QFilter("isotherprofitcenter","=",false);
                costObjectProfitCenterFilter.and( new QFilter("costobject.profitcenter", "in", value));

                //其他利润中心 用利润中心来过滤出数据
                QFilter otherProfitCenterFilter = new QFilter("isotherprofitcenter","=",true);
                otherProfitCenterFilter.and(new QFilter("profitcenter", "in", value));

                QFilter profitCenterFilter = costObjectProfitCenterFilter.or(otherProfitCenterFilter);
                filterList.add(profitCenterFilter);
            } else {
                // Without explicit profit centers, the ids come from
                // ProfitCenterHelper.getProfitCenterIdsByGroup for the org and the chosen groups,
                // each parsed to Long through String.valueOf; null is passed for either one when
                // it is not set.
                Object org = getFilterItemValue(filterInfo, "org");
                value = getFilterItemValue(filterInfo, "mulprofitcentergroup");
                //组时要考虑 其他利润中心的情况
                List<Long> ids = ProfitCenterHelper.getProfitCenterIdsByGroup(org == null ? null : Collections.singleton(Long.parseLong(String.valueOf(org))),value == null ? null :(Set)((Collection)value).stream().map((v) -> {
                    return Long.parseLong(String.valueOf(v));
                }).collect(Collectors.toSet()));


                QFilter costObjectProfitCenterFilter = new QFilter("isotherprofitcenter","=",false);
                costObjectProfitCenterFilter.and( new QFilter("costobject.profitcenter", "in", ids));

                QFilter otherProfitCenterFilter = new QFilter("isotherprofitcenter","=",true);
                otherProfitCenterFilter.and(new QFilter("profitcenter", "in", ids));

                QFilter profitCenterFilter = costObjectProfitCenterFilter.or(otherProfitCenterFilter);
                filterList.add(profitCenterFilter);
            }

        }

        value = getFilterItemValue(filterInfo, MATERIAL);
        if (value != null) {
            filterList.add(new QFilter("inventoryentryentity.invcostobject.material", "in", value));
        }

        return filterList;
    }

    /**
     * Returns the primary key for a single record, a list of primary keys for a collection, any
     * other value unchanged, and null when the item or its value is missing.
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
            } else {
                return value;
            }
        } else {
            return null;
        }
    }
}
