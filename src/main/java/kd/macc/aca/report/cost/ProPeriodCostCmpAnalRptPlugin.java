/*
 * Drives the query form of a product period cost comparison report. It narrows each F7 lookup by
 * the fields already chosen, fills default org, cost account, periods and currency, and keeps
 * dependent fields consistent as values change. beforeBindData seeds the org, then the cost
 * account, then periods and currency. propertyChanged cascades resets in the same order and keeps
 * the four detail flags consistent; afterCreateColumn later reads those flags to decide which
 * result columns are hidden. Queries need five fields filled, exports pass a per-org permission
 * check, and each finished query is written to the operation log.
 */
package kd.macc.aca.report.cost;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 产品期间成本对比分析表
 */
public class ProPeriodCostCmpAnalRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Log service held by each plugin instance; afterQuery passes it to WriteLogUtils to record
     * every query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Passed as both field-list arguments to ReportUtils.clearFileNameValue in processRowData, so
     * the material group cells of each row go through that helper.
     */
    private static String[] CLEAR_STR_MAT = {"materialgroup"};
    /**
     * Same processRowData treatment as above, for the product, auxiliary property, version and
     * unit cells of each row.
     */
    private static String[] CLEAR_PRODUCT_ARR = {"product", "auxpty", "version", "unit"};

    /**
     * Columns hidden when element detail is off: element and sub-element plus every material-level
     * usage, price and unit-cost column, so only product-level figures remain.
     */
    private static String[] PRO_STR = {"element", "elementname", "subelement", "subelementname", "material",
            "materialname", "matmodelnum", "matunit", "submatversion", "subauxpty", "curcomuse", "curprice",
            "curcomunitcost", "cmpcomuse", "cmpprice", "cmpcomunitcost"};

    /**
     * 只选择成本要素字段
     */
    private static String[] ELE_STR = {"material", "materialname", "matmodelnum", "matunit", "submatversion",
            "subauxpty", "curcomuse", "curprice", "curcomunitcost", "cmpcomuse", "cmpprice", "cmpcomunitcost"};

    /**
     * Product identity columns, hidden in afterCreateColumn when onlymaterialtype is ticked.
     */
    private static String[] ONLYMAT_STR = {"product", "productname", "modelnum", "unit", "auxpty", "version"};

    /**
     * The two unit-cost view columns, hidden only when material detail is on.
     */
    private static String[] UN_MAT_STR = {"curcomunitcostview", "cmpcomunitcostview"};

    /**
     * Makes this plugin the before-F7 listener of each lookup it filters, so beforeF7Select runs
     * for all of them; a switch case in beforeF7Select has no effect unless its field is
     * registered here. The getControl results are used without null checks, so each key must exist
     * on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org =  getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit costcenter =  getControl("costcenter");
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit costAccount =  getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
        BasedataEdit curPeriod =  getControl("curperiod");
        curPeriod.addBeforeF7SelectListener(this);
        BasedataEdit cmpPeriod =  getControl("cmpperiod");
        cmpPeriod.addBeforeF7SelectListener(this);
        BasedataEdit products =  getControl("products");
        products.addBeforeF7SelectListener(this);
        BasedataEdit materialgrpstd =  getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterialgroup =  getControl("mulmaterialgroup");
        mulmaterialgroup.addBeforeF7SelectListener(this);
        // 利润中心 注册事件
        MulBasedataEdit mulprofitcenter =  getControl("mulprofitcenter");
        mulprofitcenter.addBeforeF7SelectListener(this);
    }

    /**
     * Appends filters to the lookup list that is about to open, choosing them by the field's
     * property name. Most cases need the accounting org first and cancel the lookup with a tip
     * when it is empty. The period, products and material-group cases also need the cost account
     * or the material group standard. The new filters combine with any already on the list.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
                .getListFilterParameter();
        // This is the same list object that filterParameter.getQFilters() returns, so adding to
        // either one changes the lookup.
        List<QFilter> qFilters = filterParameter.getQFilters();
        switch (name) {
            case "org":
                // Org lookup is limited to the accounting orgs that OrgHelper returns for this
                // report's entity name.
                List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId());
                filterParameter.getQFilters().add(new QFilter("id", "in", orgIds));
                break;
            case "costcenter":
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");

                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProPeriodCostCmpAnalRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // When a cost account is chosen and GroupCostHelper reports elimination pricing
                // for it, the cost-center filter comes from the group helper with that account's
                // id. Otherwise CostCenterHelper builds it with a null account.
                if (costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
                    qFilters.add(GroupCostHelper.getCostCenterFilter(org.getLong("id"), costAccount.getLong("id"), this.getView().getFormShowParameter().getAppId(),
                            this.getBillEntityId()));
                } else {
                    qFilters.add(CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, this.getView().getFormShowParameter().getAppId(),
                            this.getBillEntityId()));
                }
                // On top of either helper's filter, cost centers are also limited to an orgduty
                // value of 4.
                qFilters.add(new QFilter("orgduty", "=", 4L));
                break;
            case "costaccount":
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProPeriodCostCmpAnalRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Long acctOrgId = org.getLong("id");
                List<Long> orgIdList = new ArrayList<>();
                orgIdList.add(acctOrgId);
                // Only cost accounts that StartCostHelper finds enabled for this single org under
                // "aca" can be picked.
                qFilters.add(StartCostHelper.getUseEnabledCostAccountIdsFilter(orgIdList, "aca"));
                break;
            // Both period fields share one case, so the current and comparison periods are
            // filtered identically by app id, org and cost account.
            case "curperiod":
            case "cmpperiod":
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProPeriodCostCmpAnalRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccountObj)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProPeriodCostCmpAnalRptPlugin_1", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), org.getLong("id"),
                        costAccountObj.getLong("id")));
                break;
            case "products":
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProPeriodCostCmpAnalRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // A one-element set holding the chosen org, converted to a list for the base
                // material filter.
                Set<Long> orgSet = new HashSet<>(16);
                orgSet.add(org.getLong("id"));

                DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgroupstandard == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "ProPeriodCostCmpAnalRptPlugin_2", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObjectCollection mulmaterialgroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
                // The org-scoped base material filter is always added. The classification filter
                // below is added only when material groups are picked or the standard id differs
                // from the fixed one in the condition.
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgSet)));
                if (!CollectionUtils.isEmpty(mulmaterialgroup)
                        || materialgroupstandard.getLong("id") != 730148448254487552L) {// 统一基础资料标准不要进这里
                    qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialgroup, false, materialgroupstandard));
                }

                break;
            case "materialgrpstd":
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProPeriodCostCmpAnalRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                List<Long> createOrgIds = new ArrayList<>(1);
                createOrgIds.add(org.getLong("id"));
                // The bd service returns the ids of the material group standards available to this
                // org; the lookup is restricted to that set.
                Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                        "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
                qFilters.add(new QFilter("id", "in", ids));
                break;
            case "mulmaterialgroup":
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProPeriodCostCmpAnalRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstdObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "ProPeriodCostCmpAnalRptPlugin_2", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                createOrgIds = new ArrayList<>(1);
                createOrgIds.add(org.getLong("id"));
                // For material groups the service builds the whole filter from the org, the chosen
                // standard and a false flag.
                QFilter groupFilter = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                        "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, materialgrpstdObj.getPkValue(), Boolean.FALSE});
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                qFilters.add(groupFilter);
                // The list form receives the org list as useOrgs and the standard as groupStandard
                // in its custom params, and filter-driven F7 clicks are switched off.
                Map<String, Object> params = new HashMap<>(2);
                params.put("useOrgs", createOrgIds);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "mulprofitcenter":
                // Profit centers need only the cost account. This case cancels with break instead
                // of return and does not require the org.
                costAccountObj = getModel().getDataEntity().getDynamicObject("costaccount");
                if(costAccountObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CalcResultRptFormPlugin_6", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                DynamicObject orgObj = getModel().getDataEntity().getDynamicObject("org");
                // 利润中心组
                DynamicObjectCollection profitCenterGroup = (DynamicObjectCollection) getModel().getValue("mulprofitcentergroup");
                // Empty inputs reach the helper as null rather than as empty sets. For example,
                // with org 100 and no group chosen the call gets {100} and null; with no org the
                // first argument is null as well.
                List<Long> profitCenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(
                        orgObj == null ? null : Collections.singleton(orgObj.getLong("id")),
                        profitCenterGroup == null || profitCenterGroup.isEmpty() ? null : profitCenterGroup.stream()
                                .map(r -> ((DynamicObject) r.get("fbasedataid")).getLong("id")).collect(Collectors.toSet()));
                qFilters.add(new QFilter("id", "in" ,profitCenterIds));
                break;
            default:
        }
    }

    /**
     * Name of the form's data entity type, used as the entity id in the org and cost-center
     * helpers.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Fills the org default first. Only when no cost account is set does it fill the account and
     * then the periods and currency, because setCostAccount reads the org and setPeriodAndCurrency
     * reads the account. setViewSubItem runs last in every case.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setOrg();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.setCostAccount();
            this.setPeriodAndCurrency();
        }
        this.setViewSubItem();
    }

    /**
     * Shows the viewsubitem checkbox only when CostaccountHelper returns true for the chosen
     * account. With no account, or a false result, the checkbox is hidden and its value is forced
     * to false, so a hidden flag cannot stay ticked.
     */
    private void setViewSubItem() {
        boolean viewSubitem = false;
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccountObj != null) {
            Long costAccountId = costAccountObj.getLong("id");
            viewSubitem = CostaccountHelper.getCostElementByCostAccount(costAccountId);
        }
        if (!viewSubitem) {
            this.getModel().getDataEntity().set("viewsubitem", false);
        }

        this.getView().setVisible(viewSubitem, new String[]{"viewsubitem"});
    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
        String filterString = evt.getFormatedFilterString();
        boolean viewsubitem = getModel().getDataEntity().getBoolean("viewsubitem");
        if (viewsubitem) {
            filterString = filterString.concat(ResManager.loadKDString("; 显示分项数据：是", "ProPeriodCostCmpAnalRptPlugin_7", "macc-aca-report", new Object[0]));
        }

        evt.setFormatedFilterString(filterString);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "org":
                // setOther must run before setCostAccount, because setOther clears costaccount; in
                // the reverse order the account just found for the new org would be wiped.
                this.setOther();
                this.setCostAccount();
                break;
            case "costaccount":
                this.setPeriodAndCurrency();
                this.setViewSubItem();
                break;
            case "ismaterialdetail":
                // Material detail implies element detail and excludes the sub-item view. Ticking
                // it sets iselementdetail to true and clears viewsubitem if it was ticked.
                Boolean ismaterialdetail = (Boolean)this.getModel().getValue("ismaterialdetail");
                if(ismaterialdetail){
                   this.getModel().setValue("iselementdetail", Boolean.TRUE);
                   Boolean viewsubitem = (Boolean)this.getModel().getValue("viewsubitem");
                   if(viewsubitem){
                       this.getModel().setValue("viewsubitem", Boolean.FALSE);
                   }
                }
                break;
            case "viewsubitem":
                // The mirror rule: ticking the sub-item view turns element detail on and clears
                // material detail, so material detail and sub-item view are never both on after
                // either edit.
                Boolean viewsubitem = (Boolean)this.getModel().getValue("viewsubitem");
                if(viewsubitem){
                    this.getModel().setValue("iselementdetail", Boolean.TRUE);
                    ismaterialdetail = (Boolean)this.getModel().getValue("ismaterialdetail");
                    if(ismaterialdetail){
                        this.getModel().setValue("ismaterialdetail", Boolean.FALSE);
                    }
                }
                break;
            case "iselementdetail":
                Boolean iselementdetail = (Boolean)this.getModel().getValue("iselementdetail");
                // Turning element detail off clears both flags that depend on it.
                if(!iselementdetail){
                    this.getModel().setValue("ismaterialdetail", Boolean.FALSE);
                    this.getModel().setValue("viewsubitem", Boolean.FALSE);
                }
                break;
            case "materialgrpstd":
                // A new standard clears the chosen groups, which in turn clears products through
                // the case below.
                this.getModel().setValue("mulmaterialgroup", null);
                break;
            case "mulmaterialgroup":
                this.getModel().setValue("products", null);
                break;
            case "onlymaterialtype":
                // Ticking onlymaterialtype clears ismaterialdetail and locks it. Unticking only
                // unlocks the field; it does not restore the earlier value.
                Boolean onlyMaterialType = (Boolean)this.getModel().getValue("onlymaterialtype");
                if(onlyMaterialType){
                    this.getModel().setValue("ismaterialdetail", Boolean.FALSE);
                    this.getView().setEnable(Boolean.FALSE,new String[]{"ismaterialdetail"});
                }else{
                    this.getView().setEnable(Boolean.TRUE,new String[]{"ismaterialdetail"});
                }
                break;
            case "mulprofitcentergroup":
                // A new profit center group set clears the chosen profit centers, which the
                // mulprofitcenter lookup filters by group.
                getModel().setValue("mulprofitcenter", null);
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        List<String> pros = Lists.newArrayList("org", "costaccount", "curperiod", "cmpperiod", "materialgrpstd");
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if(!isPass){
        	this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "ProPeriodCostCmpAnalRptPlugin_3", "macc-aca-report", new Object[0]));
        	return false;
        }else{
        	return true;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            org = this.getQueryParam().getFilter().getDynamicObject("org");
        }
        // The permission check is per org (the chosen one, else the last query's), so nothing is
        // checked while both are empty.
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }

        if (!("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey))) {
            return;
        }
        // The export goes on when PermItemCheckHelper grants the fixed permission item on this
        // report for the org. Otherwise an error is shown and the operation is cancelled.
        if (PermItemCheckHelper.isPerm("aca_properiodcostcmpanal", "47150e89000000ac", Long.valueOf(org.getLong("id")))) {
            return;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("无引出权限，请联系管理员。", "ProPeriodCostCmpAnalRptPlugin_4", "macc-aca-report", new Object[0]));
        args.setCancel(true);
    }

    /**
     * With no cost account, or no current period for it, clears the current period, the comparison
     * period and the currency together. Otherwise it uses the account's current period, the period
     * before it as the comparison period, and the account's currency.
     */
    private void setPeriodAndCurrency() {
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getModel().setValue("curperiod", null);
            this.getModel().setValue("cmpperiod", null);
            this.getModel().setValue("currency", null);
        } else {
            Long costAccountId = costAccountObj.getLong("id");
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (curPeriod == null) {
                this.getModel().setValue("curperiod", null);
                this.getModel().setValue("cmpperiod", null);
                this.getModel().setValue("currency", null);
            } else {
                this.getModel().setValue("curperiod", curPeriod);
                // The comparison default is always the period before the current one, so a fresh
                // form compares the current period with its predecessor.
                DynamicObject prePeriod = (DynamicObject) PeriodHelper.getPreviousPeriod(curPeriod.getPkValue());
                this.getModel().setValue("cmpperiod", prePeriod);
                this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
            }

        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        ReportUtils.clearFileNameValue(CLEAR_STR_MAT, rowData, CLEAR_STR_MAT);
        ReportUtils.clearFileNameValue(CLEAR_PRODUCT_ARR, rowData, CLEAR_PRODUCT_ARR);
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> columnIterator = cols.iterator();

        List<String> proHideFields = new ArrayList<>(Arrays.asList(PRO_STR));
        List<String> eleHideFields = new ArrayList<>(Arrays.asList(ELE_STR));
        List<String> onlyMatHideFields = new ArrayList<>(Arrays.asList(ONLYMAT_STR));
        List<String> unMatHideFields = new ArrayList<>(Arrays.asList(UN_MAT_STR));

        // Flags are read from the data entity as they are at column creation, after
        // propertyChanged has applied its consistency rules.
        Boolean isElementDetail = this.getModel().getDataEntity().getBoolean("iselementdetail");
        Boolean isMaterialDetail = this.getModel().getDataEntity().getBoolean("ismaterialdetail");
        Boolean onlyMaterialType = this.getModel().getDataEntity().getBoolean("onlymaterialtype");
        while (columnIterator.hasNext()) {
            Object obj = columnIterator.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                if (isMaterialDetail) {
                    if (unMatHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                } else {
                    if (!isElementDetail) {
                        if (proHideFields.contains(key)) {
                            reportColumn.setHide(true);
                        }
                    } else if (isElementDetail && !isMaterialDetail) {
                        if (eleHideFields.contains(key)) {
                            reportColumn.setHide(true);
                        }
                    }
                }

                // Applies only to top-level columns, independent of the branches above.
                if(onlyMaterialType && onlyMatHideFields.contains(key)) {
                    reportColumn.setHide(true);
                }

            } else if (obj instanceof ReportColumnGroup) {
                // Children of a column group follow only the element rules. The material-detail
                // and onlymaterialtype rules are not applied here, so with both element and
                // material detail on no child is hidden.
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) obj;
                List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
                for (int index = 0; index < reportColumns.size(); index++) {
                    Object column = reportColumns.get(index);
                    if (column instanceof ReportColumn) {
                        ReportColumn col = (ReportColumn) column;
                        String key = col.getFieldKey();
                        if (!isElementDetail) {
                            if (proHideFields.contains(key)) {
                                col.setHide(true);
                            }
                        } else if (isElementDetail && !isMaterialDetail) {
                            if (eleHideFields.contains(key)) {
                                col.setHide(true);
                            }
                        }
                    }
                }
            }
        }

        // Refreshes the report list so the hide flags take effect.
        this.getView().updateView("reportlistap");
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "ProPeriodCostCmpAnalRptPlugin_5", "macc-aca-report", new Object[0]);
        String checkType = ResManager.loadKDString("产品期间成本对比分析", "ProPeriodCostCmpAnalRptPlugin_6", "macc-aca-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "aca_properiodcostcmpanal", getModel());
    }

    /**
     * 核算组织改变后，字段联动重置
     */
    private void setOther() {
        // Clears every field that depends on the org, including the cost account that
        // setCostAccount fills again right afterwards.
        this.getModel().setValue("costcenter", null);
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue("curperiod", null);
        this.getModel().setValue("cmpperiod", null);
        this.getModel().setValue("products", null);
        this.getModel().setValue("currency", null);
        this.getModel().setValue("mulmaterialgroup", null);
    }

    /**
     * 核算组织改变后，成本账簿字段联动设置
     */
    private void setCostAccount() {
        // With no org it returns without touching the cost account.
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }

        // The helper returns 0 when the org has no usable cost account, and that case clears the
        // field instead of setting it.
        Long costAccountId = AcaCostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"), "aca");
        if (costAccountId != 0L) {
            this.getModel().setValue("costaccount", costAccountId);
        } else {
            this.getModel().setValue("costaccount", null);
        }

        // Refreshes the cost account field on the view after setting or clearing it.
        this.getView().updateView("costaccount");

    }

    /**
     * 根据用户信息，设置核算组织
     */
    private void setOrg() {
        // Runs only while org is empty. The user's current org becomes the default only if it
        // passes the org function check for "10" and is among the accounting orgs returned for
        // this report; otherwise org stays empty.
        if (this.getModel().getValue("org") == null) {
            Long orgId = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            } else {
                List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId());
                if (orgIds.contains(orgId)) {
                    this.getModel().setValue("org", orgId);
                    this.getView().updateView("org");
                }
            }
        }
    }
}
