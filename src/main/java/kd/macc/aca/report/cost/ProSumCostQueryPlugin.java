/*
 * Builds a cost summary report from aca_calcresult records whose amount columns are generated at
 * run time, one per cost element or cost subelement found in the filtered data. query turns the
 * filter form into QFilters and records the report content code in reportContent. It gathers the
 * distinct element or subelement ids into rangeKeyMap and hands the filters and a parameter map to
 * ProSumCostQueryRptAlgoxService for the rows. It then scans a copy of those rows to record, in
 * emptyDynamicIds, the ids whose column holds no value. getColumns reads all three fields, so
 * query must run first to fill them.
 */
package kd.macc.aca.report.cost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.report.ProSumCostQueryRptAlgoxService;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/***
 *
 * 产品成本汇总查询
 *
 * 报表插件
 */

public class ProSumCostQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Joined with an element or subelement id to form a dynamic column's field key, for example id
     * 1001 gives "range1001". hideEmptyDymColumn reads row values by this key and createProInfo
     * sets column keys with it, so the two must match.
     */
    private static final String DYNAMIC_PREFIX = "range";

    /**
     * Report content code copied from the filter by getQueryFilter and read by getReportContent
     * for the column group caption. Before any query it stays empty, so the switch falls to its
     * default caption.
     */
    private String reportContent = "";

    /**
     * Maps an element or subelement number to Tuple(id, "number/name"). The TreeMap orders the
     * dynamic columns by number, and a repeated number keeps only the last tuple put.
     */
    private TreeMap<String,Tuple> rangeKeyMap = new TreeMap<>();
    /**
     * Ids of dynamic columns with no non-empty value in any result row. createProInfo skips these
     * when adding columns.
     */
    private List<Long> emptyDynamicIds = new ArrayList<>(10);



    /**
     * Runs the report filters against aca_calcresult and collects the material of each entry's
     * related cost object. The set drops repeats, and query passes it to the service as
     * materialIds.
     */
    private Set<Long> getCostObjectMaterial(List<QFilter> queryFilter){
        Set<Long> materialIds = new HashSet<>(10);
        DataSet ds = QueryServiceHelper.queryDataSet("HandleFinalRow_calcresult","aca_calcresult"
                ,"entryentity.relacostobject.material material", queryFilter.toArray(new QFilter[0]),
                null);
        for (Row row : ds) {
            materialIds.add(row.getLong("material"));
        }
        // Closed only after the loop has read every row.
        ds.close();
        return materialIds;
    }

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        // getQueryFilter runs first because, besides building the filters, it stores reportContent
        // for the column caption.
        FilterInfo filterInfo = param.getFilter();
        // 获取所有的查询条件
        List<QFilter> queryFilter = this.getQueryFilter(filterInfo);
        Map<String, Object> params = new HashMap<>(4);
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        // Uses the same accountcosttype "C" test that getQueryFilter uses to add the profit center
        // filter, so the service sees the same mode as the filters.
        params.put("isProfitCenterCostAccount", costAccount != null
                && "C".equals(costAccount.getString("accountcosttype")));
        params.put("onlyMaterialType",filterInfo.getBoolean("onlymaterialtype"));
        params.put("reportcontent",filterInfo.getString("reportcontent"));

        params.put("elementlevel",filterInfo.getString("elementlevel"));
        params.put("level",filterInfo.getInt("level"));
        boolean viewsubitem = filterInfo.getBoolean("viewsubitem");
        params.put("viewsubitem",viewsubitem);
        DynamicObject org = filterInfo.getDynamicObject("org");
        params.put("orgId",org.getLong("id"));
        params.put("materialIds",getCostObjectMaterial(queryFilter));
        DynamicObject materialGrpStd = filterInfo.getDynamicObject("materialgrpstd");
        String elementlevel = filterInfo.getString("elementlevel");
        // Rebuilt on every query, so columns and empty ids from an earlier query with other
        // filters do not carry over.
        this.rangeKeyMap = new TreeMap<>();
        this.emptyDynamicIds = new ArrayList<>(10);
        // Elementlevel "A" gives one column per cost element. Every other value, null included,
        // takes the subelement branch.
        if("A".equals(elementlevel)){
            // 按费用要素查询
            Set<Long> elementIds = new HashSet<>(16);
            String algoKey = this.getClass().getName() + ".query";
            Set<Long> selectElementIds = new HashSet<>(16);
            // The branch queries with its own copy of the shared filter list.
            List<QFilter> filter = new ArrayList<>(10);
            filter.addAll(queryFilter);
            DynamicObjectCollection elements = filterInfo.getDynamicObjectCollection("elements");
            // With no elements picked, selectElementIds stays empty and the loop below keeps every
            // element found.
            if (elements != null) {
                selectElementIds = elements.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            }
            DataSet elementDs=null;
            // 是否显示要素下的子项
            if(viewsubitem){
                String selectFields = "entryentity.element AS element, entryentity.element.number AS elementnumber, entryentity.element.name AS elementname," +
                        "entryentity.subdetail.selement AS selement, entryentity.subdetail.selement.number AS selementnumber, entryentity.subdetail.selement.name AS selementname";
                elementDs = QueryServiceHelper.queryDataSet(algoKey,"aca_calcresult",
                        selectFields,filter.toArray(new QFilter[0]),null);
                //有子项时取子项,否则取费用要素
                elementDs = elementDs.select("case when selement>0 then selement else element end as element," +
                        "case when selement>0 then selementnumber else elementnumber end as elementnumber," +
                        "case when selement>0 then selementname else elementname end as elementname");
            }else{
                String  selectFields  = "entryentity.element AS element, entryentity.element.number AS elementnumber, entryentity.element.name AS elementname";
                elementDs = QueryServiceHelper.queryDataSet(algoKey,"aca_calcresult",
                        selectFields,filter.toArray(new QFilter[0]),null);
            }

            // 排序
            elementDs = elementDs.distinct().orderBy(new String[]{"elementnumber ASC"});

            for (Row row : elementDs) {
                long elementId = row.getLong("element");
                //空数据不需要
                if(elementIds.contains(elementId) || CadEmptyUtils.isEmpty(elementId)){
                    continue;
                }
                // 过滤出已选的费用要素
                if(selectElementIds.isEmpty() || selectElementIds.contains(elementId)){
                    String elementNumber = row.getString("elementnumber");
                    elementIds.add(elementId);
                    String rangeName = String.format("%s/%s",elementNumber, row.getString("elementname"));
                    // Keyed by number, not id, so the columns come out in number order in
                    // createProInfo.
                    rangeKeyMap.put(elementNumber,new Tuple(elementId,rangeName));
                }
            }
            // rangeKeys lists the ids that got columns, and hideEmptyDymColumn checks only those.
            params.put("selectElementOrSubIds",selectElementIds);
            params.put("rangeKeys",elementIds);

        }else{
            // 按照费用子项查询
            Set<Long> subElementIds = new HashSet<>(16);
            // Mirrors the element branch, but on entryentity.subelement and the detail's
            // ssubelement.
            String algoKey = this.getClass().getName() + ".query";
            Set<Long> selectSubElementIds = new HashSet<>(16);
            List<QFilter> filter = new ArrayList<>(10);
            filter.addAll(queryFilter);
            DynamicObjectCollection subElements = filterInfo.getDynamicObjectCollection("subelements");
            if(subElements != null){
                selectSubElementIds = subElements.stream().map(r->r.getLong("id")).collect(Collectors.toSet());
            }
            DataSet elementDs=null;
            // 是否显示要素下的子项
            String selectFields;
            if(viewsubitem){
                selectFields = "entryentity.subelement AS subelement,entryentity.subelement.number AS subelementnumber,entryentity.subelement.name AS subelementname," +
                        "entryentity.subdetail.ssubelement AS ssubelement,entryentity.subdetail.ssubelement.number AS ssubelementnumber, entryentity.subdetail.ssubelement.name AS ssubelementname";
                elementDs =  QueryServiceHelper.queryDataSet(algoKey,"aca_calcresult",
                        selectFields,filter.toArray(new QFilter[0]),null);
                //有子项时取子项,否则取费用子项
                elementDs = elementDs.select("case when ssubelement>0 then ssubelement else subelement end as subelement," +
                        "case when ssubelement>0 then ssubelementnumber else subelementnumber end as subelementnumber," +
                        "case when ssubelement>0 then ssubelementname else subelementname end as subelementname");
            }else{
                selectFields = "entryentity.subelement AS subelement," +
                        "entryentity.subelement.number AS subelementnumber,entryentity.subelement.name AS subelementname";
                elementDs = QueryServiceHelper.queryDataSet(algoKey,"aca_calcresult",
                        selectFields,filter.toArray(new QFilter[0]),null);
            }

            // 排序
            elementDs = elementDs.distinct().orderBy(new String[]{"subelementnumber ASC"});

            for (Row row : elementDs) {
                long subElementId = row.getLong("subelement");
                // Skips ids already added and empty ids, as in the element branch.
                if(subElementIds.contains(subElementId) || CadEmptyUtils.isEmpty(subElementId)){
                    continue;
                }
                // 过滤出已选的费用子项
                if(selectSubElementIds.isEmpty() || selectSubElementIds.contains(subElementId)){
                    String subElementNumber = row.getString("subelementnumber");
                    subElementIds.add(subElementId);
                    String rangeName = String.format("%s/%s",subElementNumber, row.getString("subelementname"));
                    rangeKeyMap.put(subElementNumber,new Tuple(subElementId,rangeName));
                }
            }
            params.put("selectElementOrSubIds",selectSubElementIds);
            params.put("rangeKeys",subElementIds);
        }


        DynamicObjectCollection mulMaterialGroup = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
        // The service builds the rows from the filters, the material group inputs and params. Its
        // rows must carry amounts in the "range" + id fields that the dynamic columns use.
        DataSet dataSetResult = this.getService().getDataSetResult(queryFilter,materialGrpStd,mulMaterialGroup,params);
        long currency = filterInfo.getLong("currency");
        if(!CadEmptyUtils.isEmpty(currency)){
            // Adds the currency id as a constant entrycurrency field, which createProInfo names as
            // the currency field of each amount column. A zero currency adds no field.
            dataSetResult = dataSetResult.addField(String.valueOf(currency),"entrycurrency");
        }
        // The scan reads a copy, so the returned dataset is left unread for the report.
        this.hideEmptyDymColumn(params,dataSetResult.copy());
        return dataSetResult;
    }

    /**
     * 需要隐藏的列,定义动态列的时候若是全部为空的话不设置动态列
     */
    private void hideEmptyDymColumn(Map<String, Object> params, DataSet dataSetResult) {
        // No keys means no dynamic columns, so nothing is marked empty.
        Set<Long> rangeKeys = (Set<Long>) params.get("rangeKeys");
        if(CadEmptyUtils.isEmpty(rangeKeys)){
            return;
        }
        // Every key starts out marked empty and is removed once any row shows a value for it.
        emptyDynamicIds.addAll(rangeKeys);
        for (Row row : dataSetResult) {
            // Walks backwards so that removing index i does not shift entries still to be checked.
            // For ids [7, 9] and a row with range9 = 5.00, index 1 is removed, leaving [7]. Column
            // 7 stays hidden unless a later row has a value for it.
            for (int i = emptyDynamicIds.size()-1;i >= 0; i--) {
                String rangeKey = DYNAMIC_PREFIX + emptyDynamicIds.get(i);
                // What counts as empty is decided by CadEmptyUtils.isEmpty on the row's value.
                if(!CadEmptyUtils.isEmpty(row.getBigDecimal(rangeKey))){
                    emptyDynamicIds.remove(i);
                }
            }
        }

    }


    /**
     * A new service instance is created for each call.
     */
    private ProSumCostQueryRptAlgoxService getService(){
        return new ProSumCostQueryRptAlgoxService();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> self) throws Throwable {
        // Adds the dynamic group after the base columns, using the state left by the last query.
        List<AbstractReportColumn> cols = super.getColumns(self);
        this.createProInfo(cols);
        return cols;
    }

    // 循环创建动态金额列
    private void createProInfo(List<AbstractReportColumn> cols){

        ReportColumnGroup groupCol = new ReportColumnGroup();
        // The caption comes from the reportContent code stored during the last query.
        groupCol.setCaption(new LocaleString(this.getReportContent()));
        groupCol.setFieldKey("reportContent");

        // Iterates in number order because rangeKeyMap is a TreeMap.
        for (Map.Entry<String, Tuple> entry : this.rangeKeyMap.entrySet()) {
            Tuple tuple = entry.getValue();
            // Columns whose id is in emptyDynamicIds are not created.
            if(tuple != null && !emptyDynamicIds.contains(tuple.item1) ){
                ReportColumn actualAmount = new ReportColumn();
                actualAmount.setCaption(new LocaleString((String)tuple.item2));
                actualAmount.setWidth(new LocaleString("100px"));
                // Must equal the key that hideEmptyDymColumn reads, which is DYNAMIC_PREFIX plus
                // the id.
                actualAmount.setFieldKey(DYNAMIC_PREFIX + tuple.item1);
                actualAmount.setFieldType("amount");
                actualAmount.setZeroShow(false);
                // Points at the entrycurrency field, which query adds only when a currency is set.
                actualAmount.setCurrencyField("entrycurrency");
                actualAmount.setHideSingleColumnRow(false);
                groupCol.getChildren().add(actualAmount);
            }
        }

        cols.add(groupCol);
    }

    /**
     * 根据参数代码获取报表内容名称
     */
    private String getReportContent() {
        String resultReport = ResManager.loadKDString("本期完工", "ProSumCostQueryPlugin_0", "macc-aca-report", new Object[0]);

        switch (this.reportContent){
            case "A":
                resultReport = ResManager.loadKDString("本期完工", "ProSumCostQueryPlugin_0", "macc-aca-report", new Object[0]);
                break;
            case "B":
                resultReport = ResManager.loadKDString("期初在产品", "ProSumCostQueryPlugin_1", "macc-aca-report", new Object[0]);
                break;
            case "C":
                resultReport = ResManager.loadKDString("期初在产品调整", "ProSumCostQueryPlugin_2", "macc-aca-report", new Object[0]);
                break;
            case "D":
                resultReport = ResManager.loadKDString("本期投入", "ProSumCostQueryPlugin_3", "macc-aca-report", new Object[0]);
                break;
            case "E":
                resultReport = ResManager.loadKDString("累计投入", "ProSumCostQueryPlugin_4", "macc-aca-report", new Object[0]);
                break;
            case "F":
                resultReport = ResManager.loadKDString("本年累计投入", "ProSumCostQueryPlugin_5", "macc-aca-report", new Object[0]);
                break;
            case "G":
                resultReport = ResManager.loadKDString("期末在产品", "ProSumCostQueryPlugin_6", "macc-aca-report", new Object[0]);
                break;
            case "H":
                resultReport = ResManager.loadKDString("期末在产品调整", "ProSumCostQueryPlugin_7", "macc-aca-report", new Object[0]);
                break;
            case "I":
                resultReport = ResManager.loadKDString("累计完工", "ProSumCostQueryPlugin_8", "macc-aca-report", new Object[0]);
                break;
            default:
                break;
        }
        return resultReport;
    }

    /**
     * 获取查询的条件
     */
    private List<QFilter> getQueryFilter(FilterInfo filterInfo) {
        // Also records reportContent from the filter as a side effect, which query relies on for
        // the column caption.
        List<QFilter> qFilters = new ArrayList<>(16);
        // 核算组织
        DynamicObject org = filterInfo.getDynamicObject("org");
        qFilters.add(new QFilter("org", "=", org.getLong("id")));
        //成本账簿
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        qFilters.add(new QFilter("costaccount", "=", costAccount.getLong("id")));
        //查询币别
        long currency = filterInfo.getLong("currency");
        qFilters.add(new QFilter("currency","=",currency));
        // 期间
        DynamicObject startPeriod = filterInfo.getDynamicObject("startperiod");
        DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
        // Expands the start and end periods into all period ids between them, and the filter
        // matches any of them with "in".
        List<Object> startToEndPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
        qFilters.add(new QFilter("period", "in", startToEndPeriodIds));
        // 利润中心核算维度
        if (costAccount!=null && "C".equals(costAccount.getString("accountcosttype"))) {
            DynamicObjectCollection mulProfitcenter = filterInfo.getDynamicObjectCollection("mulprofitcenter");
            List<Long> profitcenterIds ;
            if (mulProfitcenter != null && !mulProfitcenter.isEmpty()) {
                profitcenterIds = mulProfitcenter.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            } else {
                DynamicObjectCollection profitCenterGroup = filterInfo.getDynamicObjectCollection("mulprofitcentergroup");
                profitcenterIds = ProfitCenterHelper.
                        getProfitCenterIdsByGroup(org == null ? null : Collections.singleton(org.getLong("id")),
                                (profitCenterGroup == null || profitCenterGroup.isEmpty()) ? null
                                        : profitCenterGroup.stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));
            }
            // A record matches on its own profitcenter when isotherprofitcenter is true, and on
            // its cost object's profitcenter when it is false. The two cases are joined with OR.
            QFilter otherProfitCenterFilter = new QFilter("profitcenter", "in", profitcenterIds);
            otherProfitCenterFilter.and((new QFilter("isotherprofitcenter", "=", Boolean.TRUE)));
            QFilter costObjectProfitCenterFilter = new QFilter("costobject.profitcenter", "in", profitcenterIds);
            costObjectProfitCenterFilter.and((new QFilter("isotherprofitcenter", "=", Boolean.FALSE)));
            qFilters.add(otherProfitCenterFilter.or(costObjectProfitCenterFilter));
        }
        //成本中心
        DynamicObjectCollection mulCostCenter = filterInfo.getDynamicObjectCollection("mulcostcenter");
        // Cost centers narrow the query only when some are picked.
        if(mulCostCenter!=null && !mulCostCenter.isEmpty()){
            List<Long> costCenterIds = mulCostCenter.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            qFilters.add(new QFilter("costcenter", "in", costCenterIds));
        }

        // 改变报表内容的时候, 对应的列也会变化
        this.reportContent = filterInfo.getString("reportcontent");

        DynamicObjectCollection products = filterInfo.getDynamicObjectCollection("products");
        if(products != null && !products.isEmpty()){
            List<Long> productIds = products.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // Restricts to entries whose related cost object's material is one of the picked
            // products, the same path getCostObjectMaterial reads.
            qFilters.add(new QFilter("entryentity.relacostobject.material", "in", productIds));
        }
        return qFilters;
    }
}
