/*
 * Backs the process cost report's filter form: it narrows each lookup field to values that fit the
 * chosen org and cost book, keeps dependent fields in step when one changes, checks the filter
 * before a query runs, and thins out repeated values in result rows. Lookup opening goes through
 * beforeF7Select, which sends each field to its own filter method, and field changes go through
 * propertyChanged. The org drives the cost book, and the cost book drives currency and the default
 * periods, so the setters run in that order. verifyQuery packs the form into a ProcessCostCalParam
 * stored in the query's custom params under that class's name. Opening the form can fill the org
 * and book from the login org and, when called with a "hyper" flag, run a query at once.
 */
package kd.macc.aca.report.cost;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.core.tpl.IFilter;
import kd.macc.aca.report.calc.model.ProcessCostCalParam;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * One instance acts as both the report form plugin and the single before-lookup listener for every
 * filtered field, so its beforeF7Select switch must cover each field that registerListener
 * registers.
 */
public class ProcessCostAcaCalRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Passed to WriteLogUtils after each query to record the operation.
     */
    private final ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Shown, with the lookup cancelled, by every lookup whose filter needs the org first.
     */
    private final String noSelectOrgMsg = ResManager.loadKDString("请先选择核算组织。", "ProcessCostAcaCalRptPlugin_1", "macc-aca-report");
    /**
     * Shown, with the lookup cancelled, by every lookup whose filter needs the cost book first.
     */
    private final String noSelectAccountMsg = ResManager.loadKDString("请先选择成本账簿。", "ProcessCostAcaCalRptPlugin_2", "macc-aca-report");


    /**
     * Registers this plugin on nine filter fields. Each control key must match a case label in
     * beforeF7Select, or its lookup opens without the extra filters.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 核算组织
        BasedataEdit orgEdit = getControl("org");
        orgEdit.addBeforeF7SelectListener(this);

        //成本账簿
        BasedataEdit costAccountEdit = getControl("costaccount");
        costAccountEdit.addBeforeF7SelectListener(this);

        //成本中心
        BasedataEdit costCenterInput = getControl("fcostcenter");
        costCenterInput.addBeforeF7SelectListener(this);

        //成本对象
        BasedataEdit costObjectEdit = getControl("fcostobject");
        costObjectEdit.addBeforeF7SelectListener(this);

        //开始期间
        BasedataEdit beginPeriod = getControl("startperiod");
        beginPeriod.addBeforeF7SelectListener(this);

        //结束期间
        BasedataEdit endPeriod = getControl("endperiod");
        endPeriod.addBeforeF7SelectListener(this);

        //物料组
        MulBasedataEdit mulMaterialGroup = getControl("mulmaterialgroup");
        mulMaterialGroup.addBeforeF7SelectListener(this);

        // 物料分类标准
        BasedataEdit materialGrpStd = getControl("materialgrpstd");
        materialGrpStd.addBeforeF7SelectListener(this);

        // 物料
        BasedataEdit materials = getControl("materials");
        materials.addBeforeF7SelectListener(this);
    }



    /**
     * Runs before a lookup opens and sends it to the filter method for its field by property name.
     * Fields with no case get no extra filter. Each filter method either adds QFilters to the
     * lookup's list filter or cancels the event.
     */
    @Override
    public void  beforeF7Select(BeforeF7SelectEvent evt){
        String fieldName = evt.getProperty().getName();
        switch (fieldName){
            case "org":
                this.filterOrg(evt);
                break;
            case "costaccount":
                this.filterCostAccount(evt);
                break;
            case "fcostcenter":
                this.filterCostCenter(evt);
                break;
            case "fcostobject":
                this.filterCostObject(evt);
                break;
            case "startperiod":
                this.filterStartPeriod(evt);
                break;
            case "endperiod":
                this.filterEndPeriod(evt);
                break;
            case "mulmaterialgroup":
                this.filterMulMaterialGroup(evt);
                break;
            case "materialgrpstd":
                this.filterMaterialGrpStd(evt);
                break;
            case "materials":
                this.filterMaterials(evt);
                break;
            default :
                break;
        }
    }

    /**
     * filterOrg 核算组织过滤规则：
     *   1.需要查询标准成本已执行组织
     *   2.查询权限已分配核算组织
     *   3.组织集合不超过50时，包含下级组织
     * @param evt
     */
    private void filterOrg(BeforeF7SelectEvent evt){
        // Gets the org ids for which the user holds the given permission item on this report
        // entity and app.
        final List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(this.getBillEntityId(),
                this.getView().getFormShowParameter().getAppId(), "47150e89000000ac");
        // Keeps only permitted orgs that also have an "aca" start-cost record. If none do, the set
        // holds just -1.
        Set<Long> orgs = getStandCostOrgs(hasPermAccountOrgIds);
        // The id filter is appended to the lookup's existing list filters, not swapped in for
        // them.
        QFilter idFilter = new QFilter("id","in",orgs);
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        qFilters.add(idFilter);
        // The include-subordinates flag goes on the lookup's show parameter, and only when the
        // permitted org set has 50 or fewer ids.
        if (orgs.size() <= 50){
            evt.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
        }
    }

    /**
     * filterCostAccount
     * 成本账簿 (当前成本账簿必填，选启用状态的，期初录入完成的)
     * @param evt
     */
    private void filterCostAccount(BeforeF7SelectEvent evt){
        // The org is read from the model at the moment the lookup opens, so it reflects the
        // current filter form.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 核算组织必选
        if (org == null){
            this.getView().showTipNotification(noSelectOrgMsg);
            evt.setCancel(true);
            return;
        }
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        // Only books that have an enabled, initialized "aca" start-cost entry for this org are
        // offered. If the org has none, the id set is empty.
        qFilters.add(new QFilter("id","in",this.getCostAccountIds(org.getLong("id"))));
    }

    /**
     * filterCostCenter
     * 成本中心
     * 1.集团核算体系按集团成本中心过滤
     * 2.否则按权限范围内的成本中心过滤
     * @param evt
     */
    private void filterCostCenter(BeforeF7SelectEvent evt) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 核算组织必选
        if (org == null) {
            this.getView().showTipNotification(noSelectOrgMsg);
            evt.setCancel(true);
            return;
        }

        // 成本账簿必选
        DynamicObject account = (DynamicObject) this.getModel().getValue("costaccount");
        if (account == null) {
            this.getView().showTipNotification(noSelectAccountMsg);
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        //是否消除已变价
        boolean isElim = GroupCostHelper.isEliminPrice(account.getLong("id"));
        if (isElim) {
            //获取集团核算体系成本中心过滤条件
            QFilter grpFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"),
                    account.getLong("id"), this.getView().getFormShowParameter().getAppId(),
                    this.getBillEntityId());
            listShowParameter.getListFilterParameter().getQFilters().add(grpFilter);
        } else {
            String appId = this.getView().getFormShowParameter().getAppId();
            String entityId = this.getBillEntityId();
            // Passes null as the second argument, so the helper builds the filter from the org,
            // app and entity alone.
            QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, appId, entityId);
            // Also limits cost centers to those whose org duty number is "4". This applies only in
            // the non-elimination branch.
            QFilter qfOrgDuty = new QFilter("orgduty.number", "=","4");
            listShowParameter.getListFilterParameter().getQFilters().add(costCenterFilter);
            listShowParameter.getListFilterParameter().getQFilters().add(qfOrgDuty);
        }
    }

    /**
     * filterCostObject
     * 成本对象
     * 1.成本账簿 + 规则对象
     * 2.成本中心(选填)
     * @param evt
     */
    private void filterCostObject(BeforeF7SelectEvent evt){
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 核算组织必选
        if (org == null){
            this.getView().showTipNotification(noSelectOrgMsg);
            evt.setCancel(true);
            return;
        }
        // 成本账簿必选
        DynamicObject account = (DynamicObject) this.getModel().getValue("costaccount");
        if (account == null){
            this.getView().showTipNotification(noSelectAccountMsg);
            evt.setCancel(true);
            return;
        }
        // The cost-center field is a multi-select. Each row holds the picked cost center under
        // fbasedataid.
        DynamicObjectCollection costCenter = getModel().getDataEntity().getDynamicObjectCollection("fcostcenter");
        // 成本账簿 + 规则对象
        QFilter filter = GroupCostHelper.getGroupOrgCostaccountQFilter(Collections.singletonList(account.getLong("id")), "cad_costobject");
        // 成本中心
        if (!CollectionUtils.isEmpty(costCenter)){
            Set<Long> centerId = new HashSet<>();
            for (DynamicObject o : costCenter) {
                centerId.add(o.getDynamicObject("fbasedataid").getLong("id"));
            }
            // Added with and, so a cost object must match the book and belong to one of the picked
            // cost centers. With no cost centers picked, only the book filter applies.
            filter.and(new QFilter("costcenter", "in", centerId));
        }

        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        qFilters.add(filter);
    }

    /**
     * filterStartPeriod
     * 开始期间
     * 核算组织 + 成本账簿 + 非调整期间 + 期间类型保持一致
     * @param evt
     */
    private void filterStartPeriod(BeforeF7SelectEvent evt){
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 核算组织必选
        if (org == null){
            this.getView().showTipNotification(noSelectOrgMsg);
            evt.setCancel(true);
            return;
        }
        // 成本账簿必选
        DynamicObject account = (DynamicObject) this.getModel().getValue("costaccount");
        if (account == null){
            this.getView().showTipNotification(noSelectAccountMsg);
            evt.setCancel(true);
            return;
        }

        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();

        // 期间类型
        QFilter filter = getPeriodTypeFilter(getView().getFormShowParameter().getAppId(), org.getLong("id"), account.getLong("id"));
        // A null filter means the book's start-cost records carry more than one period type. The
        // lookup is refused rather than shown with a mixed period list.
        if (filter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "ProcessCostAcaCalRptPlugin_3", "macc-aca-report"));
            evt.setCancel(true);
            return;
        }
        qFilters.add(filter);

        // 期间filter
        getStartPeriodFilter(qFilters, account.getLong("id"));

        // 非调整期间
        qFilters.add(new QFilter("isadjustperiod", "=", false));
    }

    /**
     * filterEndPeriod
     * 结束期间
     * 核算组织 + 成本账簿 + 非调整期间 + 期间类型保持一致
     * @param evt
     */
    private void filterEndPeriod(BeforeF7SelectEvent evt){
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 核算组织必选
        if (org == null){
            this.getView().showTipNotification(noSelectOrgMsg);
            evt.setCancel(true);
            return;
        }
        // 成本账簿必选
        DynamicObject account = (DynamicObject) this.getModel().getValue("costaccount");
        if (account == null){
            this.getView().showTipNotification(noSelectAccountMsg);
            evt.setCancel(true);
            return;
        }

        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();

        // 期间类型
        QFilter filter = getPeriodTypeFilter(getView().getFormShowParameter().getAppId(), org.getLong("id"), account.getLong("id"));
        if (filter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "ProcessCostAcaCalRptPlugin_3", "macc-aca-report"));
            evt.setCancel(true);
            return;
        }
        qFilters.add(filter);

        // 期间filter
        getStartPeriodFilter(qFilters, account.getLong("id"));

        // 非调整期间
        qFilters.add(new QFilter("isadjustperiod", "=", false));
    }

    /**
     * filterMulMaterialGroup 物料组
     * 1.物料组根据物料分类标准过滤
     * @param evt
     */
    private void filterMulMaterialGroup(BeforeF7SelectEvent evt) {
        // 物料组根据物料分类标准过滤
        DynamicObject materialGrpStdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
        // Both the classification standard and the org are required, and the standard is checked
        // first, so its message wins when both are missing.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (materialGrpStdObj == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "ProcessCostAcaCalRptPlugin_4", "macc-aca-report"));
            evt.setCancel(true);
            return;
        }
        if (org == null) {
            this.getView().showTipNotification(noSelectOrgMsg);
            evt.setCancel(true);
            return;
        }
        List<Long> orgIds = new ArrayList(10);
        orgIds.add(org.getLong("id"));
        // Asks the bd master-data standard service for a QFilter on material groups usable by
        // these orgs under the chosen standard. The final false is passed as given to that
        // service.
        QFilter serviceResponse = (QFilter) DispatchServiceHelper
                .invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs",
                        new Object[]{"bd_material", orgIds, materialGrpStdObj.getPkValue(), false});

        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        qFilters.add(serviceResponse);
        // The lookup gets the org ids as "useOrgs" and the standard's key as "groupStandard" in
        // its custom params, and filter-driven F7 click is switched off.
        Map<String, Object> params = new HashMap(2);
        params.put("useOrgs", orgIds);
        listShowParameter.setCustomParams(params);
        listShowParameter.setCustomParam("groupStandard", materialGrpStdObj.getPkValue());
        listShowParameter.setF7ClickByFilter(false);
    }

    /**
     * filterMaterialGrpStd 物料分类标准,过滤核算组织拥有的标准
     * @param evt
     */
    private void filterMaterialGrpStd(BeforeF7SelectEvent evt) {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().showTipNotification(noSelectOrgMsg);
            evt.setCancel(true);
            return;
        }
        List<Long> orgIds = new ArrayList();
        orgIds.add(org.getLong("id"));
        // The standard service returns the ids of the classification standards for bd_material
        // that the org can use. The result is turned straight into an id-in filter.
        Set<Long> ids = (Set)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", orgIds, true});
        QFilter idFilter = new QFilter("id", "in", ids);
        ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(idFilter);
    }

    /**
     * filterMaterials	物料
     * 1.物料根据物料分类标准过滤，如果同时录入过物料组信息，则一起过滤
     * @param evt
     */
    private void filterMaterials(BeforeF7SelectEvent evt) {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().showTipNotification(noSelectOrgMsg);
            evt.setCancel(true);
            return;
        }
        // 物料按照物料分类标准过滤
        DynamicObject materialGrpStdObj = (DynamicObject) getModel().getValue("materialgrpstd");
        if (materialGrpStdObj == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "ProcessCostAcaCalRptPlugin_4", "macc-aca-report"));
            evt.setCancel(true);
            return;
        }
        ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // The base material filter is always applied for the org, whatever group or standard is
        // picked.
        qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(Long.valueOf(org.getLong("id")))));
        DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
        DynamicObjectCollection dynamicObjectsGroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
        // 已选物料组或非该默认分类标准时，按分类过滤
        if (!CollectionUtils.isEmpty(dynamicObjectsGroup)
                || materialGroupStandard.getLong("id") != 730148448254487552L) {
            // The picked groups and the standard go to the helper together, with false as its
            // second argument.
            qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(dynamicObjectsGroup,false,materialGroupStandard));
        }
    }

    /**
     * 在值更新后处理
     *
     * @param e
     *         事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so the new value reflects the first
        // changed row.
        String propertyname = e.getProperty().getName();
        // 更新后的新值
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "org":  // 核算组织更新后
                // Changing the org clears every field that depends on it before setCostAccount
                // picks a default book for the new org. That call then refills currency and
                // periods through setCurrencyAndPeriod.
                getModel().setValue("costaccount", null); //清空成本账簿、币别
                getModel().setValue("currency", null);
                getModel().setValue("startperiod", null);
                getModel().setValue("endperiod", null);
                getModel().setValue("fcostcenter", null);
                getModel().setValue("fcostobject", null);
                this.setCostAccount();
                break;
            case "costaccount":
                // A book change refreshes the currency and the default start and end periods.
                this.setCurrencyAndPeriod();
                break;
            case "showkeycols":
                showColSet(newValue);
                break;
            case "startperiod":
                // The flag names which side was just edited, so setPeriodRange moves the other
                // side when the range is reversed.
                this.setPeriodRange("begin");
                break;
            case "endperiod":
                this.setPeriodRange("end");
                break;
            case "materialgrpstd":
                // 物料分类标准变化，相关物料字段置空
                getModel().setValue("mulmaterialgroup", null);
                getModel().setValue("materials", null);
                break;
            case "mulmaterialgroup":
                getModel().setValue("materials", null);
                break;
        }
    }
    /**
     * Enables the material filter fields only when the comma-separated summary keys include
     * "material" or "materialgroup". Otherwise it disables them and clears the groups and
     * materials so hidden values can't narrow the query. The classification standard is disabled
     * but keeps its value.
     */
    private void showColSet(Object newValue) {
        String selectKey = (String) newValue;
        Set<String> selectSet = getSelectKeyHashSet(selectKey);
        boolean isDetail = selectSet.contains("material") || selectSet.contains("materialgroup");
        this.getView().setEnable(isDetail,"materialgrpstd");
        this.getView().setEnable(isDetail,"mulmaterialgroup");
        this.getView().setEnable(isDetail,"materials");
        if (!isDetail){
            getModel().setValue("mulmaterialgroup", null); //清空物料信息
            getModel().setValue("materials", null);
        }
    }

    /**
     * 报表查询前校验
     *
     * @param queryParam
     *         查询参数
     * @return boolean
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam){
        // The base check's result is not used. This method's return value decides alone whether
        // the query runs.
        super.verifyQuery(queryParam);
        // 校验必录信息
        List<String> pros = Lists.newArrayList("org", "costaccount", "currency","startperiod","endperiod","materialgrpstd");
        // All six fields must be filled. Cost center, cost object and the material lists stay
        // optional.
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "ProcessCostAcaCalRptPlugin_5", "macc-aca-report"));
            return false;
        }

        DynamicObject account = (DynamicObject) this.getModel().getValue("costaccount");
        long accountId = account.getLong("id");
        // Books whose process-cost mode is none cannot be queried. The mode is checked before the
        // summary keys, so its message comes first.
        ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(accountId);
        if (ProcessCostModeEnum.none == processCostType) {
            this.getView().showTipNotification(ResManager.loadKDString("\"成本中心参与在产分摊\" 或 \"核算工序成本\"未启用，不能查询此报表。",
                    "ProcessCostAcaCalRptPlugin_6", "macc-aca-report"));
            return false;
        }

        // The summary keys come from the showkeycols string. An empty or comma-only value gives an
        // empty set and blocks the query.
        Set<String> selectSet = getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
        if (selectSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择汇总依据。",
                    "ProcessCostAcaCalRptPlugin_7", "macc-aca-report"));
            return false;
        }

        ProcessCostCalParam param = buildProcessCostCalParam(this.getModel().getDataEntity());
        // The process flag is true only for the process mode. Any other mode that passed the none
        // check sets it false.
        param.setAccountingProcess(ProcessCostModeEnum.process == processCostType);
        // The parameter is stored in the query's custom params under the class's full name, which
        // is the key the query side must use to read it back.
        this.getQueryParam().getCustomParam().put(ProcessCostCalParam.class.getName(), param);
        return true;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Drops the "clearFileNameValue" page-cache entry so each new query starts without what a
        // previous one left there.
        this.getView().getPageCache().remove("clearFileNameValue");
    }

    /**
     * 解析字段值并返回
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // 核算要素的number填充
        List<String> ADD_NUM_FIELDS = Arrays.asList("costcenter", "costobject", "product", "element", "subelement","material","materialgroup");
        // The base processing runs before the empty check, so it also sees empty row sets.
        super.processRowData(gridPK, rowData, queryParam);
        if (CadEmptyUtils.isEmpty(rowData)) {
            return;
        }
        // 相同合并
        if (this.getModel().getDataEntity().getBoolean("mergesame")) {
            // Merging repeated values looks at the picked summary keys plus costobject, which is
            // always added. The set is a fresh HashSet, so adding to it leaves the form value
            // unchanged.
            String selectKey = this.getModel().getDataEntity().getString("showkeycols");
            Set<String> selectSet = getSelectKeyHashSet(selectKey);
            selectSet.add("costobject");
            ReportConf reportConf = ReportDataHandle.loadReportConf(getBillEntityId());
            // With a null filter the report config yields every big-table column, in configured
            // order. That order decides which columns count as before the element columns.
            List<String> confs = filterBigtableCols(reportConf, null);
            List<String> needClearCols = new ArrayList(10);
            boolean isDown = false;
            // Walks the columns in order and marks for clearing each selected column met before
            // the first whose name contains "element". After that column isDown stays true and
            // nothing more is marked. For example, with columns [costcenter, costobject, material,
            // element] and keys {costcenter, costobject}, the result is costcenter and costobject
            // plus the process columns.
            for (String conf : confs) {
                if (conf.contains("element")) {
                    isDown = true;
                }

                if ((!isDown) && selectSet.contains(conf)) {
                    needClearCols.add(conf);
                }
            }
            // 后面精确到工序维度，下面字段都需要清空
            if (isDown) {
                // These process and work-center columns are cleared only when an element column
                // exists. If none does, they keep their values.
                needClearCols.add("processseq");
                needClearCols.add("oprno");
                needClearCols.add("processsnum");
                needClearCols.add("workcenter");
                needClearCols.add("workcenternum");
                needClearCols.add("procostcenter");
                needClearCols.add("procostcenternum");
            }
            if (!needClearCols.isEmpty()) {
                // Each cleared key field also gets its companion "num" column cleared. For
                // example, costobject adds costobjectnum. The loop goes over ADD_NUM_FIELDS, so
                // adding to needClearCols while looping is allowed.
                for (String field : ADD_NUM_FIELDS) {
                    if (needClearCols.contains(field)) {
                        needClearCols.add(field + "num");
                    }
                }
                // The same column list is passed as both array arguments, along with the rows and
                // the view.
                ReportUtils.clearFileNameValue(needClearCols.toArray(new String[]{}), rowData, needClearCols.toArray(new String[]{}), this.getView());
            }
        }
    }

    /**
     * 创建新数据后，可做打开界面时的相关字段默认处理
     *
     * @param e
     *         事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initQueryInfo();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key tells export apart from other operations. Only the two export keys are
        // checked below.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            // With no org on the form, the org from the last query filter is used, so an export
            // after the form changed is checked against the org that was queried.
            org = this.getQueryParam().getFilter().getDynamicObject("org");
        }
        // The export permission check below is made per org, so it runs only once an org is
        // chosen or queried.
        if (org == null) {
            return;
        }
        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)){
            // Export is cancelled with an error when the user lacks the same permission item used
            // for the org lookup on that org.
            if (!PermItemCheckHelper.isPerm(this.getBillEntityId(), "47150e89000000ac", this.getView().getFormShowParameter().getAppId(), org.getLong("id"))){
                this.getView().showErrorNotification(ResManager.loadKDString("无“查询”权限，请联系管理员。", "ProcessCostAcaCalRptPlugin_8", "macc-aca-report"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // 写入日志
        String opType = ResManager.loadKDString("查询", "ProcessCostAcaCalRptPlugin_9", "macc-aca-report");
        String checkType = ResManager.loadKDString("查询成功", "ProcessCostAcaCalRptPlugin_10", "macc-aca-report");
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, this.getBillEntityId(), this.getModel());
    }

    /**
     * 初始化查询信息
     */
    private void initQueryInfo() {
        // The login org becomes the default only if it passes the org-function check for "10" and
        // the user holds the report's permission item on it. Otherwise org, book, currency and
        // periods stay empty.
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isAccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isAccount && PermItemCheckHelper.isPerm(this.getBillEntityId(),"47150e89000000ac",AppIdHelper.getCurAppNumAndDefaultSca(this.getView()),currentOrgId)) {
            this.getModel().setValue("org", currentOrgId);
            // Sets the default book, which in turn fills currency and periods, before any
            // drill-through values replace them.
            this.setCostAccount();
            // 穿透查询的参数
            ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
            Map<String, Object> customParams = showParameter.getCustomParams();
            // A "hyper" custom param of true marks a drill-through opening. The passed values
            // overwrite the defaults and the filter control's search runs at once.
            if (!CadEmptyUtils.isEmpty(customParams) && (Boolean) customParams.getOrDefault("hyper",false)) {
                resetQueryParam(customParams);
                ReportFilter filter = this.getView().getControl("reportfilterap");
                filter.search();
            }
            this.getView().updateView();
        }

        // Runs in every case, so the material fields open enabled or disabled to match the stored
        // summary keys.
        String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
        this.showColSet(selectKeyVal);
    }

    /**
     * 重置默认过滤条件
     *
     * @param customParams
     */
    private void resetQueryParam(Map<String, Object> customParams) {
        // 必录信息
        // org
        Long org = (Long) customParams.get("org");
        // Each value is written only when present, so missing params keep the defaults set from
        // the login org. The org goes in first, so its change handler can clear fields before the
        // book and others are set.
        if (!CadEmptyUtils.isEmpty(org)) {
            this.getModel().setValue("org", org);
        }
        // 成本账簿
        Long costAccount = (Long) customParams.get("costAccount");
        if (!CadEmptyUtils.isEmpty(costAccount)) {
            this.getModel().setValue("costaccount", costAccount);
        }
        // 成本对象
        Long costObject = (Long) customParams.get("costObject");
        if (!CadEmptyUtils.isEmpty(costObject)) {
            // Cost object is a multi-select, so the single id is wrapped in an array.
            this.getModel().setValue("fcostobject", new Object[]{costObject});
        }
        // 期间
        @SuppressWarnings("unchecked")
        List<Object> periods = (List<Object>) customParams.get("periods");
        if (!CadEmptyUtils.isEmpty(periods)) {
            // Only the first period is used, for both start and end. For example, periods [P3, P4]
            // gives start = end = P3. The element is parsed from its text form, so a Long or a
            // numeric String both work.
            Long period = Long.parseLong(periods.get(0).toString());
            this.getModel().setValue("startperiod", period);
            this.getModel().setValue("endperiod", period);
        }
    }

    /**
     * Returns the configured big-table column names in config order, keeping those the filter
     * accepts. A null filter keeps all of them.
     */
    public static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter) {
        List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
        List<String> fsCol = new ArrayList(10);
        for (BigTableColConf colConf : bigTableColConf) {
            if (filter == null) {
                fsCol.add(colConf.getCol());
            } else if (filter.filter(colConf)) {
                fsCol.add(colConf.getCol());
            }
        }
        return fsCol;
    }

    /**
     * 构造分配参数信息
     * @param dataEntity
     * @return
     */
    private ProcessCostCalParam buildProcessCostCalParam(DynamicObject dataEntity) {
        // Copies the filter form into the calculation parameter. Single-value fields become ids,
        // or null when empty, and multi-select fields become id lists.
        ProcessCostCalParam param = new ProcessCostCalParam();
        param.setOrgId(getDynId(dataEntity, "org"));
        param.setAccountId(getDynId(dataEntity, "costaccount"));
        DynamicObject objDyn = dataEntity.getDynamicObject("currency");
        // Without a currency, the currency id and both precisions stay unset on the param.
        if (objDyn != null) {
            param.setCurrency(objDyn.getLong("id"));
            param.setAmtPrecision(objDyn.getInt("amtprecision"));
            param.setPricePrecision(objDyn.getInt("priceprecision"));
        }
        param.setStartPeriod(getDynId(dataEntity, "startperiod"));
        param.setEndPeriod(getDynId(dataEntity, "endperiod"));
        param.setCostCenterIds(getDynValues(dataEntity, "fcostcenter"));
        param.setCostObjectIds(getDynValues(dataEntity, "fcostobject"));
        param.setProductIds(getDynValues(dataEntity, "fproduct"));
        param.setMaterialGrpStd(getDynId(dataEntity, "materialgrpstd"));
        param.setMatGroupIds(getDynValues(dataEntity, "mulmaterialgroup"));
        param.setMaterials(getDynValues(dataEntity, "materials"));
        return param;
    }

    /**
     * Returns the id of the referenced object, or null when the field is empty.
     */
    private Long getDynId(DynamicObject dataEntity, String key) {
        DynamicObject objDyn = dataEntity.getDynamicObject(key);
        if (objDyn == null) {
            return null;
        }
        return objDyn.getLong("id");
    }

    /**
     * Maps each multi-select row to the id of its fbasedataid object. A null collection gives
     * null, while an empty one gives an empty list.
     */
    private List<Long> getDynValues(DynamicObject dataEntity, String key) {
        DynamicObjectCollection objDyns = dataEntity.getDynamicObjectCollection(key);
        if (objDyns == null) {
            return null;
        }
        return objDyns.stream().map(t -> t.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
    }

    /**
     * Splits the comma-separated keys into a mutable set and removes empty tokens. For example,
     * ",costcenter,,material" becomes {costcenter, material}. A null or empty string gives an
     * empty set, never null, so callers can add to the result.
     */
    private Set<String> getSelectKeyHashSet(String selectKey) {
        Set<String> selectSet = null;
        if (!StringUtils.isEmpty(selectKey)) {
            selectSet = new HashSet(Arrays.asList(selectKey.split(",")));
            selectSet.remove("");
        } else {
            selectSet = new HashSet(10);
        }
        return selectSet;
    }

    /**
     * setPeriodRange 开始期间和结束期间的范围设置
     * 开始期间必须早于等于结束期间
     * @param flag  开始期间或结束期间的标记
     */
    public void setPeriodRange(String flag) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // 开始期间
        DynamicObject beginPeriod = dataEntity.getDynamicObject("startperiod");
        // 结束期间
        DynamicObject endPeriod = dataEntity.getDynamicObject("endperiod");
        // 期间都不为空才比较，否则不管
        if (beginPeriod == null || endPeriod == null) {
            // Nothing is checked until both periods are filled. Equal begin dates count as valid.
            return;
        }
        if (beginPeriod.getDate("begindate").compareTo(endPeriod.getDate("begindate")) <= 0) {
            // 正常情况
            return;
        }
        // 开始期间大于结束期间，改回去
        if ("begin".equals(flag)) {
            this.getModel().setValue("endperiod", beginPeriod);
        } else if ("end".equals(flag)) {
            this.getModel().setValue("startperiod", endPeriod);
        }
    }

    /**
     * getPeriodTypeFilter 获取期间类型筛选
     * 1.依据appnum,orgid,costaccountid 获取期初录入表sca_startstdcost的期间类型
     * 2.期间类型不唯一时返回null，需提示，不能查询
     * @param appNum
     * @param orgId
     * @param costAccountId
     */
    public QFilter getPeriodTypeFilter(String appNum, Long orgId, Long costAccountId) {
        //应用编码
        final QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        //组织
        final QFilter qfOrg = new QFilter("org", "=", orgId);
        //成本账簿
        final QFilter qfCostAccount = new QFilter("entryentity.costaccount", "=", costAccountId);

        final DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype",
                new QFilter[] { qfAppNum, qfOrg, qfCostAccount });
        //从成本账簿分录维护成本核算策略的期间类型
        if(result.isEmpty()) {
            return new QFilter("periodtype", ">", 0L);
        }
        //经过成本账簿成本核算策略去重
        Set<Long> periodTypeIds = new HashSet<>();
        for(DynamicObject row : result) {
            periodTypeIds.add(row.getLong("periodtype"));
        }
        //成本账簿期间类型不唯一时提示
        if(periodTypeIds.size()>1) {
            return null;
        }
        return new QFilter("periodtype", "in", periodTypeIds);
    }

    /**
     * getStartPeriodFilter 按成本账簿的启用期间过滤期间
     * 无对应期间时添加不可能满足的条件
     * @param qFilters
     * @param costAccountId
     */
    public void getStartPeriodFilter(List<QFilter> qFilters, Long costAccountId) {
        //成本账簿
        final QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);

        final DynamicObjectCollection result = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.startperiod.id startperiod,entry.currentperiod.id currentperiod",
                filter.toArray());
        if(result.isEmpty()) {
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }
        // The minimum is seeded from the first row, so the loop is correct for any non-empty
        // result.
        long startPeriod = result.get(0).getLong("startperiod");
        for(DynamicObject dynamicObject : result) {
            long period = dynamicObject.getLong("startperiod");
            if (period < startPeriod) {
                startPeriod = period;
            }
        }

        long lastPeriod = result.get(0).getLong("currentperiod");
        for(DynamicObject dynamicObject : result) {
            long period = dynamicObject.getLong("currentperiod");
            if (period > lastPeriod) {
                lastPeriod = period;
            }
        }

        // Only the start bound is added to the list, and this method returns nothing.
        qFilters.add(new QFilter("id", ">=",startPeriod));
    }

    /**
     * getStandCostOrgs 已启用标准成本组织
     * @param hasPermAccountOrgIds 已分配核算组织
     * @return 已启用标准成本组织
     */
    public Set<Long> getStandCostOrgs(List<Long> hasPermAccountOrgIds){
        final QFilter filter = new QFilter("org", "in",hasPermAccountOrgIds);
        filter.and("appnum","=", "aca");

        Set<Long> orgSet = new HashSet(16);

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_startstdcost",
                "org", new QFilter[] { filter });
        if (dynamicObjects.isEmpty()){
            orgSet.add(-1L);
            return orgSet;
        }
        for (DynamicObject dynamicObject:dynamicObjects) {
            orgSet.add(dynamicObject.getLong("org"));
        }
        return orgSet;
    }

    /**
     * 获取实体编号
     *
     * @return
     */
    protected String getBillEntityId() {
        // Uses the model's entity type name as the entity id for permission checks, service calls
        // and logging.
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 获取成本账簿
     * @param orgId
     * @return
     */
    public Set<Long> getCostAccountIds(Long orgId){
        // Collects the book ids from every "aca" start-cost entry of the org that is both enabled
        // and initialized. Repeats collapse in the set, and no matches give an empty set.
        Set<Long> costIds = new HashSet<>();
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isEndInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE); //期初录入完成
        QFilter appNumFilter = new QFilter("appnum", "=", "aca");
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isEndInitFilter, appNumFilter};
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount as costaccountid", filters);
        costAccountIds.forEach(s -> costIds.add(s.getLong("costaccountid")));
        return costIds;
    }

    /**
     * 设置成本账簿
     */
    public void setCostAccount(){
        // Picks the org's default book for this app. It keeps the book only if some start-cost
        // entry for it is initialized, and otherwise clears the field.
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        Long mainBookId;
        // With no org, only the book is cleared and the method returns before refreshing currency
        // and periods.
        if(org == null) {
            this.getModel().setValue("costaccount", null);
            return;
        }
        mainBookId = OrgHelper.getCostAccountByOrg(org.getLong("id"), this.getView().getFormShowParameter().getAppId());
        // A returned id of 0 means the org has no default book, and the field is cleared.
        if (!(mainBookId == 0L)){
            QFilter filter = new QFilter("entryentity.costaccount","=",mainBookId);
            filter.and("entryentity.isinit","=",Boolean.TRUE);
            boolean scaStartStdCost = QueryServiceHelper.exists("sca_startstdcost",
                    new QFilter[] { filter });
            if (scaStartStdCost){
                this.getModel().setValue("costaccount", mainBookId);
            }else {
                this.getModel().setValue("costaccount", null);
            }
        }else{
            this.getModel().setValue("costaccount", null);
        }
        this.getView().updateView("costaccount");
        // Currency and periods are refreshed after the book is set, so they always follow the
        // value just written.
        this.setCurrencyAndPeriod();
    }

    /**
     * setCurrencyAndPeriod 账簿变化，币别和期间都要更新
     */
    private void setCurrencyAndPeriod() {
        // 币别
        this.setCurrency();
        // 期间
        this.setPeriod();
    }
    /**
     * 设置币别
     */
    public void setCurrency() {
        // The book's currency comes from CurrencyHelper. With no book, currency is cleared, and
        // the method returns before the view refresh.
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("costaccount");
        if (dynamicObject == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currencyId = CurrencyHelper.getCurrency(dynamicObject.getLong("id"));
        this.getModel().setValue("currency", currencyId);
        this.getView().updateView("currency");
    }
    /**
     * 设置期间
     */
    public void setPeriod() {
        // Sets the default start and end periods to the book's current period for the org. Both
        // are cleared when the org or book is missing, when no control rows exist, or when the
        // rows have mixed period types.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject account = (DynamicObject) this.getModel().getValue("costaccount");
        if( org == null || account == null) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        //成本组织
        QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
        // 成本账簿
        QFilter costAccountQF = new QFilter("entry.costaccount", "=", account.getLong("id"));
        // Rows come sorted by current period, descending, so the first collected period comes
        // first in that order.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity",
                "id,entry.calpolicy.periodtype as periodtype, entry.currentperiod AS currentperiod",
                new QFilter[] { orgQF, costAccountQF }, "entry.currentperiod desc");
        if(dynamicObjects.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
         } else {
            List<Long> periods = new ArrayList(10);
            Set<Long> periodTypes = Sets.newHashSetWithExpectedSize(4);
            // The list keeps the first-seen order while skipping repeats, so its head stays the
            // first period from the sorted query. For example, rows (P5,T1), (P5,T1), (P4,T1) give
            // periods [P5, P4] and types {T1}, and both fields become P5.
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long currentPeriod = dynamicObject.getLong("currentperiod");
                if(!periods.contains(currentPeriod)) {
                    periods.add(currentPeriod);
                }
                periodTypes.add( dynamicObject.getLong("periodtype"));
            }
            //成本账簿期间类型不唯一时提示
            if (periodTypes.size()>1) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。",
                        "ProcessCostAcaCalRptPlugin_3", "macc-aca-report"));
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            } else if(!CadEmptyUtils.isEmpty(periods)) {
                this.getModel().setValue("startperiod", periods.get(0));
                this.getModel().setValue("endperiod", periods.get(0));
            } else {
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            }
        }
        // Both period fields are refreshed on every path except the early return for a missing org
        // or book.
        this.getView().updateView("startperiod");
        this.getView().updateView("endperiod");
    }
}
