/*
 * Drives the filter form of a product cost behaviour analysis report. It hooks F7 lookups on the
 * filter fields and narrows each lookup list by the cost accounts, material group standard, groups
 * and periods already chosen, so most fields refuse to open until cost accounts are picked. When
 * the cost accounts change, a mix of currencies or period types is rejected by putting the old
 * value back; otherwise dependent fields are cleared and the currency, current period and
 * visibility of the sub-item and profit-centre fields are reset. Before a query it checks required
 * fields, a single account type and period order; after it, it blanks repeated cells, hides
 * cost-type or product columns and writes an operation log. Clicking the trial-calculation record
 * field opens a modal text form whose result is written back into that field.
 */
package kd.macc.aca.report.cost;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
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
 * 产品成本性态分析报表
 */
public class ProCostBehaviorAnalRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Log service handed to WriteLogUtils in afterQuery to record each query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Period and material group keys, cleared in processRowData as their own group, apart from the
     * product keys below.
     */
    private static String[] CLEAR_STR_MAT = {"period","materialgroup"};
    /**
     * Product-related keys whose repeated values processRowData clears as a second group after the
     * period and material group keys.
     */
    private static String[] CLEAR_STR_ARR = {"product", "auxpty", "version","unit","storageqty"};

    /**
     * Column keys hidden by afterCreateColumn when no cost type is chosen on the filter.
     */
    private static String[] COST_TYPE = {"standardcost", "standardprice", "diffcost", "diffprice"};
    /**
     * Column keys hidden by afterCreateColumn when the onlymaterialtype flag is set.
     */
    private static String[] PRODUCT_FIELDS = {"product", "productname", "modelnum", "auxpty", "version", "unit"};


    /**
     * 获取实体
     */
    protected String getBillEntityId() {
        // Entity name of the form, passed to OrgHelper.getCurrAccountOrg when the cost-account
        // lookup is filtered.
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes clicks on the trial-calculation record field reach click(), which opens the record
        // text form.
        this.addClickListeners("calcrecord");

        // Every lookup registered here sends its event to beforeF7Select, which tells the fields
        // apart by property name.
        BasedataEdit costAccount = this.getControl("costaccounts");// 成本账簿
        costAccount.addBeforeF7SelectListener(this);
        BasedataEdit costcenter = this.getControl("costcenter");// 成本中心
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit startPeriod = this.getControl("startperiod");// 开始期间
        startPeriod.addBeforeF7SelectListener(this);
        BasedataEdit endPeriod = this.getControl("endperiod");// 结束期间
        endPeriod.addBeforeF7SelectListener(this);
        BasedataEdit products = this.getControl("products");// 产品
        products.addBeforeF7SelectListener(this);
        BasedataEdit costType = this.getControl("costtype");// 成本类型
        costType.addBeforeF7SelectListener(this);

        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");// 物料分类标准
        materialgrpstd.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");// 物料分类
        mulmaterialgroup.addBeforeF7SelectListener(this);

        // The profit-centre lookup is also filtered by the chosen cost accounts and profit-centre
        // groups.
        MulBasedataEdit mulprofitcenter = this.getControl("mulprofitcenter");
        mulprofitcenter.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Filters added to qFilters join the lookup list's own filter list, so each added
        // condition narrows the list further; the cost-type case instead replaces the list filter
        // outright.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        switch (name) {
            case "costaccounts":
                // Cost accounts are limited to the accounting orgs OrgHelper returns for this
                // entity and app; with none the list is forced empty.
                List<Long> acctOrgs = OrgHelper.getCurrAccountOrg(this.getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId());
                if (CadEmptyUtils.isEmpty(acctOrgs)) {
                    // "1=0" matches no rows, so the lookup opens empty instead of showing every
                    // cost account.
                    qFilters.add(QFilter.of("1=0", new Object[0]));
                    return;
                }
                // A null filter from StartCostHelper also leaves the list empty; otherwise the
                // accounts are further limited to the allowed calculation orgs.
                QFilter costAccountFilter = StartCostHelper.getIsinitCostAccountFilter("aca");
                if (costAccountFilter == null) {
                    qFilters.add(QFilter.of("1=0", new Object[0]));
                    return;
                }
                costAccountFilter.and(new QFilter("calorg", "in", acctOrgs));
                qFilters.add(costAccountFilter);
                break;
            case "costcenter":
                DynamicObjectCollection costAccounts =
                        (DynamicObjectCollection) this.getModel().getValue("costaccounts");
                if (CadEmptyUtils.isEmpty(costAccounts)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择成本账簿。", "ProCostBehaviorAnalRptPlugin_0",
                                    "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Calculation org ids of the picked accounts, deduplicated; this set grows below
                // before it is used as a filter.
                Set<Long> calorg =
                        costAccounts.stream().map(r -> r.getLong("fbasedataid.calorg.id")).collect(Collectors.toSet());
                if (calorg.size() > 0) {

                    // For each key of the returned map and each id in its list, the group corp org
                    // ids are added to the org set, so cost centres of those orgs become pickable
                    // too.
                    Map<Long, List<Long>> grpOrgs = GroupCostHelper.getEliminPriceOrgs(calorg);
                    if (!CadEmptyUtils.isEmpty(grpOrgs)) {
                        for (Map.Entry<Long, List<Long>> grpOrg : grpOrgs.entrySet()) {
                            for (Long costaccount : grpOrg.getValue()) {
                                calorg.addAll(GroupCostHelper.getGroupCropOrgIds(grpOrg.getKey(), costaccount));
                            }
                        }
                    }

                    // Two separate conditions, org duty and accounting org in the expanded set, so
                    // a cost centre must satisfy both.
                    QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
                    QFilter calorgsFilter = new QFilter("accountorg", "in", calorg);
                    qFilters.add(showOrgDutyFilter);
                    qFilters.add(calorgsFilter);
                }
                break;
            case "startperiod":
                DynamicObjectCollection startCostAccounts =
                        (DynamicObjectCollection) this.getModel().getValue("costaccounts");
                if (CadEmptyUtils.isEmpty(startCostAccounts)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择成本账簿。", "ProCostBehaviorAnalRptPlugin_0",
                                    "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // getPeriodFilter never returns null in its shown paths; the check only guards the
                // add.
                QFilter periodFilter = getPeriodFilter(startCostAccounts);
                if (periodFilter != null) {
                    qFilters.add(periodFilter);
                }
                break;
            case "endperiod":
                DynamicObject startPer = (DynamicObject) this.getModel().getValue("startperiod");
                if (CadEmptyUtils.isEmpty(startPer)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择开始期间。", "ProCostBehaviorAnalRptPlugin_1",
                                    "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObjectCollection periodCostAccounts =
                        (DynamicObjectCollection) this.getModel().getValue("costaccounts");
                // The account list is not checked for empty here; getPeriodFilter then falls back
                // to any non-adjusting period with a positive type.
                QFilter periodfilter = getPeriodFilter(periodCostAccounts);
                if (periodfilter != null) {
                    // Period ids are treated as ordered, so only periods whose id is at least the
                    // start period's id are offered; verifyQuery compares ids the same way.
                    periodfilter.and(new QFilter("id", ">=", startPer.get("id")));
                    qFilters.add(periodfilter);
                }
                break;
            case "products":
                DynamicObjectCollection costAccList =
                        (DynamicObjectCollection) this.getModel().getValue("costaccounts");
                if (CadEmptyUtils.isEmpty(costAccList)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择成本账簿。", "ProCostBehaviorAnalRptPlugin_0",
                                    "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Set<Long> calList =
                        costAccList.stream().map(r -> r.getLong("fbasedataid.calorg.id")).collect(Collectors.toSet());
                if (calList.size() > 0) {
                    DynamicObject materialgroupstandard =
                            (DynamicObject) getModel().getValue("materialgrpstd");
                    if (materialgroupstandard == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请先选择物料分类标准。", "ProCostBehaviorAnalRptPlugin_2",
                                        "macc-aca-report", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    DynamicObjectCollection mulmaterialgroup = (DynamicObjectCollection) getModel().getValue("mulmaterialgroup");
                    // The base material filter for the picked calculation orgs is always applied
                    // before any group filter.
                    qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(calList)));
                    // With no groups picked and this particular standard selected, only the base
                    // filter applies; in every other case the classified-material filter for the
                    // chosen groups and standard is added as well.
                    if (CollectionUtils.isEmpty(mulmaterialgroup) && materialgroupstandard.getLong("id") == 730148448254487552L) {
                        break;
                    }
                    qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialgroup, false,
                        materialgroupstandard));
                }
                break;
            case "costtype":
                DynamicObjectCollection costaccounts =
                        (DynamicObjectCollection) this.getModel().getValue("costaccounts");
                if (CadEmptyUtils.isEmpty(costaccounts)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择成本账簿。", "ProCostBehaviorAnalRptPlugin_0",
                                    "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Currency is filled by setCurrency from the first picked account whenever the
                // accounts change.
                DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
                ListShowParameter costtypeFormShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter filterParameter = costtypeFormShowParameter.getListFilterParameter();
                // Unlike the other cases, this replaces the list filter: the ACA cost type is
                // excluded and only type "1" cost types in the form's currency are shown.
                QFilter filter = new QFilter("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
                filter.and(new QFilter("type", "=", "1"));
                filter.and(new QFilter("currency", "=", currencyObj.get("id")));
                filterParameter.setFilter(filter);
                break;
            case "materialgrpstd":
                DynamicObjectCollection costAcc = (DynamicObjectCollection) this.getModel().getValue("costaccounts");
                if (CadEmptyUtils.isEmpty(costAcc)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProCostBehaviorAnalRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                List<Long> createOrgIds = costAcc.stream().map((r) -> r.getLong("fbasedataid.calorg.id")).collect(Collectors.toList());
                if (createOrgIds.size() > 0) {
                    // The bd master-data service returns the bd_material group standards usable by
                    // these orgs; the list is limited to those ids.
                    Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
                    qFilters.add(new QFilter("id", "in", ids));
                }
                break;
            case "mulmaterialgroup":
                DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstdObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "ProCostBehaviorAnalRptPlugin_2", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObjectCollection costaccountsObj = (DynamicObjectCollection) this.getModel().getValue("costaccounts");
                createOrgIds = costaccountsObj.stream().map((r) -> r.getLong("fbasedataid.calorg.id")).collect(Collectors.toList());
                // The group filter comes from the bd service for the picked orgs and standard; the
                // orgs and standard are also passed to the lookup as custom params.
                QFilter groupFilter = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, materialgrpstdObj.getPkValue(), false});
                qFilters.add(groupFilter);
                Map<String, Object> params = new HashMap(2);
                params.put("useOrgs", createOrgIds);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "mulprofitcenter":
                costAccounts =
                        (DynamicObjectCollection) this.getModel().getValue("costaccounts");
                if (CadEmptyUtils.isEmpty(costAccounts)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择成本账簿。", "ProCostBehaviorAnalRptPlugin_0",
                                    "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    // Break rather than return here, which ends the switch all the same.
                    break;
                }
                // Only accounts that ProfitCenterHelper reports as profit-centre accounts
                // contribute orgs; if none qualify no filter is added and the list stays
                // unfiltered.
                createOrgIds = new ArrayList<>(10);
                for (DynamicObject costAccount : costAccounts) {
                    // 成本账簿为利润中心时才过滤组织
                    if (ProfitCenterHelper.isProfitCenterCostAccount(costAccount.getLong("fbasedataid.id"))) {
                        createOrgIds.add(costAccount.getLong("fbasedataid.calorg.id"));
                    }
                }
                if (!CadEmptyUtils.isEmpty(createOrgIds)) {
                    // 已选的利润中心分组
                    DynamicObjectCollection profitCenterGroup = (DynamicObjectCollection) this.getModel().getValue("mulprofitcentergroup");
                    // Group ids are passed as null when no profit-centre group is chosen, so
                    // profit centres of the orgs are fetched without a group limit.
                    List<Long> profitCenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(new HashSet<>(createOrgIds)
                            , profitCenterGroup == null || profitCenterGroup.isEmpty() ? null : profitCenterGroup.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet()));
                    qFilters.add(new QFilter("id", "in", profitCenterIds));
                }
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Visibility of the sub-item and profit-centre fields is set again before binding so an
        // opened form matches its stored accounts.
        super.beforeBindData(e);
        // 设定是否显示分项数据
        this.setViewSubItem();
        this.setViewProfitCenterField();
    }

    /**
     * 设定是否显示分项数据
     */
    private void setViewSubItem() {
        // 默认都包含分项
        boolean viewSubitem = true;
        // Sub-items stay visible only when every picked account passes
        // getCostElementByCostAccount; a null or empty account list hides them. Example: accounts
        // A true and B false give false.
        DynamicObjectCollection costAccountCol = getModel().getDataEntity().getDynamicObjectCollection("costaccounts");
        if (costAccountCol != null) {
            Set<Long> costAccIdSet = costAccountCol.stream()
                    .map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            if (!costAccIdSet.isEmpty()) {
                for (Long id : costAccIdSet) {
                    viewSubitem = viewSubitem && CostaccountHelper.getCostElementByCostAccount(id);
                }
            } else {
                viewSubitem = false;
            }
        } else {
            viewSubitem = false;
        }
        // Resetting the value when hiding keeps a stale true from reaching the query or the filter
        // summary in formatDisplayFilterField.
        if (!viewSubitem) {
            // 不包含分项时显示分项数据设为否
            getModel().getDataEntity().set("viewsubitem", false);
        }
        getView().setVisible(viewSubitem, new String[]{"viewsubitem"});
    }

    /**
     * 设定是否显示利润中心
     */
    private void setViewProfitCenterField() {
        // The profit-centre fields show as soon as one picked account has accountcosttype "C".
        boolean viewProfitCenterField = false;
        DynamicObjectCollection costAccountCol =
                getModel().getDataEntity().getDynamicObjectCollection("costaccounts");
        for (DynamicObject dynamicObject : costAccountCol) {
            DynamicObject costAccount = dynamicObject.getDynamicObject("fbasedataid");
            if (costAccount != null && "C".equals(costAccount.getString("accountcosttype"))) {
                viewProfitCenterField = true;
                break;
            }
        }
        getView().setVisible(viewProfitCenterField,
                new String[]{"mulprofitcentergroup", "mulprofitcenter"});
        // The two fields are refreshed after the visibility change so the client shows their
        // current values.
        getView().updateView("mulprofitcentergroup");
        getView().updateView("mulprofitcenter");
    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
        // The filter summary gains the sub-item text only when the flag is true; otherwise it is
        // left as formatted by the base class.
        String str = evt.getFormatedFilterString();
        // 显示分项数据
        boolean viewsubitem = getModel().getDataEntity().getBoolean("viewsubitem");
        if (viewsubitem) {
            str = str.concat(ResManager.loadKDString("; 显示分项数据：是",
                    "ProCostBehaviorAnalRptPlugin_10", "macc-aca-report", new Object[0]));
        }
        evt.setFormatedFilterString(str);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change-set entry is read; old and new values are compared below to decide
        // what to clear.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (propertyName) {
            case "costaccounts":// 成本账簿
                // Clearing the accounts clears every field that depends on them.
                if (newValue == null) {
                    this.getModel().setValue("startperiod", null);
                    this.getModel().setValue("endperiod", null);
                    this.getModel().setValue("currency", null);
                    this.getModel().setValue("costcenter", null);
                    this.getModel().setValue("products", null);
                    this.getModel().setValue("costtype", null);
                }
                if (newValue instanceof DynamicObjectCollection) {
                    DynamicObjectCollection costAccountCol = (DynamicObjectCollection) newValue;
                    Set<Long> costAccIdSet = costAccountCol.stream()
                            .map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
                            .collect(Collectors.toSet());
                    // 校验币别、核算期间类型
                    boolean currencyCheck = validateCurrencyOfCostAcc(costAccIdSet, oldValue);
                    boolean periodTypeCheck = validatePeriodTypeOfCostAcc(costAccIdSet, oldValue);
                    if (currencyCheck || periodTypeCheck) {
                        this.getModel().setValue("costaccounts", oldValue);
                    } else {
                        // Dependents are cleared only when the new selection shares no account
                        // with the old one. Example: old {1,2}, new {2,3} keeps them; new {3}
                        // clears them and sets periods from an account of the new set. A first
                        // pick from null clears nothing.
                        if (oldValue instanceof DynamicObjectCollection) {
                            Set<Long> oldSet = ((DynamicObjectCollection) oldValue).stream()
                                    .map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
                                    .collect(Collectors.toSet());
                            oldSet.retainAll(costAccIdSet);
                            if (oldSet.size() == 0) {
                                this.getModel().setValue("costcenter", null);
                                this.getModel().setValue("products", null);
                                this.getModel().setValue("costtype", null);
                                if (costAccIdSet.size() > 0) {
                                    // The account comes from a hash set, so with several new
                                    // accounts which one supplies the current period is not fixed.
                                    setPeriodValue((Long) costAccIdSet.toArray()[0]);
                                }
                            }
                        }
                    }
                    // Runs even after a revert, so the currency follows whatever accounts the
                    // model now holds.
                    this.setCurrency();
                    // 设置分项数据
                    this.setViewSubItem();
                    // 设置是否显示利润中心
                    this.setViewProfitCenterField();
                }
                break;
            case "endperiod":// 结束期间
                // An end period before the start only shows a tip; the value stays, and
                // verifyQuery blocks the query later.
                DynamicObject startPeriodDy = getModel().getDataEntity().getDynamicObject("startperiod");
                DynamicObject endPeriodDy = getModel().getDataEntity().getDynamicObject("endperiod");
                if (startPeriodDy == null || CadEmptyUtils.isEmpty(endPeriodDy)) {
                    return;
                }
                Long startPeriod = startPeriodDy.getLong("id");
                Long endPeriod = endPeriodDy.getLong("id");
                if (startPeriod > endPeriod) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("结束期间要大于等于开始期间。", "ProCostBehaviorAnalRptPlugin_3",
                                    "macc-aca-report", new Object[0]));
                    return;
                }
                break;
            case "materialgrpstd":
                // A new group standard invalidates the chosen groups, so they are cleared.
                this.getModel().setValue("mulmaterialgroup", null);
                break;
            case "mulmaterialgroup":
                // Products were filtered by the groups, so changing the groups clears them.
                this.getModel().setValue("products", null);
                break;
            case "mulprofitcentergroup":
                // Profit centres were filtered by the groups, so changing the groups clears them.
                this.getModel().setValue("mulprofitcenter", null);
                break;
            default:
                break;
        }
    }

    /**
     * 带出账簿币别
     */
    private void setCurrency() {
        // Currency is taken from the first account only; validateCurrencyOfCostAcc keeps a
        // mixed-currency selection from staying in the model.
        DynamicObjectCollection costAccounts =
                (DynamicObjectCollection) this.getModel().getValue("costaccounts");
        if (!CadEmptyUtils.isEmpty(costAccounts)) {
            DynamicObject costAccount = costAccounts.get(0).getDynamicObject("fbasedataid");
            getModel().setValue("currency", CurrencyHelper.getCurrency(costAccount));
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        // These four fields must be filled; the period lookups below rely on that check.
        List<String> pros = Lists.newArrayList("costaccounts", "startperiod",
                "endperiod", "materialgrpstd");
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("有必填内容未填写。", "ProCostBehaviorAnalRptPlugin_4",
                            "macc-aca-report", new Object[0]));
            return false;
        }
        // 成本账簿选择的类型不一致，则不允许查询
        DynamicObjectCollection costAccountCol = getModel().getDataEntity().getDynamicObjectCollection("costaccounts");
        if (costAccountCol != null) {
            Set<Long> costAccIdSet = costAccountCol.stream()
                    .map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toSet());
            // Picked accounts are mapped to their account types; more than one distinct type
            // blocks the query.
            Map<Long, String> costAccountTypeMap = CostAccountHelper.getCostAccountTypeMap(costAccIdSet);
            Set<String> types = new HashSet<>(costAccountTypeMap.values());
            if (types.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿的账簿类型不一致，请重新选择。",
                        "ProCostBehaviorAnalRptPlugin_12", "macc-aca-report", new Object[0]));
                return false;
            }
        }
        // Safe to dereference only because the required-field check above has already passed for
        // both periods.
        Long startPeriod = getModel().getDataEntity().getDynamicObject("startperiod").getLong("id");
        Long endPeriod = getModel().getDataEntity().getDynamicObject("endperiod").getLong("id");
        if (startPeriod > endPeriod) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("结束期间要大于等于开始期间。", "ProCostBehaviorAnalRptPlugin_3",
                            "macc-aca-report", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Cost accounts are resolved first so the export permission can be checked against their
        // calculation orgs.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObjectCollection costAccounts = (DynamicObjectCollection) this.getModel().getValue("costaccounts");
        // With the accounts cleared the accounts of the last query (the picked objects themselves)
        // are checked; with neither this returns before the export permission check.
        String calOrgKey = CadEmptyUtils.isEmpty(costAccounts) ? "calorg.id" : "fbasedataid.calorg.id";
        if (CadEmptyUtils.isEmpty(costAccounts)) {
            costAccounts = this.getQueryParam().getFilter().getDynamicObjectCollection("costaccounts");
        }
        if (CadEmptyUtils.isEmpty(costAccounts)) {
            return;
        }

        // Deduplicated calculation org ids of the accounts, used as the org scope of the
        // permission check.
        Set<Long> createOrgIds = costAccounts.stream()
                .map(r -> r.getLong(calOrgKey))
                .collect(Collectors.toSet());

        // 导出权限处理
        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
            // Both export operations are cancelled when the user lacks this permission item on the
            // report for any of these orgs, judged by PermItemCheckHelper.
            if (!PermItemCheckHelper.isPerm("aca_procostbehavioranal", "47150e89000000ac", createOrgIds)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("无引出权限，请联系管理员。", "ProCostBehaviorAnalRptPlugin_5", "macc-aca-report", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only text fields are handled; the key doubles as the callback action id when the form
        // closes.
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String key = textEdit.getKey();
            if ("calcrecord".equals(key)) {
                // 弹出试算记录界面
                showSelectPage(key);
            }
        }

    }

    /**
     * 弹出试算记录文本界面
     */
    private void showSelectPage(String actionId) {
        // A cost type is required because its id is the main parameter of the record form.
        DynamicObject costtype = getModel().getDataEntity().getDynamicObject("costtype");
        if (costtype == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“成本类型”。", "ProCostBehaviorAnalRptPlugin_11", "macc-aca-report", new Object[0]));
            return;
        }
        List<Long> mulmaterial = Lists.newArrayList();
        DynamicObjectCollection products = getModel().getDataEntity().getDynamicObjectCollection("products");
        if (products != null && products.size() > 0) {
            // Ids of picked products are passed so the record form can limit its content to them;
            // an empty list is passed when none are picked.
            List<Long> materialIds = products.stream().map((obj) -> obj.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            if (!CadEmptyUtils.isEmpty(materialIds)) {
                mulmaterial.addAll(materialIds);
            }
        }
        // 弹出试算记录界面
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_stdcalcrecord_text");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("costTypeId", costtype.get("id"));
        fsp.setCustomParam("materialIds", mulmaterial);
        // The action id is the field key, so closedCallBack writes the returned text straight into
        // that field.
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // A map result writes only when operateType is "btnok"; newlines become commas, so "a\nb"
        // is stored as "a,b". A plain string result is stored as is.
        if (returnDataObj instanceof Map) {// 文本编辑界面确认返回时设置值
            Map<String, Object> returnData = (Map) returnDataObj;
            String value = String.valueOf(returnData.get("content"));
            String operateType = String.valueOf(returnData.get("operateType"));
            if ("btnok".equals(operateType)) {
                value = value.replaceAll("\n", ",");
                getModel().setValue(actionId, value);
            }
        } else if (returnDataObj instanceof String) {
            getModel().setValue(actionId, returnDataObj);
        }
    }

    /**
     * 取得期间过滤的条件
     */
    protected QFilter getPeriodFilter(DynamicObjectCollection costAccounts) {
        // With no accounts, any non-adjusting period with a positive period type is offered.
        if (CadEmptyUtils.isEmpty(costAccounts)) {
            return new QFilter("periodtype", ">", 0L)
                    .and(new QFilter("isadjustperiod", "=", false));
        }
        Set<Long> costAccIdSet = costAccounts.stream()
                .map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toSet());
        // Standard-cost start settings are read for this app and the picked accounts to find their
        // period type and earliest start period.
        QFilter qfAppNum =
                new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());
        QFilter qfCostAccount = new QFilter("entryentity.costaccount", "in", costAccIdSet);
        // 查询成本账簿对应的标准成本方案设定
        DynamicObjectCollection stdCost = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.calpolicy.periodtype periodtype, entryentity.startperiod startperiod",
                new QFilter[]{qfAppNum, qfCostAccount});
        if (CadEmptyUtils.isEmpty(stdCost)) {
            return new QFilter("periodtype", ">", 0L)
                    .and(new QFilter("isadjustperiod", "=", false));
        }
        // 取最小的开始期间，用于设置过滤条件
        Long startperiod = 0L;
        for (DynamicObject obj : stdCost) {
            Long periodId = obj.getLong("startperiod");
            if (startperiod == 0L) {
                startperiod = periodId;
            }
            if (periodId < startperiod) {
                startperiod = periodId;
            }
        }
        // The period type comes from the first row only; validatePeriodTypeOfCostAcc keeps picked
        // accounts on one period type.
        return new QFilter("periodtype", "=", stdCost.get(0).getLong("periodtype"))
                .and(new QFilter("id", ">=", startperiod))
                .and(new QFilter("isadjustperiod", "=", false));
    }

    /**
     * 开始、结束期间设为成本账簿的当前期间
     */
    private void setPeriodValue(Long costAccountId) {
        // Start and end are both set to the account's current period, giving a one-period range.
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        this.getModel().setValue("startperiod", curPeriod);
        this.getModel().setValue("endperiod", curPeriod);
    }

    /**
     * Reads the period type of each account's calculation policy; more than one distinct type
     * shows a tip and returns true so the caller reverts. No rows returns false.
     */
    private boolean validatePeriodTypeOfCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        QFilter periodfilter = new QFilter("entry.costaccount", "in", costAccIdSet);
        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount.id acctid,entry.costaccount.name acctname, entry.calpolicy.periodtype periodtype", periodfilter.toArray());
        if (!CadEmptyUtils.isEmpty(cal_sysctrlentity)) {
            Set<Long> periodtypeSet = cal_sysctrlentity.stream()
                    .map(r -> r.getLong("periodtype"))
                    .collect(Collectors.toSet());
            if (periodtypeSet != null && periodtypeSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。", "ProCostBehaviorAnalRptPlugin_6",
                        "macc-aca-report", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * Two lookups: account to calculation policy, then policy to currency. Example: two accounts
     * on different policies with the same currency give one currency and return false; two
     * currencies show a tip and return true.
     */
    private boolean validateCurrencyOfCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        // 成本账簿关联会计政策
        QFilter qFilter = new QFilter("id", "in", costAccIdSet);
        DynamicObjectCollection calpolicyCol = QueryServiceHelper.query("cal_bd_costaccount",
                "calpolicy", new QFilter[]{qFilter});
        Set<Long> calpolicySet = calpolicyCol.stream()
                .map(r -> r.getLong("calpolicy"))
                .collect(Collectors.toSet());
        // Accounts with no policy, or policies with no rows, count as consistent and do not block
        // the change.
        if (CadEmptyUtils.isEmpty(calpolicySet)) {
            return false;
        }
        // 会计政策联查币别
        DynamicObjectCollection currencyCol = QueryServiceHelper.query("cal_bd_calpolicy",
                "currency", new QFilter[]{new QFilter("id", "in", calpolicySet)});
        if (CadEmptyUtils.isEmpty(currencyCol)) {
            return false;
        }
        Set<Long> currencySet = currencyCol.stream()
                .map(r -> r.getLong("currency"))
                .collect(Collectors.toSet());
        if (currencySet != null && currencySet.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。", "ProCostBehaviorAnalRptPlugin_7"
                    , "macc-aca-report", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Each key group is cleared on its own so repeated period, group and product values show
        // once per block of rows.
        super.processRowData(gridPK, rowData, queryParam);
        //期间、物料分类、产品、辅助属性、版本、单位、storageqty 的相同值清空显示
        ReportUtils.clearFileNameValue(CLEAR_STR_MAT, rowData, CLEAR_STR_MAT);
        ReportUtils.clearFileNameValue(CLEAR_STR_ARR, rowData, CLEAR_STR_ARR);
    }

    /**
     * 记录日志
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // The log entry records a query operation on this report together with the current filter
        // model.
        String opType = ResManager.loadKDString("查询", "ProCostBehaviorAnalRptPlugin_8", "macc-aca-report"
                , new Object[0]);
        String checkType = ResManager.loadKDString("产品成本性态分析", "ProCostBehaviorAnalRptPlugin_9"
                , "macc-aca-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "aca_procostbehavioranal"
                , getModel());
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        // Hide lists are built from the filter state each time the columns are created, so the
        // same report can show or hide these columns per query.
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        //成本类型 字段隐藏处理
        DynamicObject costType = this.getModel().getDataEntity().getDynamicObject("costtype");
        Boolean onlyMaterialType = this.getModel().getDataEntity().getBoolean("onlymaterialtype");

        List<String> proHideFields = new ArrayList<>(16);
        // Without a cost type the standard and difference cost and price columns carry no data, so
        // they are hidden.
        if (costType == null) {
            proHideFields.addAll(Arrays.asList(COST_TYPE));
        }
        //只看原材料 字段隐藏处理
        if (onlyMaterialType) {
            proHideFields.addAll(Arrays.asList(PRODUCT_FIELDS));
        }
        while (it.hasNext()) {
            Object obj = it.next();
            // Only ReportColumn entries are checked against the hide list; other column kinds are
            // left as they are.
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                if (proHideFields.contains(key)) {
                    reportColumn.setHide(true);
                }
            }
        }
        // The report list is refreshed so the hidden columns take effect on screen.
        this.getView().updateView("reportlistap");
    }

}
