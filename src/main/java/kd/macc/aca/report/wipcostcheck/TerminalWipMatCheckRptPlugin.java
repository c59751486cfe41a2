/*
 * Drives a report form that queries stored allocation results, filtered by accounting
 * organization, cost book and period. It narrows each lookup field to values that fit the chosen
 * organization and cost book, and fills in a default cost book, currency and period on open. It
 * also checks the query conditions and post-processes the returned rows. State is shared through
 * the page cache. "entryids" makes sure entry ids passed in by the opener are used for only one
 * query. "primaryKeyValues" holds the bill keys picked in the billno lookup. "hiddenFileName" is
 * written by getCheckType during verifyQuery and read by afterCreateColumn to hide one allocation
 * column. Changing the organization resets the cost book, and changing the cost book recomputes
 * the currency and period.
 */
package kd.macc.aca.report.wipcostcheck;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

public class TerminalWipMatCheckRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    //合并相同行时需清空重复值的字段
    private static final String[] clearFileName = new String[]{"periodcol", "orgcol", "costaccountcol", "profitcenternum", "profitcentername", "costcenternum","costcentername", "srcbillnumber"};
    /**
     * Page cache key of the primary keys from the last billno lookup of this form. They are set in
     * closedCallBack, removed when billno changes to null, and sent as the "ids" custom param in
     * verifyQuery.
     */
    private static final String PRIMARY_KEY_VALUES = "primaryKeyValues";
    /**
     * Obtained once in the constructor and used only by afterQuery to write the query operation
     * log.
     */
    private ILogService logService;

    public TerminalWipMatCheckRptPlugin() {
        this.logService = ServiceFactory.getService(ILogService.class);
    }

    /**
     * Entity name of the bound model, passed to the permission and cost-center filter helpers so
     * their checks apply to this form.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on billno are handled in click, which opens the bill lookup instead of free text
        // entry.
        this.addClickListeners("billno");
        // Each lookup field registered here is filtered in beforeF7Select, which switches on the
        // property name; a field not registered here gets no extra filter.
        BasedataEdit accountOrgBase = this.getControl("accountorg");
        accountOrgBase.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(this);
        BasedataEdit costcenter = this.getControl("costcenter");
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit material = this.getControl("materials");
        material.addBeforeF7SelectListener(this);
        BasedataEdit costobjectf = this.getControl("costobjectf");
        costobjectf.addBeforeF7SelectListener(this);
        MulBasedataEdit profitcenter = this.getControl("profitcenter");
        profitcenter.addBeforeF7SelectListener(this);
    }

    /**
     * Appends filters to the QFilter list taken from the lookup's filter parameter. Every case
     * except accountorg needs the accounting organization, and period also needs the cost book.
     * When a required field is missing, the case shows a tip and cancels the event so no lookup
     * opens.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = filterParameter.getQFilters();
        switch (name) {
            case "accountorg" -> {
                // Only organizations the current user may access for this form and app are
                // offered.
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
                filters.add(orgIdsFilter);
            }
            case "costaccount" -> {
                DynamicObject accountOrg = (DynamicObject)this.getModel().getValue("accountorg");
                if (accountOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写核算组织。", "TerminalWipMatCheckRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The second argument is null, so the cost-book filter depends only on the
                // organization and the app.
                filters.add(StartCostHelper.getEnableQfilterByOrg(Long.valueOf(accountOrg.getPkValue().toString()), null, this.getView().getFormShowParameter().getAppId()));
            }
            case "period" -> {
                DynamicObject accountOrg = (DynamicObject)this.getModel().getValue("accountorg");
                if (CadEmptyUtils.isEmpty(accountOrg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "TerminalWipMatCheckRptPlugin_3", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "TerminalWipMatCheckRptPlugin_4", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Limits periods to the cost book's period type and, when one is recorded, to ids
                // at or after its start period.
                QFilter usePeriodFilter = getUsePeriodFilter(Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue())));
                filters.add(usePeriodFilter);

                filters.add(new QFilter("isadjustperiod", "=", false));
            }
            case "costcenter" -> {
                DynamicObject accountOrg = (DynamicObject)this.getModel().getValue("accountorg");
                DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
                if (accountOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "TerminalWipMatCheckRptPlugin_1", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // When the cost book tests true for GroupCostHelper.isEliminPrice, the group
                // cost-center filter is used. Otherwise, or with no cost book chosen, the filter
                // comes from the organization alone.
                if (costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
                    QFilter grpFilter = GroupCostHelper.getCostCenterFilter(accountOrg.getLong("id"), costAccount.getLong("id"), this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    filters.add(grpFilter);
                } else {
                    QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(accountOrg.getLong("id"), null, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    filters.add(costCenterFilter);
                }

                // Applied on top of either branch, so every offered cost center also needs orgduty
                // 4.
                filters.add(new QFilter("orgduty", "=", 4L));
            }
            case "materials" -> {
                DynamicObject accountOrg = (DynamicObject)this.getModel().getValue("accountorg");
                if (accountOrg != null) {
                    QFilter qfMat = BaseDataServiceHelper.getBaseDataFilter("bd_material", accountOrg.getLong("id"));
                    filters.add(qfMat);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TerminalWipMatCheckRptPlugin_2", "macc-aca-report", new Object[0]));
                    // No return is needed here because nothing follows in this case; the cancel
                    // alone stops the lookup.
                    beforeF7SelectEvent.setCancel(true);
                }
            }
            case "costobjectf" -> {
                DynamicObject accountOrg = (DynamicObject)this.getModel().getValue("accountorg");
                DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
                if (accountOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TerminalWipMatCheckRptPlugin_2", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Multi-value field: each row holds the chosen cost center under fbasedataid. Its
                // masterid is collected, because the cost-object filter compares against master
                // ids. With no cost centers chosen, no cost-center restriction is added.
                DynamicObjectCollection costCenters = (DynamicObjectCollection)this.getModel().getValue("costcenter");
                if (!CadEmptyUtils.isEmpty(costCenters)) {
                    Set<Long> costCenterSet = new HashSet<>();
                    for (DynamicObject row : costCenters) {
                        DynamicObject costcenterDy = row.getDynamicObject("fbasedataid");
                        costCenterSet.add(costcenterDy.getLong("masterid"));
                    }
                    filters.add(new QFilter("costcenter", "in", costCenterSet));
                }

                // Same isEliminPrice split as for cost centers. The group filter targets
                // cad_costobject, and the plain branch matches the organization's primary key
                // directly.
                if (costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
                    QFilter grpFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(accountOrg.getLong("id")
                        , costAccount.getLong("id"), "cad_costobject");
                    filters.add(grpFilter);
                } else {
                    filters.add(new QFilter("org", "=", accountOrg.getPkValue()));
                }
                QFilter producttypeQf = new QFilter("producttype", "=", "C");
                filters.add(producttypeQf);
            }
            case "profitcenter" -> {
                DynamicObject accountOrg = (DynamicObject)this.getModel().getValue("accountorg");
                if (accountOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TerminalWipMatCheckRptPlugin_2", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                DynamicObjectCollection profitCenterGroups = (DynamicObjectCollection)this.getModel().getValue("mulprofitcentergroup");
                // When no profit-center group is chosen, groupIds stays null rather than an empty
                // set, and is passed on that way to the helper.
                Set<Long> groupIds = CadEmptyUtils.isEmpty(profitCenterGroups) ? null : (Set)profitCenterGroups.stream().map((r) -> {
                    return ((DynamicObject)r.get("fbasedataid")).getLong("id");
                }).collect(Collectors.toSet());
                List<Long> ids = ProfitCenterHelper.getProfitCenterIdsByGroup(Collections.singleton(accountOrg.getLong("id")), groupIds);
                filters.add(new QFilter("id", "in", ids));
            }
        }
    }

    /**
     * Organization and cost book passed by the opening form are applied only when both are
     * present, and then the currency is derived. If the organization is still empty, the request's
     * current organization is tried. Nothing is filled in when the user lacks permission on it.
     * The field is set only when checkOrgFunction(.., "10") passes, but changeAccountOrg still
     * runs with that id either way. The final updateView calls refresh both fields whichever
     * branch ran.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //打开时带入的组织和成本账簿
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object costaccount = customParams.get("costaccount");
        Object orgId = customParams.get("org");
        if (costaccount != null && orgId != null){
            this.getModel().setValue("accountorg", orgId);
            this.getModel().setValue("costaccount", costaccount);
            setCurrency();

        }

        DynamicObject org = (DynamicObject)this.getModel().getValue("accountorg");
        Long accountorg = org == null ? null : (Long)org.getPkValue();
        if (accountorg == null) {
            accountorg = RequestContext.get().getOrgId();
            if (!this.getHasPermAccountOrg(accountorg)) {
                return;
            }

            if (OrgUnitServiceHelper.checkOrgFunction(accountorg, "10")) {
                this.getModel().setValue("accountorg", accountorg);
            }

            this.changeAccountOrg(accountorg);
        }

        this.getView().updateView("accountorg");
        this.getView().updateView("costaccount");
    }

    /**
     * Clears every field that depends on the organization, so no stale cost book, center,
     * material, currency, period or cost object survives a change. With a non-null id, it then
     * picks the default cost book and lets changeCostaccout derive its currency and current
     * period. With null, everything stays cleared.
     */
    private void changeAccountOrg(Long accountorg) {
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue("costcenter", null);
        this.getModel().setValue("materials", null);
        this.getModel().setValue("currency", null);
        this.getModel().setValue("period", null);
        this.getModel().setValue("costobjectf", null);
        if (accountorg != null) {
            Long costaccountId = this.getCostAccountByAccoutOrg(accountorg);
            this.getModel().setValue("costaccount", costaccountId == null ? null : costaccountId);
            this.changeCostaccout();
            this.getView().updateView("costaccount");
        }

    }

    /**
     * Reads enabled, initialized entries of enabled cost books for the organization and app from
     * sca_startstdcost. A single row wins outright. With several rows, the first flagged
     * ismainaccount is taken, and null is returned when none is flagged or nothing matches.
     * Example: rows (id 11, main false) and (id 12, main true) return 12.
     */
    private Long getCostAccountByAccoutOrg(Long accountOrgId) {
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
        QFilter orgFilter = new QFilter("org", "=", accountOrgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        String appId = this.getView().getFormShowParameter().getAppId();
        // An empty app id falls back to "sca", so the appnum filter never compares against an
        // empty value.
        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            appId = "sca";
        }

        QFilter appNumQF = new QFilter("appnum", "=", appId);
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, (String)null);
        if (result != null && result.size() != 0) {
            if (result.size() == 1) {
                DynamicObject costaccount = result.get(0);
                return costaccount.getLong("id");
            } else {
                for (DynamicObject res : result) {
                    if (res.getBoolean("ismainaccount")) {
                        return res.getLong("id");
                    }
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Two paths. On the first query after the form opens with "entryids" in its custom params,
     * those ids are forwarded, the page cache is flagged "one", and the field checks are skipped.
     * Every later query goes to the else branch. There the ids and conditions come from the form
     * fields, and false is returned to block the query. Both paths call getCheckType before
     * returning true, so hiddenFileName is current for column creation.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object entryids = customParams.get("entryids");
        String entryIdsFlag = this.getView().getPageCache().get("entryids");
        if (entryids != null && !"one".equals(entryIdsFlag)) {
            queryParam.getCustomParam().put("entryids", entryids);
            this.getView().getPageCache().put("entryids", "one");
            QFilter entryQf = new QFilter("entryid", "in", entryids);
            getCheckType(entryQf);
            return true;
        } else {
            String billno = (String)this.getModel().getValue("billno");
            String primaryKeyValues = this.getView().getPageCache().get(PRIMARY_KEY_VALUES);
            // Bill keys are sent only while both the cached keys and the billno text exist.
            // Clearing either drops the "ids" param from earlier queries.
            if (primaryKeyValues == null || CadEmptyUtils.isEmpty(billno)) {
                queryParam.getCustomParam().remove("ids");
            } else {
                // The cached value is the JSON text written in closedCallBack, turned back into an
                // array for the query.
                queryParam.getCustomParam().put("ids", JSON.parseArray(primaryKeyValues).toArray());
            }

            // Removed so that entry ids from the first opening query do not leak into later
            // queries built from the form fields.
            queryParam.getCustomParam().remove("entryids");
            String tips = ResManager.loadKDString("请输入“核算组织”。", "TerminalWipMatCheckRptPlugin_5", "macc-aca-report", new Object[0]);
            // Checked in the order organization, cost book, period, currency. Only the first empty
            // field's tip is shown before returning false.
            if (this.checkFileNameisNull("accountorg", tips)) {
                return false;
            } else {
                tips = ResManager.loadKDString("成本账簿不能为空", "TerminalWipMatCheckRptPlugin_6", "macc-aca-report", new Object[0]);
                if (this.checkFileNameisNull("costaccount", tips)) {
                    return false;
                } else {
                    tips = ResManager.loadKDString("请输入“核算期间”。", "TerminalWipMatCheckRptPlugin_7", "macc-aca-report", new Object[0]);
                    if (this.checkFileNameisNull("period", tips)) {
                        return false;
                    } else {
                        tips = ResManager.loadKDString("币别为空,请检查成本账簿是否关联币别。", "TerminalWipMatCheckRptPlugin_8", "macc-aca-report", new Object[0]);
                        if (this.checkFileNameisNull("currency", tips)) {
                            return false;
                        } else {
                            DynamicObject org = (DynamicObject)this.getModel().getValue("accountorg");
                            DynamicObject period = (DynamicObject)this.getModel().getValue("period");
                            // org and period are non-null here because the checks above returned
                            // false otherwise.
                            QFilter orgQf = new QFilter("org", "=", org.getPkValue());
                            QFilter periodQf = new QFilter("period", "=", period.getPkValue());
                            orgQf.and(periodQf);
                            getCheckType(orgQf);
                            return true;
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据已有的盘点类型，记录需要隐藏的分配列
     */
    private void getCheckType(QFilter qFilter) {

        QFilter qtyQf = new QFilter("checktype", "=", TerminalWipMatEnum.CHECKTYPE_QTY.getValue());
        QFilter amountQf = new QFilter("checktype", "=", TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue());
        boolean qtyExists = QueryServiceHelper.exists("aca_terminalwipmatallco", new QFilter[]{qFilter,qtyQf});
        boolean amountExists = QueryServiceHelper.exists("aca_terminalwipmatallco", new QFilter[]{qFilter,amountQf});
        String checktype = TerminalWipMatEnum.CHECKTYPE_QTY.getValue();
        if (qtyExists && amountExists) {
            getView().getPageCache().put("hiddenFileName", "");
            return;
        } else if (qtyExists) {
            checktype = TerminalWipMatEnum.CHECKTYPE_QTY.getValue();
        } else if (amountExists) {
            checktype = TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue();
        }
        String hiddenFileName = TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue().equals(checktype) ? "allocqty" : "allocamount";
        getView().getPageCache().put("hiddenFileName", hiddenFileName);
    }

    /**
     * 检验字段是否有值
     */
    private boolean checkFileNameisNull(String fileName, String tips) {
        if (this.getModel().getValue(fileName) == null) {
            getView().showTipNotification(tips);
            return true;
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, so a batch change reports just its first
        // new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (e.getProperty().getName()) {
            case "costaccount" -> {
                this.changeCostaccout();
            }
            case "accountorg" -> {
                // A cleared organization passes null, which makes changeAccountOrg clear all
                // dependent fields without choosing a new cost book.
                Long accountorgId = newValue == null ? null : (Long)((DynamicObject)newValue).getPkValue();
                this.changeAccountOrg(accountorgId);
            }
            case "billno" -> {
                // Dropping the cached keys when billno is cleared makes verifyQuery stop sending
                // "ids".
                if (newValue == null)
                    this.getView().getPageCache().remove(PRIMARY_KEY_VALUES);
            }
            case "mulprofitcentergroup" -> {
                // The profit-center lookup is filtered by the chosen groups, so a group change
                // clears any profit centers picked under the old groups.
                this.getModel().setValue("profitcenter", null);
            }
        }
    }

    /**
     * The bill lookup needs both organization and cost book, which are passed to it as custom
     * params. It opens as a modal multi-select list, and its result arrives in closedCallBack
     * under the action id "terminalwipmatcheck".
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        if ("billno".equals(c.getKey())) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("accountorg");
            DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");
            if (org == null || costaccount == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写核算组织和成本账簿。", "TerminalWipMatCheckRptPlugin_9", "macc-aca-report", new Object[0]));
                return;
            }

            ListShowParameter para = new ListShowParameter();
            para.setLookUp(true);
            para.setBillFormId("aca_terminalwipmatcheck");
            para.setFormId("bos_listf7");
            StyleCss css = new StyleCss();
            css.setWidth("1068");
            css.setHeight("648");
            para.getOpenStyle().setInlineStyleCss(css);
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setMultiSelect(true);
            para.setShowUsed(true);
            para.setShowTitle(false);
            para.setShowQuickFilter(true);
            para.setIsolationOrg(false);
            para.setCustomParam("formBill", "aca_terminalwipmatrpt");
            para.setCustomParam("org", org.getPkValue());
            para.setCustomParam("costaccount", costaccount.getPkValue());
            para.setCloseCallBack(new CloseCallBack(this, "terminalwipmatcheck"));
            this.getView().showForm(para);
        }

    }

    /**
     * Runs only when the lookup returns a ListSelectedRowCollection; other return data, such as
     * none, leaves billno and the cached keys unchanged. Primary keys are cached as JSON for
     * verifyQuery, and the bill numbers are shown as one comma-joined text.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        switch (e.getActionId()) {
            case "terminalwipmatcheck" -> {
                Object returnData = e.getReturnData();
                StringBuilder billNoBuilder = new StringBuilder();
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection returnRow = (ListSelectedRowCollection)returnData;
                    this.getView().getPageCache().put(PRIMARY_KEY_VALUES, JSON.toJSONString(returnRow.getPrimaryKeyValues()));
                    for (ListSelectedRow listSelectedRow : returnRow) {
                        String billNo = listSelectedRow.getBillNo();
                        billNoBuilder.append(billNo).append(',');
                    }
                    // Each number is followed by a comma, so a short text drops its last comma:
                    // "A1,B2," becomes "A1,B2". Text over 2000 characters is cut to exactly 2000,
                    // which can leave a trailing comma or split a bill number.
                    if (billNoBuilder.length() > 2000)
                        billNoBuilder.setLength(2000);
                    else if (billNoBuilder.length() > 0)
                        billNoBuilder.setLength(billNoBuilder.length() - 1);
                    this.getModel().setValue("billno", billNoBuilder.toString());
                    this.getView().updateView("billno");
                }
            }
        }
    }
    /**
     * Hides the profit-center number and name columns when a cost book is chosen whose
     * accountcosttype is not "C". It also hides the allocation column named by the cached
     * hiddenFileName. Top-level columns are matched against both; columns inside a group are
     * matched only against hiddenFileName.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        Set<String> hiddenFiles = new HashSet<>(10);
        if (costAccount != null && !"C".equals(costAccount.getString("accountcosttype"))) {
            hiddenFiles.add("profitcenternum");
            hiddenFiles.add("profitcentername");
        }
        String hiddenFileName = this.getView().getPageCache().get("hiddenFileName");
        // A missing cache entry is treated as empty, so the equals checks below never hit a null.
        if (hiddenFileName == null) {
            hiddenFileName = "";
        }
        if (StringUtils.isNotEmpty(hiddenFileName) || !CadEmptyUtils.isEmpty(hiddenFiles)) {
            List<AbstractReportColumn> cols = e.getColumns();
            Iterator<AbstractReportColumn> it = cols.iterator();

            // The outer loop runs once. The inner loop visits every column, then the view is
            // refreshed and the loop breaks.
            while(true) {
                Object obj;
                while(it.hasNext()) {
                    obj = it.next();
                    if (obj instanceof ReportColumn) {
                        ReportColumn reportColumn = (ReportColumn)obj;
                        String key = reportColumn.getFieldKey();
                        if (!hiddenFileName.equals(key) && !hiddenFiles.contains(key))
                            continue;
                        reportColumn.setHide(true);

                    } else if (obj instanceof ReportColumnGroup) {
                        ReportColumnGroup reportColumnGroup = (ReportColumnGroup)obj;
                        List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
                        for(int index = 0; index < reportColumns.size(); ++index) {
                            Object column = reportColumns.get(index);
                            if (column instanceof ReportColumn) {
                                ReportColumn col = (ReportColumn)column;
                                String key = col.getFieldKey();
                                if (hiddenFileName.equals(key)) {
                                    col.setHide(true);
                                }
                            }
                        }
                    }
                }

                this.getView().updateView("reportlistap");
                break;
            }
        }
        super.afterCreateColumn(e);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // Writes one log entry per completed query, with a localized operation name and
        // description and the current model.
        String opType = ResManager.loadKDString("查询", "TerminalWipMatCheckRptPlugin_10", "macc-aca-report", new Object[0]);
        String checkType = ResManager.loadKDString("在产材料盘点分配查询", "TerminalWipMatCheckRptPlugin_11", "macc-aca-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, "aca_terminalwipmatrpt",this.getModel());
    }

    /**
     * 成本账簿变更
     */
    private void changeCostaccout(){
        this.getModel().setValue("currency", null);
        this.getModel().setValue("period", null);
        setCurrency();
        setPeriod();
    }

    /**
     * 根据成本账簿，得到币别
     *
     */
    protected void setCurrency() {

        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    /**
     * 核算期间默认当前期间
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("accountorg");
        if (org == null) {
            return;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return;
        }
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");

        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        // The enabled flag is compared with the character '1', not with a Boolean as in other
        // queries in this class.
        QFilter isInitFilter = new QFilter("entry.isenabled", "=", '1');
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity",
            "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount, isInitFilter});
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            this.getModel().setValue("period", currentperiod);
            this.getView().updateView("period");
        }

    }
    /**
     * After merging repeated values when mergesame is checked, each row is adjusted. Its calqty is
     * copied into allocamount for amount-type rows, otherwise into allocqty, so only one
     * allocation column carries a value per row. orderby 1 to 3 labels subtotal rows in a
     * different column each, and orderby 4 labels the grand total. Material and auxiliary property
     * come from the row's cost object when present.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        Boolean mergesame = (Boolean)this.getModel().getValue("mergesame");
        if (mergesame) {
            ReportUtils.clearFileNameValue(clearFileName, rowData, clearFileName);
        }
        for (DynamicObject rowDatum : rowData) {
            String orderby = rowDatum.getString("orderby");

            String checktype = rowDatum.getString("checktype");
            String fileName;
            // Any check type other than the amount value, including null, is written to allocqty.
            if (TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue().equals(checktype)) {
                fileName = "allocamount";
            } else {
                fileName = "allocqty";
            }
            rowDatum.set(fileName, rowDatum.get("calqty"));

            if ("1".equals(orderby)) {
                rowDatum.set("costcenternum", ResManager.loadKDString("小计", "TerminalWipMatCheckRptPlugin_12", "macc-aca-report", new Object[0]));
            } else if ("2".equals(orderby)) {
                rowDatum.set("profitcenternum", ResManager.loadKDString("小计", "TerminalWipMatCheckRptPlugin_12", "macc-aca-report", new Object[0]));
            } else if ("3".equals(orderby)) {
                rowDatum.set("costaccountcol", ResManager.loadKDString("小计", "TerminalWipMatCheckRptPlugin_12", "macc-aca-report", new Object[0]));
            } else if ("4".equals(orderby)) {
                rowDatum.set("periodcol", ResManager.loadKDString("合计", "TerminalWipMatCheckRptPlugin_13", "macc-aca-report", new Object[0]));
            }

            DynamicObject costobject = rowDatum.getDynamicObject("costobject");
            if (costobject != null) {
                rowDatum.set("costmaterial", costobject.get("material"));
                rowDatum.set("costauxpty", costobject.get("auxpty"));
            }
        }
    }

    /**
     * True when the user has permission on all organizations for this entity and app, or when the
     * given id is among the permitted organizations. afterBindData uses it to decide whether the
     * request organization may be filled in.
     */
    private boolean getHasPermAccountOrg(Long orgId) {
        String entityid = this.getView().getEntityId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, this.getView().getFormShowParameter().getAppId(), entityid, "47150e89000000ac");
        if (rs.hasAllOrgPerm()) {
            return true;
        } else if (rs.getHasPermOrgs().contains(orgId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据成本账簿的期间类型和启用期间过滤核算期间
     *
     */
    private QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {

        QFilter result = new QFilter("periodtype", ">", 0L);
        QFilter periodfilter = new QFilter("org", "=", orgId);
        periodfilter.and(new QFilter("entry.costaccount", "=", costAccountId));

        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity", "org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", periodfilter.toArray());
        if (cal_sysctrlentity.size() > 0) {

            DynamicObject periodDO = cal_sysctrlentity.get(0);

            result = new QFilter("periodtype", "=", periodDO.getLong("periodtype"));
            // Without a start period, every period of the matching type stays selectable.
            if (periodDO.get("startperiod") != null) {
                result.and(new QFilter("id", ">=", periodDO.getLong("startperiod")));
            }
        }
        return result;
    }
}
