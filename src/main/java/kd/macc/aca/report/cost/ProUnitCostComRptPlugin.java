/*
 * Drives the query form of a product unit cost comparison report between a base period and a
 * comparison period. It narrows every lookup field to values that fit the organisation, cost
 * account, classification standard, elements and profit center groups already chosen, and cancels
 * a lookup with a tip when a prerequisite is empty. Field changes cascade: an organisation change
 * clears dependent fields and refills the default cost account, periods and currency in that
 * order. Before binding it fills defaults from the current request's organisation. At query time
 * it checks required fields and limits, logs the query, hides detail columns that the display
 * switches leave out, and blocks Excel export without the export permission.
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
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Form plugin for the report's filter panel; it also listens for lookup opening, so one instance
 * both registers itself in registerListener and receives the beforeF7Select callbacks.
 */
public class ProUnitCostComRptPlugin
        extends AbstractReportFormPlugin
        implements BeforeF7SelectListener {
    /**
     * Log service obtained once per plugin instance and handed to WriteLogUtils in afterQuery.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Column keys hidden when neither sub-element nor material detail is shown; it is the
     * sub-element columns plus every key in SUB_MATERIAL_HIDE_FIELDS.
     */
    private static String[] ALL_HIDE_FIELDS = {"subelement", "subelementname", "material", "materialname", "modelnum", "modelunit",
            "convsubmatver", "convsubauxpty"};
    /**
     * Column keys hidden when sub-elements are shown but material detail is not, so the
     * sub-element columns stay visible.
     */
    private static String[] SUB_MATERIAL_HIDE_FIELDS = {"material", "materialname", "modelnum", "modelunit", "convsubmatver",
            "convsubauxpty"};

    /**
     * Runs for each batch of grid rows after the base class, passing the element number/name
     * columns and the sub-element column to ReportUtils.clearFileNameValue on those rows.
     */
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // Source and target key arrays are the same here, so the helper reads and writes the same
        // columns.
        ReportUtils.clearFileNameValue(new String[]{"elemumber", "elemname"}, rowData, new String[]{"elemumber", "elemname"});
        ReportUtils.clearFileNameValue(new String[]{"subelement"}, rowData, new String[]{"subelement"});
    }


    /**
     * Every lookup key registered here has a matching case in beforeF7Select; a new lookup needs
     * both a registration here and a case there, or its list opens unfiltered.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit orgInput = getControl("org");
        orgInput.addBeforeF7SelectListener(this);
        BasedataEdit costAccount = getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
        BasedataEdit costcenter = getControl("costcenter");
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit baseperiod = getControl("baseperiod");
        baseperiod.addBeforeF7SelectListener(this);
        BasedataEdit cmpPeriod = getControl("cmpperiod");
        cmpPeriod.addBeforeF7SelectListener(this);

        BasedataEdit products = getControl("products");
        products.addBeforeF7SelectListener(this);
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterialgroup = getControl("mulmaterialgroup");
        mulmaterialgroup.addBeforeF7SelectListener(this);
        BasedataEdit materialgroup = getControl("materialgroup");
        materialgroup.addBeforeF7SelectListener(this);

        MulBasedataEdit subelements = getControl("subelements");
        subelements.addBeforeF7SelectListener(this);
        MulBasedataEdit mulprofitcenter = getControl("mulprofitcenter");
        mulprofitcenter.addBeforeF7SelectListener(this);
    }


    /**
     * Appends filters to the filter list of the lookup list being opened, chosen by the field
     * name. When a prerequisite field is empty it shows a tip and cancels the event, so the list
     * never opens and no filter is added.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The cast assumes every registered field opens a list view; qFilters is the parameter's
        // own list, so adding to it changes what the list shows.
        ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        switch (name) {
            case "org":
                // Organisations are limited to the accounting organisations the helper returns for
                // this form's entity and app.
                List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
                qFilters.add(new QFilter("id", "in", orgIds));
                break;
            case "costaccount":
                // A cost account depends on the organisation, so without one the lookup is
                // cancelled.
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProUnitCostComRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgStdCostAccount(
                        Long.valueOf(org.getLong("id")), getView().getFormShowParameter().getAppId());
                // Only cost accounts the helper reports for the chosen organisation and app can be
                // picked.
                qFilters.add(new QFilter("id", "in", orgUseCostAccountIds.toArray()));
                break;
            case "costcenter":
                org = this.getModel().getDataEntity().getDynamicObject("org");
                DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (org == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProUnitCostComRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Both the organisation duty filter and the calculating organisation filter are
                // appended, so a cost center must pass both.
                QFilter showOrgDutyFilter = new QFilter("orgduty", "=", Long.valueOf(4L));
                QFilter calorgsFilter;
                // The group-cost helper builds the filter only when a cost account is chosen and
                // isEliminPrice says so for it; otherwise the cost center helper is called with no
                // cost account, so the account does not affect the list.
                if (costaccount != null && GroupCostHelper.isEliminPrice(Long.valueOf(costaccount.getLong("id")))) {
                    calorgsFilter = GroupCostHelper.getCostCenterFilter(Long.valueOf(org.getLong("id")), Long.valueOf(costaccount.getLong("id")), getView().getFormShowParameter().getAppId(), getBillEntityId());
                } else {
                    calorgsFilter = CostCenterHelper.getCostCenterFilter(Long.valueOf(org.getLong("id")), null, getView().getFormShowParameter().getAppId(), getBillEntityId());
                }
                qFilters.add(showOrgDutyFilter);
                qFilters.add(calorgsFilter);
                break;
            case "baseperiod":
                // Checks the cost account before the organisation, so with both empty the user
                // first sees the cost account tip.
                DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccountObj)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProUnitCostComRptPlugin_1", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProUnitCostComRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The period filter is derived from the app, the organisation and the cost account
                // together, so changing either of them can change which periods are offered.
                qFilters.add(StartCostHelper.getPeriodTypeFilter(getView().getFormShowParameter().getAppId(), Long.valueOf(org.getLong("id")), Long.valueOf(costAccountObj.getLong("id"))));
                break;

            case "cmpperiod":
                // Uses the same period filter as the base period, so both period lookups offer the
                // same periods.
                costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccountObj)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProUnitCostComRptPlugin_1", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                org = this.getModel().getDataEntity().getDynamicObject("org");
                qFilters.add(StartCostHelper.getPeriodTypeFilter(getView().getFormShowParameter().getAppId(), Long.valueOf(org.getLong("id")), Long.valueOf(costAccountObj.getLong("id"))));
                break;
            // 产品
            case "products":
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProUnitCostComRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // A single-element set holding the chosen organisation, converted to a list for
                // the base material filter.
                Set<Long> orgSet = new HashSet<>(16);
                orgSet.add(org.getLong("id"));

                DynamicObjectCollection mulmaterialgroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
                DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
                // Products are narrowed by classification, so a classification standard is
                // required before the product list opens.
                if (materialgroupstandard == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "ProCostBehaviorAnalRptPlugin_2", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The base material filter is always added; the classification filter below is
                // optional.
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgSet)));
                // The classification filter is skipped only when no groups are chosen and the
                // standard's id equals this fixed id; with any other standard, or with at least
                // one group chosen, it is added. For example, no groups under a different standard
                // still adds the filter.
                if (!(CollectionUtils.isEmpty(mulmaterialgroup) && materialgroupstandard.getLong("id") == 730148448254487552L)) {
                    qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialgroup, false, materialgroupstandard));
                }
                break;
            // 物料分类标准；
            case "materialgrpstd":
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProUnitCostComRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Asks the master data service for the material classification standards usable by
                // the chosen organisation and limits the list to the returned ids.
                List<Long> createOrgIds = new ArrayList(1);
                createOrgIds.add(Long.valueOf(org.getLong("id")));
                Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd",
                        "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{
                                "bd_material", createOrgIds, Boolean.valueOf(true)});
                qFilters.add(new QFilter("id", "in", ids));
                break;
            // 物料分组
            case "mulmaterialgroup":
                // Groups belong to a standard and an organisation, so both are required; the
                // standard is checked first.
                DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstdObj == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "ProUnitCostComRptPlugin_2", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProUnitCostComRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                createOrgIds = new ArrayList(1);
                createOrgIds.add(Long.valueOf(org.getLong("id")));
                // The service returns a ready filter for material groups of this standard usable
                // by the organisation.
                QFilter groupFilter = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, materialgrpstdObj.getPkValue(), Boolean.valueOf(false)});
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                qFilters.add(groupFilter);
                // The using organisations and the standard are also passed to the opened list as
                // custom parameters.
                Map<String, Object> params = new HashMap(2);
                params.put("useOrgs", createOrgIds);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                ////设置F7界面为单据视图
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "materialgroup":
                // Same steps as the multi-select group lookup, for the single group field that is
                // visible when summarising by material type.
                materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstdObj == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "ProUnitCostComRptPlugin_2", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProUnitCostComRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                createOrgIds = new ArrayList(1);
                createOrgIds.add(Long.valueOf(org.getLong("id")));
                groupFilter = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, materialgrpstdObj.getPkValue(), Boolean.valueOf(false)});
                listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                qFilters.add(groupFilter);
                params = new HashMap(2);
                params.put("useOrgs", createOrgIds);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                ////设置F7界面为单据视图
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "subelements":
                // When elements are chosen, sub-elements are limited to those listed for them in
                // cad_elementdetail; with no elements chosen no filter is added and every
                // sub-element can be picked.
                DynamicObjectCollection mulelements = getModel().getDataEntity().getDynamicObjectCollection("elements");
                if (!CadEmptyUtils.isEmpty(mulelements)) {
                    Set<Long> elements = new HashSet<>(16);
                    // Each row of a multi-select field holds the picked record under fbasedataid,
                    // so its id is read through that path.
                    mulelements.forEach(p -> elements.add(p.getLong("fbasedataid.id")));
                    DynamicObjectCollection subElements = QueryServiceHelper.query("cad_elementdetail",
                            "subelement.id subelement", new QFilter[]{new QFilter("element", "in", elements)});
                    // The same set is cleared and reused to collect the sub-element ids found by
                    // the query.
                    elements.clear();
                    subElements.forEach(p -> elements.add(p.getLong("subelement")));
                    qFilters.add(new QFilter("id", "in", elements));
                }
                break;
            case "mulprofitcenter":
                // Profit centers need a cost account; the organisation and the profit center
                // groups are optional and passed as null when empty.
                DynamicObject costAccount = getModel().getDataEntity().getDynamicObject("costaccount");
                if (costAccount == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CalcResultRptFormPlugin_6", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                DynamicObject orgObj = getModel().getDataEntity().getDynamicObject("org");
                DynamicObjectCollection profitCenterGroup = (DynamicObjectCollection) this.getModel().getValue("mulprofitcentergroup");
                List<Long> profitCenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(
                        orgObj == null ? null : Collections.singleton(Long.valueOf(orgObj.getLong("id"))),
                        profitCenterGroup != null && !profitCenterGroup.isEmpty() ? profitCenterGroup.stream().map(r -> ((DynamicObject) r.get("fbasedataid")).getLong("id")).collect(Collectors.toSet()) : null);
                qFilters.add(new QFilter("id", "in", profitCenterIds));
                break;
        }
    }

    /**
     * Returns the name of the form's data entity type, which the org and cost center helpers use
     * as the entity key.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    /**
     * Keeps dependent fields consistent when a filter field changes, clearing or refilling values
     * that relied on the old one.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // Order matters: setOther clears the cost account, periods and currency,
            // setCostAccount then fills the default account for the new organisation, and
            // setPeriodAndCurrency reads that account to fill periods and currency.
            case "org":
                setOther();
                setCostAccount();
                setPeriodAndCurrency();
                break;
            case "costaccount":
                // A new cost account changes the current period and currency, so both are
                // recomputed.
                setPeriodAndCurrency();
                break;
            case "materialgrpstd":
                // Groups are tied to a standard, so changing the standard clears both group
                // fields.
                getModel().setValue("mulmaterialgroup", null);
                getModel().setValue("materialgroup", null);
                break;
            // Turning sub-elements off also turns material detail off; the chosen sub-elements are
            // cleared in both directions and the field stays enabled only while sub-elements are
            // shown.
            case "isshowsubelement":
                boolean isShowSubElement = getModel().getDataEntity().getBoolean("isshowsubelement");
                if (!isShowSubElement) {
                    getModel().setValue("isshowmaterialdetail", Boolean.valueOf(false));
                }
                getModel().setValue("subelements", null);
                getView().setEnable(Boolean.valueOf(isShowSubElement), new String[]{"subelements"});
                break;
            case "mulmaterialgroup":
                // The product lookup depends on the chosen groups, so products are cleared.
                getModel().setValue("products", null);
                break;
            case "isshowmaterialdetail":
                // Material detail needs sub-elements, so turning it on forces sub-elements on and
                // enables their field; turning it off leaves sub-elements as they are.
                Boolean isShow = (Boolean) getModel().getValue("isshowmaterialdetail");
                if (isShow) {
                    getModel().setValue("isshowsubelement", Boolean.valueOf(true));
                    getView().setEnable(isShow, new String[]{"subelements"});
                }
                break;
            //按物料类型汇总
            case "onlymaterialtype":
                // Visibility is switched first, then the group value is moved between the single
                // and multi-select fields.
                setOnlyMatTypeRelShow();
                //清空物料分组只带出一个分组
                setMaterialGroupValue();
                break;
            case "mulprofitcentergroup":
                // The profit center list depends on the groups, so the chosen profit centers are
                // cleared.
                getModel().setValue("mulprofitcenter", null);
                break;
        }
    }

    /**
     * Moves the group choice between the two group fields when the summary mode changes. Turning
     * the mode on with exactly one group copies it to the single field; with zero or two or more
     * groups both fields are cleared. Turning it off copies a single group into the multi field as
     * a one-element array and clears the single field.
     */
    private void setMaterialGroupValue() {
        Boolean onlymaterialtype = (Boolean) this.getModel().getValue("onlymaterialtype");
        if (onlymaterialtype) {
            DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) getModel().getValue("mulmaterialgroup");
            if (mulmaterialGroup != null && mulmaterialGroup.size() == 1) {
                Long materialGroupId = mulmaterialGroup.get(0).getDynamicObject("fbasedataid").getLong("id");
                getModel().setValue("materialgroup", materialGroupId);
            } else {
                getModel().setValue("materialgroup", null);
                getModel().setValue("mulmaterialgroup", null);
            }
        } else {
            DynamicObject materialGroup = (DynamicObject) getModel().getValue("materialgroup");
            if (materialGroup != null) {
                getModel().setValue("mulmaterialgroup", new Object[]{materialGroup.getLong("id")});
            }
            getModel().setValue("materialgroup", null);
        }
    }

    /**
     * 按物料类型汇总相关控件处理
     */
    private void setOnlyMatTypeRelShow() {
        Boolean onlymaterialtype = (Boolean) this.getModel().getValue("onlymaterialtype");
        this.getView().setVisible(onlymaterialtype, new String[]{"level"});
        getView().setVisible(!onlymaterialtype, new String[]{"products"});
        getView().setVisible(onlymaterialtype, new String[]{"materialgroup"});
        getView().setVisible(!onlymaterialtype, new String[]{"mulmaterialgroup"});

        if (onlymaterialtype) {
            getModel().setValue("products", null);
        } else {
            getModel().setValue("level", Integer.valueOf(1));
        }
    }

    /**
     * 工具条导出excel权限试算
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The organisation comes from the model, falling back to the query parameter's filter;
        // when neither has one the operation proceeds without a permission check.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            org = getQueryParam().getFilter().getDynamicObject("org");
        }
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        // Only the two Excel export operations are checked; every other operation passes.
        if (!"exportexcel".equals(operateKey) && !"syncexportexcel".equals(operateKey)) {
            return;
        }
        // Permission is checked for this report's form key and permission item in the chosen
        // organisation; without it an error is shown and the export is cancelled.
        if (PermItemCheckHelper.isPerm("aca_prounitcostcomquery", "47150e89000000ac", Long.valueOf(org.getLong("id")))) {
            return;
        }
        getView().showErrorNotification(ResManager.loadKDString("无“产品单位成本对比表（横向）”的“引出”权限，请联系管理员。", "ProUnitCostComRptPlugin_4", "macc-aca-report", new Object[0]));
        args.setCancel(true);
    }


    /**
     * Resets every field that depends on the organisation; level goes back to 1 and the display
     * count to 50 instead of being cleared.
     */
    private void setOther() {
        getModel().setValue("currency", null);
        getModel().setValue("costaccount", null);
        getModel().setValue("costcenter", null);
        getModel().setValue("baseperiod", null);
        getModel().setValue("cmpperiod", null);
        getModel().setValue("products", null);
        //物料分类级次
        getModel().setValue("level", Integer.valueOf(1));
        //物料分组
        getModel().setValue("mulmaterialgroup", null);
        //展示数量
        getModel().setValue("showcount", Integer.valueOf(50));
    }

    /**
     * Fills the default cost account of the chosen organisation; when the helper's id counts as
     * empty, the field is cleared instead. Does nothing when no organisation is chosen.
     */
    private void setCostAccount() {
        Object org = getModel().getValue("org");
        if (org == null) {
            return;
        }

        long mainBookId = AcaCostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"),
                getView().getFormShowParameter().getAppId());
        if (!CadEmptyUtils.isEmpty(Long.valueOf(mainBookId))) {
            getModel().setValue("costaccount", Long.valueOf(mainBookId));
        } else {
            getModel().setValue("costaccount", null);
        }
        getView().updateView("costaccount");
    }


    /**
     * 设置期间和币别 - 基准期间、比较期间、币别
     */
    private void setPeriodAndCurrency() {
        // Without a cost account the periods and currency are cleared. Otherwise the current
        // period of the organisation and account is read from cal_sysctrlentity and put into both
        // period fields, so the comparison starts as the current period against itself.
        DynamicObject costAccountObj = (DynamicObject) getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            getModel().setValue("baseperiod", null);
            getModel().setValue("cmpperiod", null);
            getModel().setValue("currency", null);
        } else {
            Long costAccountId = costAccountObj.getLong("id");
            QFilter qfOrg = new QFilter("org", "=", getModel().getDataEntity().getLong("org.id"));
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
            DynamicObject res =
                    QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                            new QFilter[]{qfOrg, qfCostAccount});
            // When no control row matches, the period fields are left as they were.
            if (res != null) {
                Long currentPeriod = res.getLong("currentperiod");
                getModel().setValue("baseperiod", new Object[]{currentPeriod});
                getModel().setValue("cmpperiod", new Object[]{currentPeriod});
                getView().updateView("baseperiod");
                getView().updateView("cmpperiod");
            }

            //设置币别
            getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
        }
    }

    /**
     * 初始化界面默认值
     */
    public void beforeBindData(EventObject e) {
        // Defaults are filled before the form binds its data, so the user sees them on first
        // display.
        super.beforeBindData(e);

        //核算组织
        setOrg();

        Object costaccount = getModel().getValue("costaccount");
        // The account, period and currency defaults run only when no cost account is present at
        // this point, including one filled by setOrg.
        if (costaccount == null) {
            setCostAccount();
            setPeriodAndCurrency();
        }
        //子要素选择随“展示子要素”启用
        boolean isShowSubElement = getModel().getDataEntity().getBoolean("isshowsubelement");
        // Aligns the sub-element field's enabled state and the summary mode visibility with the
        // loaded values, as propertyChanged would on a change.
        getView().setEnable(Boolean.valueOf(isShowSubElement), new String[]{"subelements"});
        setOnlyMatTypeRelShow();
    }

    /**
     * Only fills an empty organisation. The request's organisation is used when it passes the
     * organisation function check and is among the accounting organisations for this form; its
     * default cost account is then set unless the helper returns 0.
     */
    private void setOrg() {
        if (getModel().getValue("org") == null) {
            Long orgId = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
            if (orgIds.contains(orgId)) {
                getModel().setValue("org", orgId);
                getView().updateView("org");
                //设置默认成本账簿
                Long mainBookId = OrgHelper.getCostAccountByAccoutOrg(orgId);
                if (mainBookId.longValue() != 0L) {
                    getModel().setValue("costaccount", mainBookId);
                    getView().updateView("costaccount");
                }
            }
        }
    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        //必填参数
        List<String> pros = Lists.newArrayList(new String[]{"org", "costaccount", "baseperiod", "cmpperiod","materialgrpstd"});
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "ProUnitCostComRptPlugin_5", "macc-aca-report", new Object[0]));
            return false;
        }
        Boolean onlymaterialtype = (Boolean) this.getModel().getValue("onlymaterialtype");
        // showcount is unboxed, so the field is expected to hold a value.
        int showCount = (Integer) this.getModel().getValue("showcount");

        if(!onlymaterialtype) {
            //产品参数数量不能超过展示数量
            DynamicObjectCollection products = this.getModel().getDataEntity().getDynamicObjectCollection("products");
            Set<Long> productIds = new HashSet<Long>();
            // Product ids are collected into a set, so a product picked twice counts once.
            for (DynamicObject product : products) {
                productIds.add(product.getDynamicObject("fbasedataid").getLong("id"));
            }
            // A display count of 0 or less disables the limit. For example, with a count of 50, 51
            // distinct products are rejected and 50 pass.
            if (showCount > 0 && productIds.size() > showCount) {
                getView().showTipNotification(ResManager.loadKDString("产品选择数量不能超过展示数量。", "ProUnitCostComRptPlugin_6", "macc-aca-report", new Object[0]));
                return false;
            }
        }else{
            //分类级次校验
            Integer level = (Integer)this.getModel().getValue("level");
            // The level must lie from 1 to 20; 0 and 21 are rejected, 1 and 20 pass.
            if(level.intValue()<=0 || level.intValue()>20){
                getView().showTipNotification(ResManager.loadKDString("分类级次超出数值范围：0<级次≤20。", "ProUnitCostComRptPlugin_9", "macc-aca-report", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 写日志
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Writes a log entry for each query, carrying the localized operation name, the report
        // name and this report's form key along with the current model.
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "ProUnitCostComRptPlugin_7", "macc-aca-report", new Object[0]);

        String checkType = ResManager.loadKDString("产品单位成本对比表（横向）", "ProUnitCostComRptPlugin_10", "macc-aca-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,
                "aca_prounitcostcomquery", getModel());
    }

    /**
     * 设置列可见与否
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        // Hides columns according to the two display switches; when material detail is on, nothing
        // is hidden.
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        boolean isShowSubElement = getModel().getDataEntity().getBoolean("isshowsubelement");
        boolean isShowMaterialDetail = getModel().getDataEntity().getBoolean("isshowmaterialdetail");
        List<String> proHideFields = new ArrayList(10);
        //判断是否展示子项和展示产品明细
        if (!isShowSubElement && !isShowMaterialDetail) {
            proHideFields.addAll(Arrays.asList(ALL_HIDE_FIELDS));
        }
        //如果展示子项，但不展示产品明细
        if (isShowSubElement && !isShowMaterialDetail) {
            proHideFields.addAll(Arrays.asList(SUB_MATERIAL_HIDE_FIELDS));
        }

        if (proHideFields.size() > 0) {
            while (it.hasNext()) {
                Object obj = it.next();
                // Only top-level ReportColumn entries are checked; columns nested inside other
                // column kinds are not visited.
                if (obj instanceof ReportColumn) {
                    ReportColumn reportColumn = (ReportColumn) obj;
                    String key = reportColumn.getFieldKey();
                    if (proHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }
            }

        }
        // Refreshes the report list control so the changed hide flags take effect.
        getView().updateView("reportlistap");
    }
}
