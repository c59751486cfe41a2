/*
 * Filters and defaults the query panel of a horizontal product cost summary report, then shapes
 * its result columns. Each selector on the panel runs through beforeF7Select, which narrows its
 * list by the organisation, cost account, period or material grouping already chosen, and cancels
 * it with a tip when a needed field is still empty. Value changes cascade downward in
 * propertyChanged, clearing or refilling dependent fields. Before binding, the organisation, cost
 * account, periods and currency get defaults in that order. A query must pass verifyQuery, is
 * logged in afterQuery, and export operations are checked against a permission item in
 * beforeDoOperation.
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
import kd.macc.cad.common.helper.CostAccountHelper;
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
 * @desc: 报表-产品成本汇总表（横向） 定义控件过滤条件插件
 */
public class ProSumCostRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Used only in afterQuery to write the query operation log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Column keys passed to ReportUtils.clearFileNameValue in processRowData, which clears these
     * fields in the result rows.
     */
    private static String[] CLEAR_STR_MAT = new String[] {"period"};
    /**
     * Material-related column keys cleared in processRowData the same way as CLEAR_STR_MAT.
     */
    private static String[] CLEAR_STR_ARR = new String[] {"material", "auxpty", "matversion"};
    /**
     * Column keys hidden in afterCreateColumn when the onlymaterialtype option is checked.
     */
    private static String[] PRODUCT_FIELDS = new String[] {"material", "productname", "unit", "modelnum", "auxpty", "matversion"};

    /**
     * Name of the form's data entity type; passed to OrgHelper and CostCenterHelper so permission
     * scopes are looked up for this report entity.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 增加BeforeF7Select事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Ten selectors register this same plugin as listener, so beforeF7Select tells them apart
        // only by property name; a new selector needs both a registration here and a case there.
        super.registerListener(e);
        BasedataEdit orgInput = this.getControl("org");
        orgInput.addBeforeF7SelectListener(this);
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);// 成本帐簿
        BasedataEdit costcenter = this.getControl("costcenter");
        costcenter.addBeforeF7SelectListener(this);// 成本中心
        MulBasedataEdit mulcostcenter = this.getControl("mulcostcenter");
        mulcostcenter.addBeforeF7SelectListener(this);// 成本中心（多选）
        BasedataEdit startPeriod = this.getControl("startperiod");
        startPeriod.addBeforeF7SelectListener(this);// 开始期间
        BasedataEdit endPeriod = this.getControl("endperiod");
        endPeriod.addBeforeF7SelectListener(this);// 结束期间

        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);// 物料分类标准
        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        mulmaterialgroup.addBeforeF7SelectListener(this);// 物料分类
        BasedataEdit products = this.getControl("products");
        products.addBeforeF7SelectListener(this);// 成品
        MulBasedataEdit mulprofitcenter = this.getControl("mulprofitcenter");
        mulprofitcenter.addBeforeF7SelectListener(this);// 利润中心（多选）
    }

    /**
     * F7 Select事件 进行过滤处理
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取控件Key
        String name = beforeF7SelectEvent.getProperty().getName();
        // Filters appended to this list restrict the rows the selector shows; since the list is
        // shared, every filter added in a case must hold at once.
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();

        // Most cases read fields chosen earlier on the panel; when a required one is empty they
        // show a tip and cancel, so the selector never opens unfiltered.
        switch (name) {
            case "org":
                // 根据当前用户获取当前用户所在核算账簿授权范围内的财务法人主体
                List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                // Only financial entities inside the user's authorised accounting scope for this
                // report can be picked.
                qFilters.add(new QFilter("id", "in", orgIds));
                break;
            case "costaccount":
                DynamicObject orgDy = this.getModel().getDataEntity().getDynamicObject("org");
                if (orgDy == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProSumCostRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // The helper returns a list of cost account ids for the chosen org and app; it
                    // is converted to an array for the "in" filter.
                    List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgStdCostAccount(orgDy.getLong("id"), this.getView().getFormShowParameter().getAppId());
                    qFilters.add(new QFilter("id", "in", orgUseCostAccountIds.toArray()));
                }
                break;
            case "costcenter":
                orgDy = this.getModel().getDataEntity().getDynamicObject("org");
                if (orgDy == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProSumCostRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // The orgduty filter and the helper's cost-centre filter are both added, so a
                    // cost centre must satisfy both to appear.
                    QFilter showOrgDutyFilter = new QFilter("orgduty", "=", Long.valueOf(4L));
                    QFilter calorgsFilter = CostCenterHelper.getCostCenterFilter(orgDy.getLong("id"), null, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    qFilters.add(showOrgDutyFilter);
                    qFilters.add(calorgsFilter);
                }
                break;
            case "mulcostcenter":
                orgDy = this.getModel().getDataEntity().getDynamicObject("org");
                DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (orgDy == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProSumCostRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    QFilter showOrgDutyFilter = new QFilter("orgduty", "=", Long.valueOf(4L));
                    QFilter calorgsFilter;
                    // When a cost account is chosen and GroupCostHelper.isEliminPrice is true for
                    // it, the group-cost helper builds the filter with that account; otherwise the
                    // same single-org filter as the costcenter case is used, with no account
                    // passed.
                    if (costaccount != null && GroupCostHelper.isEliminPrice(costaccount.getLong("id"))) {
                        calorgsFilter = GroupCostHelper.getCostCenterFilter(orgDy.getLong("id"), costaccount.getLong("id"), this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    } else {
                        calorgsFilter = CostCenterHelper.getCostCenterFilter(orgDy.getLong("id"), null, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    }

                    qFilters.add(showOrgDutyFilter);
                    qFilters.add(calorgsFilter);
                }
                break;
            case "startperiod":
                // The period list depends on the cost account, so the start period cannot be
                // picked before one is chosen.
                DynamicObject costAccountDy = (DynamicObject)this.getModel().getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccountDy)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProSumCostRptPlugin_1", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    orgDy = this.getModel().getDataEntity().getDynamicObject("org");
                    DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
                    // Periods are narrowed to the period type that StartCostHelper derives from
                    // app, org and cost account.
                    qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgDy.getLong("id"), costAccountObj.getLong("id")));
                }
                break;
            case "endperiod":
                DynamicObject startPer = (DynamicObject)this.getModel().getValue("startperiod");
                if (CadEmptyUtils.isEmpty(startPer)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择开始期间。", "ProSumCostRptPlugin_2", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
                    orgDy = this.getModel().getDataEntity().getDynamicObject("org");
                    // End periods with an id below the chosen start period's id are excluded, on
                    // top of the same period type filter the start period uses.
                    qFilters.add(new QFilter("id", ">=", startPer.get("id")));
                    qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgDy.getLong("id"), costAccountObj.getLong("id")));
                }
                break;
            case "materialgrpstd":
                orgDy = this.getModel().getDataEntity().getDynamicObject("org");
                if (orgDy == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProSumCostRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // The master data service takes a list of creating orgs; here it holds only
                    // the chosen org.
                    List<Long> createOrgIds = new ArrayList<>(1);
                    createOrgIds.add(orgDy.getLong("id"));
                    // The bd master data service returns the set of grouping standard ids usable
                    // by this org for materials; only those standards can be picked.
                    Set<Long> ids = (Set)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[] {"bd_material", createOrgIds, Boolean.TRUE});
                    qFilters.add(new QFilter("id", "in", ids));
                }
                break;
            case "mulmaterialgroup":
                DynamicObject materialgrpstdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
                if (materialgrpstdObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "ProSumCostRptPlugin_3", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    orgDy = this.getModel().getDataEntity().getDynamicObject("org");
                    if (orgDy == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProSumCostRptPlugin_0", "macc-aca-report", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                    } else {
                        List<Long> createOrgIds = new ArrayList<>(1);
                        createOrgIds.add(orgDy.getLong("id"));
                        // Here the service returns a ready QFilter built from the org and the
                        // chosen standard's primary key, and the org list and standard are also
                        // handed to the list form as custom parameters.
                        qFilters.add((QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[] {"bd_material", createOrgIds, materialgrpstdObj.getPkValue(), false}));
                        Map<String, Object> params = new HashMap(2);
                        params.put("useOrgs", createOrgIds);
                        listShowParameter.setCustomParams(params);
                        listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                        listShowParameter.setF7ClickByFilter(false);
                    }

                }
                break;
            case "products":
                orgDy = this.getModel().getDataEntity().getDynamicObject("org");
                if (orgDy == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProSumCostRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // A one-element set for the chosen org, turned into a list for the base
                    // material filter.
                    Set<Long> orgSet = new HashSet(16);
                    orgSet.add(orgDy.getLong("id"));
                    DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
                    DynamicObject materialGroupStandard = (DynamicObject)this.getModel().getValue("materialgrpstd");
                    // The base material filter for the org is added first, so it applies even when
                    // the method returns early below.
                    qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList(orgSet)));
                    // With no groups chosen and this particular standard, or no standard at all
                    // (clearing it clears the groups), this returns before the group filter. Only
                    // the base material filter from the line above then applies.
                    if (CollectionUtils.isEmpty(mulmaterialGroup) && (materialGroupStandard == null || materialGroupStandard.getLong("id") == 730148448254487552L)) {
                        return;
                    }
                    // Restricts products to materials classified under the chosen groups within
                    // the chosen standard.
                    qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialGroup, false, materialGroupStandard));
                }
                break;
            case "mulprofitcenter":
                // Unlike other cases, only the cost account is required here; a missing org or
                // empty profit centre group list is passed to the helper as null.
                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CalcResultRptFormPlugin_6", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
                    DynamicObjectCollection profitCenterGroup = (DynamicObjectCollection)this.getModel().getValue("mulprofitcentergroup");
                    // Each row of the multi-select group field holds the chosen group in
                    // "fbasedataid"; its id is collected into a set for the helper.
                    List<Long> profitCenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(orgObj == null ? null : Collections.singleton(orgObj.getLong("id")), profitCenterGroup == null || profitCenterGroup.isEmpty() ? null : profitCenterGroup.stream().map((r) -> {
                        return ((DynamicObject)r.get("fbasedataid")).getLong("id");
                    }).collect(Collectors.toSet()));
                    // This list is the same qFilters list used above, reached again through the
                    // list show parameter.
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", profitCenterIds));
                }
        }

    }

    /**
     * 权限控制
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The org is read from the panel first and, if empty, from the filter of the last query,
        // so an export after a query still has an org to check.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            org = this.getQueryParam().getFilter().getDynamicObject("org");
        }
        if (!CadEmptyUtils.isEmpty(org)) {
            // Export rights are checked only for the two export operations, and only when an org
            // is set or was queried. All other operations pass through.
            if (("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) && !PermItemCheckHelper.isPerm("aca_prosumcostquery", "47150e89000000ac", org.getLong("id"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“产品成本汇总表（横向）查询”的“引出”权限，请联系管理员。", "ProSumCostRptPlugin_4", "macc-aca-report", new Object[0]));
                args.setCancel(true);
            }

        }
    }

    /**
     * 字段值改变监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes cascade: each case clears or resets fields whose selector filters depend on the
        // changed one, so stale choices are not kept.
        super.propertyChanged(e);
        // 字段名称
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "org": // 核算组织
                // setOther runs first because it also clears the cost account; calling
                // setCostAccount afterwards lets the new default survive.
                this.setOther();
                // 设置成本账簿
                this.setCostAccount();
                break;
            case "costaccount":
                // A new cost account resets periods and currency to its current period and
                // currency, then decides whether the sub-item option is shown.
                this.setPeriodAndCurrency();
                this.setViewSubItem();
                break;
            case "startperiod":
                DynamicObject startPeriodDy = this.getModel().getDataEntity().getDynamicObject("startperiod");
                DynamicObject endPeriodDy = this.getModel().getDataEntity().getDynamicObject("endperiod");
                if (startPeriodDy != null && endPeriodDy != null) {
                    // A positive compare2period result means the start comes after the end; the
                    // end is then moved up to the start, so choosing a later start never leaves an
                    // inverted range.
                    if (PeriodHelper.compare2period(startPeriodDy, endPeriodDy) > 0) {
                        this.getModel().setValue("endperiod", startPeriodDy);
                    }
                    break;
                }
                return;
            case "endperiod":
                DynamicObject startPeriod = this.getModel().getDataEntity().getDynamicObject("startperiod");
                DynamicObject endPeriod = this.getModel().getDataEntity().getDynamicObject("endperiod");
                if (startPeriod != null && endPeriod != null) {
                    // Unlike the start period case, a too-early end period is only warned about
                    // and left as entered; verifyQuery still refuses the query.
                    if (PeriodHelper.compare2period(startPeriod, endPeriod) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("结束期间要大于等于开始期间。", "ProSumCostRptPlugin_5", "macc-aca-report", new Object[0]));
                        return;
                    }
                    break;
                }
                return;
            case "materialgrpstd":
                // Groups belong to a standard, so changing the standard clears the chosen groups.
                this.getModel().setValue("mulmaterialgroup", null);
                break;
            case "mulmaterialgroup":
                // Products are filtered by the groups, so they are cleared; with more than one
                // group, level is cleared and locked, and with one or none it is enabled again.
                this.getModel().setValue("products", null);
                DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
                if (mulmaterialGroup != null && mulmaterialGroup.size() > 1) {
                    this.getModel().setValue("level", null);
                    this.getView().setEnable(false, new String[] {"level"});
                } else {
                    this.getView().setEnable(true, new String[] {"level"});
                }
                break;
            case "elementlevel":
                // Switching element level clears and swaps the element and sub-element fields.
                this.setDynamicContent();
                break;
            case "level":
                DynamicObjectCollection mulmaterialGroupObj = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
                Integer level = (Integer)this.getModel().getValue("level");
                // Guards the level field against a value set while several groups are chosen; it
                // is reset to empty after the tip.
                if (mulmaterialGroupObj != null && mulmaterialGroupObj.size() > 1 && level != 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("物料分类多选时，不允许录入分类级次。", "ProSumCostRptPlugin_9", "macc-aca-report", new Object[0]));
                    this.getModel().setValue("level", null);
                }
                break;
            case "mulprofitcentergroup":
                // Profit centres are selected through the chosen groups, so changing the groups
                // clears them.
                this.getModel().setValue("mulprofitcenter", null);
        }

    }

    /**
     * 设置其他
     */
    private void setOther() {
        // Clears every field whose options depend on the org; the single-select costcenter,
        // materialgrpstd and mulprofitcenter are not cleared here.
        this.getModel().setValue("mulcostcenter", null);// 成本中心（多选）
        this.getModel().setValue("costaccount", null);// 成本账簿
        this.getModel().setValue("startperiod", null);// 开始期间
        this.getModel().setValue("endperiod", null);// 结束期间
        this.getModel().setValue("products", null);// 成品
        this.getModel().setValue("currency", null);// 本位币
        this.getModel().setValue("mulmaterialgroup", null);// 物料分类
    }

    /**
     * 设置期间和币别
     */
    private void setPeriodAndCurrency() {
        // With no cost account, periods and currency are emptied; otherwise start and end both
        // become the account's current period, so the default range is exactly one period.
        DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            this.getModel().setValue("currency", null);
        } else {
            Long costAccountId = costAccountObj.getLong("id");
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            this.getModel().setValue("startperiod", curPeriod);
            this.getModel().setValue("endperiod", curPeriod);
            this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
        }

    }

    /**
     * 重写报表平台中的方法
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Defaults are applied in dependency order: org first, then cost account from the org,
        // then periods and currency from the account.
        super.beforeBindData(e);
        // 设置默认核算组织
        this.setOrg();
        // 设置默认值
        Object costaccount = this.getModel().getValue("costaccount");
        // Defaults are filled only when no cost account is present, so values already on the panel
        // are not overwritten on rebinding.
        if (costaccount == null) {
            // 设置成本账簿
            this.setCostAccount();
            // 设置开始期间、结束期间和币别
            this.setPeriodAndCurrency();
            this.setDynamicContent();
        }
        // Runs on every bind so the sub-item option's visibility always matches the current cost
        // account.
        this.setViewSubItem();

    }

    /**
     * 设置查询条件 是否显示分项数据
     */
    private void setViewSubItem() {
        // Starts as false, so with no cost account the option is hidden and forced off.
        boolean viewSubitem = false;
        DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
        if (costAccountObj != null) {
            Long costAccountId = costAccountObj.getLong("id");
            // The option is shown only when the helper reports cost elements for this account.
            viewSubitem = CostaccountHelper.getCostElementByCostAccount(costAccountId);
        }
        if (!viewSubitem) {
            // When hidden, the value is forced to false so a stale true cannot reach the query;
            // when shown, the user's value is kept.
            this.getModel().getDataEntity().set("viewsubitem", false);
        }
        this.getView().setVisible(viewSubitem, new String[] {"viewsubitem"});
    }

    /**
     * 显示条件格式化
     *
     * @param evt
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
        // Appends the sub-item flag to the filter summary text only when it is on; when off,
        // nothing is added.
        String str = evt.getFormatedFilterString();
        boolean viewsubitem = this.getModel().getDataEntity().getBoolean("viewsubitem");
        if (viewsubitem) {
            str = str.concat(ResManager.loadKDString("; 显示分项数据：是", "ProSumCostRptPlugin_10", "macc-aca-report", new Object[0]));
        }
        evt.setFormatedFilterString(str);
    }

    /**
     * 设置动态内容
     */
    private void setDynamicContent() {
        // An element level of "A" shows the elements field and hides sub-elements; any other
        // value, including empty, does the reverse.
        String elementLevel = (String)this.getModel().getValue("elementlevel");
        boolean isShowElement = "A".equals(elementLevel);
        // Both fields are cleared on every call, so switching level never leaves a hidden
        // selection in the query.
        this.getModel().setValue("elements", null);// 要素
        this.getModel().setValue("subelements", null);// 子要素
        this.getView().setVisible(isShowElement, new String[] {"elements"});
        this.getView().setVisible(!isShowElement, new String[] {"subelements"});
    }

    /**
     * 设置默认成本账簿
     */
    private void setCostAccount() {
        // Without an org, the cost account is left as it is and the view is not refreshed.
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        // Looks up the org's cost account for the "aca" app; an empty id result clears the field
        // instead.
        long mainBookId = AcaCostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject)org).getLong("id"), "aca");
        if (!CadEmptyUtils.isEmpty(mainBookId)) {
            this.getModel().setValue("costaccount", mainBookId);
        } else {
            this.getModel().setValue("costaccount", null);
        }
        // Refreshes the field on screen after the model value is set.
        this.getView().updateView("costaccount");
    }

    /**
     * 设置默认组织
     */
    private void setOrg() {
        // Only fills an empty org, so an org already on the panel is kept.
        if (this.getModel().getValue("org") == null) {
            RequestContext requestContext = RequestContext.get();
            // 当前用户有权限的组织id
            Long orgId = requestContext.getOrgId();
            // The request's current org is used only if checkOrgFunction accepts it with code "10"
            // and it is also in the user's authorised accounting orgs; otherwise org stays empty.
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            // 根据当前用户获取当前用户所在核算账簿授权范围内的财务法人主体
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            if (orgIds.contains(orgId)) {
                this.getModel().setValue("org", orgId);
                this.getView().updateView("org");
            }
        }
    }

    /**
     * 查询前校验
     *
     * @param queryParam
     *            参数
     * @return false，不允许查询
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The five required fields are org, costaccount, startperiod, endperiod and
        // materialgrpstd; if any is missing, the query is refused with a tip.
        super.verifyQuery(queryParam);
        List<String> pros = Lists.newArrayList("org", "costaccount", "startperiod", "endperiod", "materialgrpstd");// 必录字段
        // 校验必录项
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (isPass == false) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "ProSumCostRptPlugin_6", "macc-aca-report", new Object[0]));
            return false;
        }
        // ============ 校验期间 ============
        // 开始期间大于结束期间 提示
        Long startPeriod = this.getModel().getDataEntity().getDynamicObject("startperiod").getLong("id");
        Long endPeriod = this.getModel().getDataEntity().getDynamicObject("endperiod").getLong("id");
        // The two periods are compared by their ids here, not through PeriodHelper as in
        // propertyChanged.
        if (startPeriod > endPeriod) {
            this.getView().showTipNotification(ResManager.loadKDString("结束期间要大于等于开始期间。", "ProSumCostRptPlugin_5", "macc-aca-report", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 结果集处理
     *
     * @param gridPK
     *            表格标识
     * @param rowData
     *            待处理行数据
     * @param queryParam
     *            报表查询参数
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // After the base handling, the listed fields are cleared in each returned row before
        // display.
        super.processRowData(gridPK, rowData, queryParam);
        ReportUtils.clearFileNameValue(CLEAR_STR_MAT, rowData, CLEAR_STR_MAT);
        ReportUtils.clearFileNameValue(CLEAR_STR_ARR, rowData, CLEAR_STR_ARR);
    }

    /**
     * 查询后记录操作日志
     *
     * @param queryParam
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Each completed query is logged with a localized operation type and description under the
        // aca_prosumcostquery entity, using the current request context and panel model.
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "ProSumCostRptPlugin_7", "macc-aca-report", new Object[0]);
        String checkType = ResManager.loadKDString("产品成本汇总表（横向）查询", "ProSumCostRptPlugin_8", "macc-aca-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, "aca_prosumcostquery", this.getModel());
    }

    /**
     * 重写创建表格列事件
     *
     * @param e
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        // Builds one list of column keys to hide, then hides each top-level ReportColumn whose
        // field key is in it; other column types in the list are left untouched.
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        Boolean onlyMaterialType = getModel().getDataEntity().getBoolean("onlymaterialtype");
        List<String> proHideFields = new ArrayList(16);
        // 只显示物料 隐藏产品信息
        if (onlyMaterialType) {
            proHideFields.addAll(Arrays.asList(PRODUCT_FIELDS));
        }
        DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");
        // Profit centre columns are hidden unless a cost account is chosen and its accountcosttype
        // is "C"; for example, with no account or type "A" both profit centre columns are hidden.
        if (costaccount == null || !"C".equals(costaccount.getString("accountcosttype"))) {
            proHideFields.add("profitcenternum");
            proHideFields.add("profitcentername");
        }

        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn)obj;
                String key = reportColumn.getFieldKey();
                if (proHideFields.contains(key)) {
                    reportColumn.setHide(true);
                }
            }
        }
        // Refreshes the report list so the hidden flags take effect.
        this.getView().updateView("reportlistap");

    }
}
