/*
 * Drives the filter form of a cost summary report. It narrows each F7 lookup (org, cost account,
 * periods, cost centers, cost objects, material standard, groups and materials, profit centers) to
 * rows that fit the values already chosen. It also clears dependent fields when an upstream field
 * changes. On load it fills org, cost account, current period and currency, either from defaults
 * or from a JSON "custparam" passed by the opener; in the second case it also runs the search once
 * binding ends. verifyQuery checks required fields and period order, then packs the whole filter
 * into a CostSumParam stored in the query's custom params. Export operations are gated by a
 * permission check, and each finished query writes an operation log entry.
 */
package kd.macc.aca.report.costsum;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * The plugin is also the one BeforeF7SelectListener registered on the basedata fields in
 * registerListener, so beforeF7Select must dispatch on the property name to know which lookup is
 * opening.
 */
public class CostSumRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Used only by afterQuery to write the query operation log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Returns the name of the model's data entity type. OrgHelper and CostCenterHelper receive it
     * together with the app id so their org and cost center lookups are scoped to this report
     * form.
     */
    protected String getBillEntityId(){
        return getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lookups opened from the "commonfs" filter grid are handled by the lambda below, not by
        // beforeF7Select. Only field names beginning with "costcenter" or "costobject" get extra
        // filters; every other grid column opens unfiltered.
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        filterGrid.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            String fieldName = beforeF7SelectEvent.getFieldName();
            List<QFilter> qFilters = beforeF7SelectEvent.getQfilters();
            // The org is read each time a lookup opens. A null org means the list is limited to
            // the org ids OrgHelper.getCurrAccountOrg returns for this form and app.
            Object org = this.getModel().getValue("org");
            if (fieldName.startsWith("costcenter")) {
                // The orgduty filter is added in both branches, after the org filter, so cost
                // centers are always limited by duty as well as by org.
                QFilter showOrgDutyFilter = new QFilter("orgduty", "=",4L );
                if (org != null) {
                    QFilter calorgsFilter = CostCenterHelper.getCostCenterFilter(((DynamicObject)org).getLong( "id"),null,this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    qFilters.add( calorgsFilter );
                }else {
                    List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), getView().getFormShowParameter().getAppId());
                    QFilter calorgsFilter = new QFilter("accountorg", "in", orgIds);
                    qFilters.add(calorgsFilter);
                }
                qFilters.add( showOrgDutyFilter );
            }  else if (fieldName.startsWith("costobject" )) {
                if(org!=null) {
                    QFilter calorgsFilter = new QFilter("org", "=", ((DynamicObject) org).getLong("id"));
                    qFilters.add(calorgsFilter);
                }else {
                    List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), getView().getFormShowParameter().getAppId());
                    QFilter calorgsFilter = new QFilter("org", "in", orgIds);
                    qFilters.add(calorgsFilter);
                }
            }
        });

        // Each basedata field registered below sends its lookups to beforeF7Select. A field left
        // out of this list would open with no dependency filter at all.
        BasedataEdit orgInput = this.getControl("org");
        orgInput.addBeforeF7SelectListener(this);
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
        BasedataEdit costcenter = this.getControl("mulcostcenter");
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit mulcostobject = this.getControl("mulcostobject");
        mulcostobject.addBeforeF7SelectListener(this);
        BasedataEdit startPeriod = this.getControl("startperiod");
        startPeriod.addBeforeF7SelectListener(this);
        BasedataEdit endPeriod = this.getControl("endperiod");
        endPeriod.addBeforeF7SelectListener(this);

        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        mulmaterialgroup.addBeforeF7SelectListener(this);
        BasedataEdit mulmaterial = this.getControl("mulmaterial");
        mulmaterial.addBeforeF7SelectListener(this);
        BasedataEdit submaterialf = this.getControl("submaterialf");
        submaterialf.addBeforeF7SelectListener(this);
        BasedataEdit profitCenter = this.getControl("mulprofitcenter");
        profitCenter.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Every filter appended to this list narrows the rows the lookup shows. A case returns
        // early after setCancel(true) so that the list never opens while its upstream field is
        // empty.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        switch (name) {
            case "org":
                // The org lookup offers only the org ids OrgHelper.getCurrAccountOrg returns for
                // this form and app.
                List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), getView().getFormShowParameter().getAppId());
                QFilter qfId = new QFilter("id", "in", orgIds);
                qFilters.add(qfId);
                break;
            case "costaccount":
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                // This guard repeats in most later cases: a lookup that depends on the org cancels
                // itself and shows a tip until an org is chosen.
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostSumRptPlugin_0", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                Long acctOrgId = org.getLong("id");
                List<Long> orgIdList = new ArrayList<>();
                orgIdList.add(acctOrgId);
                // The cost account lookup is limited to the accounts StartCostHelper treats as
                // enabled for this single org under app "aca".
                qFilters.add(StartCostHelper.getUseEnabledCostAccountIdsFilter(orgIdList, "aca"));
                break;
            case "mulcostcenter":
                org = this.getModel().getDataEntity().getDynamicObject("org");
                DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostSumRptPlugin_0", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);

                QFilter calorgsFilter;
                // The cost account is optional here. When GroupCostHelper.isEliminPrice is true
                // for it, the cost center filter comes from GroupCostHelper and uses the account
                // id. Otherwise CostCenterHelper builds the filter from the org alone, with a null
                // account.
                if (costaccount != null && GroupCostHelper.isEliminPrice(costaccount.getLong("id"))
                ) {
                    calorgsFilter = GroupCostHelper
                            .getCostCenterFilter(org.getLong("id"), costaccount.getLong("id"),
                                    this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                } else {

                    calorgsFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"),null, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                }
                // The orgduty filter applies whichever helper built the org filter.
                qFilters.add(showOrgDutyFilter);
                qFilters.add(calorgsFilter);
                break;
            case "mulcostobject":
                org = this.getModel().getDataEntity().getDynamicObject("org");
                costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                DynamicObjectCollection costcenterDy = this.getModel().getDataEntity().getDynamicObjectCollection("mulcostcenter");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostSumRptPlugin_0", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // A cost object filter has three forms. With an isEliminPrice account it is a
                // group filter on cad_costobject. With a common account it is same org plus
                // costaccount in (account id, 0); for example, with account 100 the list shows
                // objects tied to 100 and those whose account is 0. With no account, or any other
                // account, it is same org only.
                if (costaccount != null && GroupCostHelper.isEliminPrice(costaccount.getLong("id"))) {
                    calorgsFilter = GroupCostHelper
                            .getGroupOrgCostaccountQFilter(org.getLong("id"), costaccount.getLong("id"), "cad_costobject");
                } else {

                    calorgsFilter = new QFilter("org", "=", org.getLong("id"));
                    if (costaccount != null && GroupCostHelper.isCommonCostAccount(costaccount.getLong("id"))) {
                        calorgsFilter.and(new QFilter("costaccount", "in", new Long[] {costaccount.getLong("id"),
                                0L}));
                    }
                }
                qFilters.add(calorgsFilter);
                // When cost centers are already chosen, cost objects are further limited to those
                // centers. Each id is read from the row's "fbasedataid" object.
                if (!CadEmptyUtils.isEmpty(costcenterDy)) {
                    List<Long> collect = costcenterDy.stream()
                            .map(row -> row.getDynamicObject("fbasedataid").getLong("id"))
                            .collect(Collectors.toList());
                    qFilters.add(new QFilter("costcenter", "in", collect));
                }
                break;
            case "startperiod":
                // A start period needs a cost account because getPeriodFilter reads the account's
                // period type.
                DynamicObject costAccountDy = (DynamicObject) this.getModel().getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccountDy)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostSumRptPlugin_1", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                QFilter periodFilter = getPeriodFilter(costAccountDy);
                // When PeriodHelper gives an enable period for the account, only periods whose id
                // is at least that period's id are offered.
                DynamicObject enablePeriod = PeriodHelper.getStartPeriod(costAccountDy.getLong("id"));
                if(periodFilter != null) {
                    if( enablePeriod != null) {
                        periodFilter.and(new QFilter("id", ">=" , enablePeriod.getLong("id")));
                    }
                    qFilters.add( periodFilter );
                }
                break;
            case "endperiod":
                // The end period lookup opens only after a start period is set. It offers periods
                // of the account's period type whose id is at least the start period's id.
                DynamicObject startPer = (DynamicObject) this.getModel().getValue("startperiod");
                if (CadEmptyUtils.isEmpty(startPer)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择开始期间。", "CostSumRptPlugin_2", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                costAccountDy = (DynamicObject) this.getModel().getValue("costaccount");
                periodFilter = this.getPeriodFilter(costAccountDy);
                if (periodFilter != null) {
                    periodFilter.and(new QFilter("id", ">=", startPer.get("id")));
                    qFilters.add(periodFilter);
                }
                break;
            case "materialgrpstd":
                // The material classification standards come from the bd service
                // IMasterDataStandardService.getGroupStandardByOrgs for bd_material and the chosen
                // org, with TRUE as the third argument. The returned set becomes an id-in filter.
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostSumRptPlugin_0", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                List<Long> createOrgIds = new ArrayList(1);
                createOrgIds.add(org.getLong("id"));
                Set<Long> ids =
                        (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService"
                                ,
                                "getGroupStandardByOrgs",
                                new Object[] {
                                        "bd_material",
                                        createOrgIds, Boolean.TRUE
                                });

                QFilter idFilter = new QFilter("id", "in" , ids);
                qFilters.add( idFilter );
                break;
            case "mulmaterialgroup":
                // A group lookup needs both a standard and an org. The standard is checked first,
                // so with both empty the user is asked for the standard.
                DynamicObject materialgrpstdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
                if (materialgrpstdObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostSumRptPlugin_3", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostSumRptPlugin_0", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                List<Long> useOrgIds = new ArrayList(1);
                useOrgIds.add(org.getLong("id"));
                // getGroupByOrgs returns a ready QFilter for the groups under the chosen standard
                // that the org may use. It is added to the list unchanged.
                QFilter serviceResponse =
                        (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService"
                                ,
                                "getGroupByOrgs",
                                new Object[] {"bd_material", useOrgIds, materialgrpstdObj.getPkValue(), false});
                qFilters.add(serviceResponse);
                // The group list also receives the org list as "useOrgs" and the standard id as
                // "groupStandard" in its custom params. F7 click-by-filter is switched off.
                Map<String, Object> params = new HashMap<>(2);
                params.put("useOrgs", useOrgIds);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "mulmaterial":
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostSumRptPlugin_0", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                Set<Long> orgSet = new HashSet(16);
                orgSet.add(org.getLong("id"));
                DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
                DynamicObject materialGroupStandard = (DynamicObject)this.getModel().getValue("materialgrpstd");
                // The base material filter for the org is always added. The group filter below
                // narrows it further.
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList(orgSet)));
                // Without a standard (clearing it clears the groups) only the base filter applies.
                if (CollectionUtils.isEmpty(mulmaterialGroup) && (materialGroupStandard == null || materialGroupStandard.getLong("id") ==
                        730148448254487552L)) {
                    break;
                }
                // This point is also reached with no groups but a different standard chosen. The
                // classified-material filter is then built from the empty group collection and the
                // standard.
                qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialGroup, false, materialGroupStandard));
                break;
            case "submaterialf":
                DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
                if (orgObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostSumRptPlugin_0", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Sub-materials get only the org's base material filter. No group or standard
                // narrowing applies.
                Long orgId = orgObj.getLong("id");
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(orgId)));
                break;
            case "mulprofitcenter":
                // A profit center lookup needs a cost account, although only the org and profit
                // center groups shape the filter.
                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostSumRptPlugin_1", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                orgObj = this.getModel().getDataEntity().getDynamicObject("org");
                DynamicObjectCollection profitCenterGroup = (DynamicObjectCollection)this.getModel().getValue("mulprofitcentergroup");
                // A null org passes a null org set to the helper, and an empty group selection
                // passes null groups. The resulting id list becomes an id-in filter on the same
                // list as qFilters.
                List<Long> profitCenterIds = ProfitCenterHelper
                        .getProfitCenterIdsByGroup(orgObj == null ? null : Collections.singleton(orgObj.getLong("id")),
                                (profitCenterGroup == null || profitCenterGroup.isEmpty()) ? null : profitCenterGroup.stream().map(r -> ((DynamicObject)r.get("fbasedataid")).getLong("id")).collect(Collectors.toSet()));
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", profitCenterIds));
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs once when the form's data is created, so the filter grid's columns are trimmed
        // before the user sees them.
        super.afterCreateNewData(e);
        //修改过滤列头
        this.resetFilterGrid();
    }

    private void resetFilterGrid() {
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        // Column maps are copied into a new list sized like the original; setFilterColumns then
        // replaces the grid's columns with the kept ones.
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        //只保留允许显示的过滤列
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            if (this.filterGrid(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    private boolean filterGrid(String fieldName) {
        // Only the segment before the first dot decides. For example, "material.number" splits to
        // "material" and is kept, while "org.name" splits to "org" and is dropped.
        String[] split = fieldName.split("\\.");
        //判断过滤的属性是否是成本中心、成本对象、物料、物料版本或辅助属性
        Set<String> showPros = new HashSet(16);
        showPros.add("costcenter");
        showPros.add("costobject");
        showPros.add("material");
        showPros.add("matversion");
        showPros.add("auxpty");
        return showPros.contains(split[0]);
    }


    /**
     * Only the two export operations are checked, and they are checked against the chosen org.
     * With the org field cleared the org of the last query is checked; with neither the method
     * returns before any check.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The model's org is preferred. The last query's filter is the fallback, for example when
        // the org field has been cleared after a search.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            org = this.getQueryParam().getFilter().getDynamicObject("org");
        }
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
            // 引出时校验“引出”权限
            if (!permItemCheck("aca_costsumquerynew", "47150e89000000ac",
                    "aca", org.getLong("id"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“成本计算单（横表）”的“引出”权限，请联系管理员。", "CostSumRptPlugin_4", "macc-aca-report"));
                args.setCancel(true);
            }
        }


    }


    /**
     * 权限项验证
     */
    public boolean permItemCheck(String entityName, String permItemKey, String appId, Long orgId) {
        // The user id comes from the request context. A user with the item on all orgs passes at
        // once; otherwise the org id must be in the returned list of permitted orgs.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityName, permItemKey);
        if (rs.hasAllOrgPerm()) {
            return true;
        } else {
            if (rs.getHasPermOrgs().contains(orgId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each case keeps dependent fields consistent with the field the user just changed.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch(propertyName) {
            case "org":
                // setOther clears the cost account along with the other fields, and setCostAccount
                // then sets the org's default account. Reversing the two calls would wipe the
                // default right after it is set.
                this.setOther();
                this.setCostAccount();
                break;
            case "costaccount":
                this.setPeriodAndCurrency();
                break;
            case "startperiod":
                // If either period is empty there is nothing to compare. When the start moves past
                // the end (compare2period > 0), the end is moved to the start; for example, a
                // start two periods after the end leaves both fields on that start period.
                DynamicObject startPeriodDy = this.getModel().getDataEntity().getDynamicObject("startperiod");
                DynamicObject endPeriodDy = this.getModel().getDataEntity().getDynamicObject("endperiod");
                if (startPeriodDy == null || endPeriodDy == null) {
                    return;
                }
                if (PeriodHelper.compare2period(startPeriodDy, endPeriodDy) > 0) {
                    this.getModel().setValue("endperiod", startPeriodDy);
                }
                break;
            case "endperiod":
                // An end set before the start only triggers a tip. The end value is left as
                // entered, and verifyQuery rejects the range later.
                DynamicObject startPeriod = this.getModel().getDataEntity().getDynamicObject("startperiod");
                DynamicObject endPeriod = this.getModel().getDataEntity().getDynamicObject("endperiod");
                if (startPeriod == null || endPeriod == null) {
                    return;
                }

                if (PeriodHelper.compare2period(startPeriod, endPeriod) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("结束期间要大于等于开始期间。", "CostSumRptPlugin_5", "macc-aca-report"));
                    return;
                }
                break;
            case "materialgrpstd":
                // Clearing cascades down: a new standard clears the groups, and new groups clear
                // the materials.
                this.getModel().setValue("mulmaterialgroup", null);
                break;
            case "mulmaterialgroup":
                this.getModel().setValue("mulmaterial", null);
                break;
            case "mulprofitcentergroup":
                // A change of profit center groups clears the chosen profit centers, since they
                // may fall outside the new groups.
                this.getModel().setValue("mulprofitcenter", null);
        }
    }

    /**
     * Clears every field that depends on the org. The material standard, sub-materials and profit
     * center fields are not touched here.
     */
    private void setOther() {
        this.getModel().setValue("mulcostcenter", null);
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue("startperiod", null);
        this.getModel().setValue("endperiod", null);
        this.getModel().setValue("mulmaterial", null);
        this.getModel().setValue("currency", null);
        this.getModel().setValue("mulmaterialgroup", null);
        this.getModel().setValue("mulcostobject", null);
    }

    /**
     * With an empty cost account, both periods and the currency are cleared. Otherwise both
     * periods get the account's current period, so the default range is a single period, and the
     * currency comes from CurrencyHelper for that account.
     */
    private void setPeriodAndCurrency() {
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");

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
     * Without "custparam" the form fills its own defaults. The account and period defaults run
     * only when the cost account is still empty, so a value already bound is kept.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("custparam");
        if (CadEmptyUtils.isEmpty(openParamStr)) {
            this.setOrg();
            Object costaccount = this.getModel().getValue("costaccount");
            if (costaccount == null) {
                this.setCostAccount();
                this.setPeriodAndCurrency();
            }
        } else {
            // The opener passes a JSON object. Its "orgId" and "costAccountId" values, when
            // present, are set as raw ids; the periods and currency are then derived from whatever
            // cost account results.
            JSONObject calcParamJs = JSON.parseObject(openParamStr);
            Object org = calcParamJs.get("orgId");
            if (org != null) {
                this.getModel().setValue("org", org);
            }
            Object costAccount = calcParamJs.get("costAccountId");
            if (costAccount != null) {
                this.getModel().setValue("costaccount", costAccount);
            }
            this.setPeriodAndCurrency();
        }
    }

    /**
     * When the form was opened with "custparam", the search runs automatically once the data is
     * bound. That way the values set in beforeBindData are in place first.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("custparam");
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            ReportFilter filter = this.getControl("reportfilterap");
            filter.search();
        }
    }

    /**
     * With no org this returns without touching the field. Otherwise the org's account for "aca"
     * comes from AcaCostAccountHelper; if CadEmptyUtils reports it empty, the field is cleared
     * instead. updateView refreshes the control in both cases.
     */
    private void setCostAccount() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        long mainBookId = AcaCostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"),
                "aca");

        if (!CadEmptyUtils.isEmpty(mainBookId)) {
            this.getModel().setValue("costaccount", Long.valueOf(mainBookId));
        } else {
            this.getModel().setValue("costaccount", null);
        }

        this.getView().updateView("costaccount");
    }

    /**
     * 设置默认核算组织：未选核算组织时，
     * 当前用户的组织是核算组织且在可用核算组织中，就设置为核算组织，
     * 否则不设置
     */
    private void setOrg() {
        if (this.getModel().getValue("org") == null) {
            Long orgId = RequestContext.get().getOrgId();
            // The org of the current request must pass the "10" org function check and appear in
            // the usable org list before it becomes the default.
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), getView().getFormShowParameter().getAppId());
            if (orgIds.contains(orgId)) {
                this.getModel().setValue("org", orgId);
                this.getView().updateView("org");
            }
        }
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The material standard is required along with org, cost account and both periods, so
        // buildCostSumParam always reaches its material branch from here.
        List<String> pros = Lists.newArrayList(new String[] {"org", "costaccount", "startperiod", "endperiod","materialgrpstd"});
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "CostSumRptPlugin_6", "macc-aca-report"));
            return false;
        } else {
            // The required check has passed, so both periods are set here. Their ids are compared
            // directly, and a start id above the end id rejects the query.
            Long startPeriod = this.getModel().getDataEntity().getDynamicObject("startperiod").getLong("id");
            Long endPeriod = this.getModel().getDataEntity().getDynamicObject("endperiod").getLong("id");
            if (startPeriod > endPeriod) {
                this.getView().showTipNotification(ResManager.loadKDString("结束期间要大于等于开始期间。", "CostSumRptPlugin_5", "macc-aca-report"));
                return false;
            }
            // The built parameter is stored in the query's custom params under CostSumParam's full
            // class name before super.verifyQuery runs.
            CostSumParam costSumParam = this.buildCostSumParam(this.getModel().getDataEntity());
            this.getQueryParam().getCustomParam().put(CostSumParam.class.getName(), costSumParam);
            return super.verifyQuery(queryParam);
        }
    }

    /**
     * Copies each filter value into a new CostSumParam only when it is non-empty. Fields left
     * unset keep CostSumParam's own defaults.
     */
    private CostSumParam buildCostSumParam(DynamicObject dataEntity) {
        CostSumParam costSumParam = new CostSumParam();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            costSumParam.setOrgId(org.getLong("id"));
        }

        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (!CadEmptyUtils.isEmpty(costAccount)) {
            costSumParam.setCostAccountId(costAccount.getLong("id"));
        }

        DynamicObject currency = dataEntity.getDynamicObject("currency");
        if (!CadEmptyUtils.isEmpty(currency)) {
            costSumParam.setCurrencyId(currency.getLong("id"));
        }
        DynamicObject startperiod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endperiod = (DynamicObject) this.getModel().getValue("endperiod");
        if (!CadEmptyUtils.isEmpty(startperiod) && !CadEmptyUtils.isEmpty(endperiod)) {
            // The period ids for the range come from PeriodHelper.getStart2EndAllPeriodIds and are
            // set only when both ends are present.
            costSumParam.setPeriodIds(PeriodHelper.getStart2EndAllPeriodIds(startperiod, endperiod));
        }
        // The flag is true only for a cost account whose "accountcosttype" is "C"; only then are
        // profit center ids gathered.
        costSumParam.setProfitCenterCostAccount(costAccount != null && "C".equals(costAccount.getString("accountcosttype")));
        if (costSumParam.isProfitCenterCostAccount()) {
            // Chosen profit centers win. Without any, the ids come from the selected groups for
            // the org (0L when no org is set), or with null groups when none are selected.
            DynamicObjectCollection mulprofitcenter = dataEntity.getDynamicObjectCollection("mulprofitcenter");
            List<Long> profitcenterIds = new ArrayList<>(10);
            if (!CadEmptyUtils.isEmpty(mulprofitcenter)) {
                profitcenterIds = mulprofitcenter.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            } else {
                DynamicObjectCollection profitCenterGroup = dataEntity.getDynamicObjectCollection("mulprofitcentergroup");
                profitcenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(Collections.singleton(org == null ? 0L : org.getLong("id")), (profitCenterGroup == null || profitCenterGroup.isEmpty()) ? null : profitCenterGroup.stream().map(r -> ((DynamicObject)r.get("fbasedataid")).getLong("id")).collect(Collectors.toSet()));
            }
            costSumParam.setProfitCenterIds(profitcenterIds);
        }
        DynamicObjectCollection costcenter = (DynamicObjectCollection) this.getModel().getValue("mulcostcenter");
        if (!CadEmptyUtils.isEmpty(costcenter)) {
            costSumParam.setCostCenterId(costcenter.stream()
                    .map(row -> row.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList()));
        }

        DynamicObjectCollection costObjectCollection = (DynamicObjectCollection) this.getModel().getValue("mulcostobject");
        if (!CadEmptyUtils.isEmpty(costObjectCollection)) {
            costSumParam.setCostObjectIds(costObjectCollection.stream()
                    .map(costObject -> costObject.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList()));
        }

        DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
        if (!CadEmptyUtils.isEmpty(materialgrpstd)) {
            costSumParam.setMaterialGrpStdId(materialgrpstd.getLong("id"));
        }

        DynamicObjectCollection mulmaterialgroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
        if (!CadEmptyUtils.isEmpty(mulmaterialgroup)) {
            costSumParam.setMulMaterialGroupId(mulmaterialgroup.stream()
                    .map(row -> row.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList()));
        }

        DynamicObjectCollection mulmaterial = (DynamicObjectCollection) this.getModel().getValue("mulmaterial");
        List<Long> mulmaterialIdList = new ArrayList<>(10);
        if (!CadEmptyUtils.isEmpty(mulmaterial)) {
            mulmaterialIdList = mulmaterial.stream()
                    .map(row -> row.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
        }
        // Material ids are set only when a standard is chosen. With no groups, and either
        // materials chosen or the fixed standard id, the chosen list is used as is, even when it
        // is empty. In every other case the groups decide and any chosen materials are ignored;
        // for example, two groups plus three hand-picked materials yield every material classified
        // under those two groups.
        if (materialgrpstd != null) {
            if (CadEmptyUtils.isEmpty(mulmaterialgroup) && (!CadEmptyUtils.isEmpty(mulmaterialIdList) || materialgrpstd.getLong("id")
                    == 730148448254487552L)) {
                costSumParam.setMaterialIds(mulmaterialIdList);
            } else {
                Set<Long> classifiedMaterialId =
                        MaterialGroupHelper.getClassifiedMaterialId(mulmaterialgroup, false, materialgrpstd);
                costSumParam.setMaterialIds(new ArrayList<>(classifiedMaterialId));
            }


        }


        // The report content value is passed through as text only when it is non-empty.
        String reportcontent = (String) this.getModel().getValue("reportcontent");
        if (!CadEmptyUtils.isEmpty(reportcontent)) {
            costSumParam.setReportContent(reportcontent);
        }



        DynamicObjectCollection submaterial = (DynamicObjectCollection) this.getModel().getValue("submaterialf");
        if (!CadEmptyUtils.isEmpty(submaterial)) {
            costSumParam.setSubMaterialIds(submaterial.stream()
                    .map(row -> row.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList()));
        }

        // The "showcount" value is cast to int. A value that CadEmptyUtils treats as empty falls
        // back to 50.
        int showcount = (int) this.getModel().getValue("showcount");
        if (!CadEmptyUtils.isEmpty(showcount)) {
            costSumParam.setShowCount(showcount);
        } else {
            costSumParam.setShowCount(50);
        }
        return costSumParam;
    }

    /**
     * Looks up the account's period type through the calculation policy on cal_sysctrlentity and
     * keeps periods of that type that are not adjustment periods. With no matching row, it accepts
     * any period type above 0 that is not an adjustment period. The method always returns a filter
     * and reads costAccount's id without a null check.
     */
    protected QFilter getPeriodFilter(DynamicObject costAccount){
        Long costAccId = costAccount.getLong("id");
        QFilter periodfilter = new QFilter("entry.costaccount", "=", costAccId);
        DynamicObject cal_sysctrlentity = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.costaccount.id acctid,entry.costaccount.name acctname, entry.calpolicy.periodtype periodtype",
                periodfilter.toArray());
        if(cal_sysctrlentity == null){
            return new QFilter("periodtype", ">", 0L)
                    .and(new QFilter("isadjustperiod", "=", false));
        }
        return new QFilter("periodtype", "=", cal_sysctrlentity.getLong("periodtype"))
                .and(new QFilter("isadjustperiod", "=", false));
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Rows pass through unchanged; only the base class handles them.
        super.processRowData(gridPK, rowData, queryParam);
    }

    /**
     * After every query, an operation log entry is written through WriteLogUtils. It carries the
     * localized operation type and object text, the entity key "aca_prosumcostquery", the request
     * context and the model.
     */
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // 操作类型
        String opType = ResManager.loadKDString("查询", "CostSumRptPlugin_7", "macc-aca-report");
        // 操作对象
        String checkType = ResManager.loadKDString("成本计算单（横向）查询", "CostSumRptPlugin_10", "macc-aca-report");
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "aca_prosumcostquery", getModel());
    }

    public void afterCreateColumn(CreateColumnEvent e) {
        // Columns are created only by the base class; nothing is added or changed here.
        super.afterCreateColumn(e);
    }
}
