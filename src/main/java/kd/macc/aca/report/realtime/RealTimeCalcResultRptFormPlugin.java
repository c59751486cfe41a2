/*
 * Drives the real-time costing result report form. When the form binds it fills in the accounting
 * org, cost book, currency and period, and each lookup (F7) list is narrowed to rows that fit the
 * current org and book. When a query runs, the filter is checked and packed into a
 * RealTimeCalcResultParam. Fields depend on each other in the order org, book, then currency and
 * period: changing the org clears the dependent filters and resolves the book again, and changing
 * the book resolves currency and period again. Work order numbers are picked in a separate list
 * and joined with semicolons, which buildCalcResultParam later splits. After a query, columns are
 * hidden or renamed, links are suppressed per row, merged rows have some fields blanked, and
 * clicking a bill number opens a finish-cost report filtered by that row.
 */
package kd.macc.aca.report.realtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 实时核算结果表插件
 *
 */

public class RealTimeCalcResultRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Log service that afterQuery passes to WriteLogUtils to record each report query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Key of the multi-select period field; its value is written as an Object[] of period ids and
     * read back as a MulBasedataDynamicObjectCollection.
     */
    private static final String PERIOD = "fperiod";

    /**
     * Key of the checkbox that decides whether the detail columns in detailStr stay visible;
     * buildCalcResultParam also copies it into the query parameter.
     */
    private static final String SHOW_MAT_DETAIL = "isshowmaterialdetail";
    /**
     * Column keys hidden at the top level of the grid on every column build, whatever the detail
     * checkbox says.
     */
    protected static final String[] hideStr = new String[]{"srcbillid", "resource","matnumber",
            "matname", "productnumber", "productname","submaterial" ,"dealtype", "srcbillid", "srcbillentryid", "srcbillentryidtext"};
    /**
     * Column keys hidden only while the detail checkbox is off; inside column groups this is the
     * only hiding rule applied.
     */
    protected static final String[] detailStr = new String[]{"calcdate", "syncauditdate", "srcbillno", "submaterial", "submaterialnumber", "submaterialtype",
            "submatunit", "submatversion", "submatauxpty"};

    /**
     * Row fields blanked by processRowData when merging of identical rows is on.
     */
    private static String[] CLEAR_P = new String[]{"period", "costcenter", "costobject", "producttype", "bookdate"};
    /**
     * Further row fields blanked together with CLEAR_P in the same merge case.
     */
    private static String[] CLEAR_MAT_P = new String[]{"syncauditdate", "srcbillno", "subelement", "matresource"};

    /**
     * Returns the report's data entity name, which the org, cost center and cost object helpers
     * receive to scope their results to the current accounting system.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Wires click handlers and lookup filters. Each lookup listener reads the current org or book
     * at the moment its list opens, so the filter follows whatever the user has already chosen.
     */
    @Override
    public void registerListener(EventObject e) {
        // Clicks on the bill type field and on the work order number field both go to click, which
        // acts only on the work order number field.
        ComboEdit srcBillTypeControl = this.getControl("srcbilltype");
        srcBillTypeControl.addClickListener(this);
        TextEdit numberText = this.getView().getControl("probillno");
        numberText.addClickListener(this);
        BasedataEdit org = this.getControl("org");
        // The org lookup is limited to orgs of the current accounting system for this entity and
        // app.
        org.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            //只获取当前账户体系的数据
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            qFilters.add(new QFilter("id", "in", orgIds));
        });

        //成本对象
        BasedataEdit costObject = this.getControl("fcostobject");
        // The cost object lookup needs an org; without one the list is cancelled with a tip,
        // otherwise every filter from getCostObjectFilter is added.
        costObject.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");

            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "RealTimeCalcResultRptFormPlugin_0", "macc-aca-report"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<QFilter> costObjectFilter = getCostObjectFilter();
            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.addAll(costObjectFilter);
        });

        //监听成本账户
        BasedataEdit costAccount = this.getControl("costaccount");
        // The cost book lookup needs an org because getCostAccountFilter reads the org's primary
        // key without a null check.
        costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "RealTimeCalcResultRptFormPlugin_0", "macc-aca-report"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter costAccountFilter = getCostAccountFilter();
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(costAccountFilter);
        });

        BasedataEdit calPeriod = this.getControl(PERIOD);
        // The period lookup needs a book; the period type filter is added only when
        // getPeriodFilter can build one, which also requires an org.
        calPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject costAccountObj = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (costAccountObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "RealTimeCalcResultRptFormPlugin_6", "macc-aca-report"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter periodFilter = this.getPeriodFilter();
            if (periodFilter != null) {
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(periodFilter);
            }
        });

        //监听成本中心
        BasedataEdit costCenter = this.getControl("fcostcenter");
        // The cost center lookup needs an org; getCostCenterFilter returns one combined filter,
        // which is appended here.
        costCenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "RealTimeCalcResultRptFormPlugin_0", "macc-aca-report"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter[] costCenterFilter = this.getCostCenterFilter();
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.addAll(Arrays.asList(costCenterFilter));
        });

        //监听产品
        BasedataEdit products = this.getControl("fmaterial");
        // The material lookup needs an org and applies the shared material base data filter for
        // that single org.
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "RealTimeCalcResultRptFormPlugin_0", "macc-aca-report"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long orgId = orgObj.getLong("id");
            ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(orgId)));
        });

        ReportList control = this.getView().getControl("reportlistap");
        // Hyperlink clicks in the grid open the finish-cost report through hyperLinkBillNoClick.
        control.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                RealTimeCalcResultRptFormPlugin.this.hyperLinkBillNoClick(evt);
            }
        });
    }

    /**
     * Builds the period type filter for the aca app from the org and book ids, or returns null
     * when either is missing so the caller adds nothing.
     */
    private QFilter getPeriodFilter() {
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org != null && costAccount != null) {
            long orgId = org.getLong("id");
            long costAccountId = costAccount.getLong("id");
            return StartCostHelper.getPeriodTypeFilter("aca", orgId, costAccountId);
        }
        return null;
    }

    /**
     * Opens the finish-cost report in a new main tab. Org, book and currency come from the filter
     * panel; period, product and source bill number come from the clicked row. Org, book and
     * currency are read without null checks, and verifyQuery refuses to run a query unless all
     * three are set.
     */
    protected void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
        DynamicObject row = evt.getRowData();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        //添加过滤条件
        filterInfo.addFilterItem("org", org.getLong("id"), "=");
        filterInfo.addFilterItem("costaccount", costAccount.getLong("id"), "=");
        filterInfo.addFilterItem("currency", currency.getLong("id"), "=");
        // Period and cost object are optional per row, so their filter items are added only when
        // present.
        DynamicObject period = row.getDynamicObject("period");
        if (period != null) {
            filterInfo.addFilterItem("fperiod", period.getLong("id"), "=");
        }
        DynamicObject costObject = row.getDynamicObject("costobject");
        if (costObject != null) {
            // The product filter takes the material id of the row's cost object, not the cost
            // object id itself.
            filterInfo.addFilterItem("fmaterial", costObject.getLong("material.id"), "=");
        }
        filterInfo.addFilterItem("mftbillno", row.getString("srcbillno"), "=");

        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("aca_realtimefinishcostrpt");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setQueryParam(queryParam);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Decides per cell whether the hyperlink is kept. The event's source is the column being
     * packaged.
     */
    @Override
    public void packageData(PackageDataEvent evt) {

        super.packageData(evt);
        // Rows without data are left untouched.
        if (evt.getRowData() == null) {
            return;
        }
        // Only rows that carry a dealtype field are checked, and for them the link stays only when
        // dealtype is "2". For example, dealtype "1" adds this column's key to the no-link keys.
        // Rows without the field keep their links.
        if (evt.getRowData().containsProperty("dealtype")) {
            String dealType = evt.getRowData().getString("dealtype");
            if (!"2".equals(dealType)) {
                evt.getNoLinkKey().add(((ReportColumn) evt.getSource()).getFieldKey());
            }
        }
    }

    /**
     * Limits a lookup list to production orgs the user may access under the chosen accounting org
     * for entity aca_calcresultnew. With no org the list is cancelled; an empty permission result
     * adds no filter and leaves the list unrestricted.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "RealTimeCalcResultRptFormPlugin_0", "macc-aca-report"));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) org.getPkValue(), "aca_calcresultnew", this.getView().getFormShowParameter().getAppId());
        if (CollectionUtils.isNotEmpty(manuOrg)) {
            QFilter filter = new QFilter("id", "in", manuOrg);
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * 打开实时核算结果表的时候，系统自动反填核算组织、成本账簿、币别和核算期间
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //反填核算组织
        this.setOrg();
        //成本账簿
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        // Book, currency and period are filled only when no book is present yet, so a book set
        // earlier is kept. setOrg must run first, because setCostAccount returns early without an
        // org.
        if (costAccount == null) {
            //反填成本账簿
            this.setCostAccount();
            //反填币别和核算期间
            this.setPeriodAndCurrency();
        }
    }

    /**
     * Opens a multi-select list of work orders for the chosen bill type. The list keeps only
     * orders with billstatus "C" that cost objects of the chosen org refer to. The selection comes
     * back through closedCallBack under action id "probillno".
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if ("probillno".equals(fieldKey)) {
            // Both an org and a bill type are required; when either is missing only a tip is shown
            // and no list opens.
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (null == org) {
            	this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "RealTimeCalcResultRptFormPlugin_0", "macc-aca-report"));
                return;
            }
            String srcBillType = this.getModel().getDataEntity().getString("srcbilltype");
            if (CadEmptyUtils.isEmpty(srcBillType)) {
            	this.getView().showTipNotification(ResManager.loadKDString("请选择工单类型。", "RealTimeCalcResultRptFormPlugin_21", "macc-aca-report"));
                return;
            }
            // 在成本对象中得到工单的id，再用它过滤工单列表
            QFilter orgqf = new QFilter("org", "=", org.getLong("id"));
            // Collects the distinct work order ids that cost objects of the org refer to; the
            // DataSet is closed once it has been read.
            DataSet rows = QueryServiceHelper.queryDataSet("getCostObjectInfo", "cad_costobject", "probill",
                    orgqf.toArray(), null);
            Set<Long> probills = new HashSet<>(16);
            rows.forEach(s -> probills.add(s.getLong("probill")));
            rows.close();
            // These ids are matched against the work order field treeentryentity.id.
            QFilter probillFilter = new QFilter("treeentryentity.id", "in", probills);
            String proBillEntity = "";
            // The bill type selects the list entity: PB gives pom_mftorder, WPB gives om_mftorder
            // and PPB gives prop_mftorder. closedCallBack repeats the same mapping when it loads
            // bill numbers.
            if ("PB".equals(srcBillType)) {
                proBillEntity = "pom_mftorder";
            } else if ("WPB".equals(srcBillType)) {
                proBillEntity = "om_mftorder";
            } else if ("PPB".equals(srcBillType)) {
                proBillEntity = "prop_mftorder";
            }

            // The true argument makes the list multi-select, which matches the
            // ListSelectedRowCollection handled in closedCallBack.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(proBillEntity, true, 0);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "probillno"));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(probillFilter);

            this.getView().showForm(listShowParameter);

        }
    }

    /**
     * Turns the selected work orders into one semicolon-joined string. For example, three rows
     * numbered A, B and C give "A;B;C", which buildCalcResultParam later splits on ";". The bill
     * type is read again from the model, so it must still be the type the list was opened for.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String srcBillType = this.getModel().getDataEntity().getString("srcbilltype");
        if ("probillno".equals(e.getActionId())) {
            String proBillEntity = "";
            if ("PB".equals(srcBillType)) {
                proBillEntity = "pom_mftorder";
            } else if ("WPB".equals(srcBillType)) {
                proBillEntity = "om_mftorder";
            } else if ("PPB".equals(srcBillType)) {
                proBillEntity = "prop_mftorder";
            }
            StringBuffer str = new StringBuffer();
            if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {

                ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
                int rowIndex = 0;
                Iterator<ListSelectedRow> iterator = col.iterator();

                while (iterator.hasNext()) {
                    ListSelectedRow row = iterator.next();
                    // Each selected row is loaded on its own from the entity that matches the bill
                    // type, fetching only billno.
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), proBillEntity,
                            "billno");
                    str.append(obj.getString("billno"));

                    // A separator follows every row except the last, so a single selection gives
                    // one number with no trailing ";".
                    if (rowIndex + 1 < col.size()) {
                        str.append(";");
                    }
                    ++rowIndex;
                }
                // Return data that is not a row collection, such as null, leaves the field
                // unchanged.
                this.getModel().setValue("probillno", str);
            }
        }

    }

    /**
     * 按核算组织默认反填成本账簿
     */
    private void setCostAccount() {
        // Uses the book that the cost account helper resolves for the org and app. An id of 0
        // means none was found, and the field is cleared; the field is then refreshed on the view.
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        Long mainBookId = CostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"),this.getView().getFormShowParameter().getAppId());
        if (mainBookId != 0) {
            this.getModel().setValue("costaccount", mainBookId);
        } else {
            this.getModel().setValue("costaccount", null);
        }
        this.getView().updateView("costaccount");
    }

    /**
     * 默认反填以成本账簿的币别和成本账簿的当前核算期间
     */
    private void setPeriodAndCurrency() {
        //成本账簿
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        // Without a book the currency is cleared and the period is left as it is.
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getModel().setValue("currency", null);
        } else {
            Long costAccountId = costAccountObj.getLong("id");
            //获取成本核算的当前核算期间对象
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            // When the book has no current period, currency is cleared and the period is left
            // unchanged. Otherwise currency comes from the book and the period field gets only the
            // current period id.
            if (curPeriod == null) {
                //币别
                this.getModel().setValue("currency", null);
            } else {
                //币别
                this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
                //当前期间
                this.getModel().setValue(PERIOD, new Object[]{curPeriod.getLong("id")});
            }
        }

    }

    /**
     * 反填核算组织
     * 如果当前组织是财务组织且在当前核算组织范围中，按当前组织反填
     */
    private void setOrg() {
        // Runs only while org is empty, so an org that is already present is kept. The login org
        // is filled in only if it has org function "10" and is among the accounting orgs of this
        // entity and app.
        if (this.getModel().getValue("org") == null) {
            Long orgId = RequestContext.get().getOrgId();
            //获取当前组织是否为财务组织
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            //核算组织
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            if (orgIds.contains(orgId)) {
                //登录组织在实时核算组织中
                this.getModel().setValue("org", orgId);
                this.getView().updateView("org");
            }
        }

    }

    /**
     * Passes edits on to dependent fields. A new org clears book, currency and every narrowing
     * filter before a book is resolved again; a new book fills currency and period again; a new
     * bill type clears work order numbers picked for the previous type. Only the first entry of
     * the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "org":
                setCostAccount(newValue);
                //清空过滤条件
                setOther();
                //反填成本账簿
                setCostAccount();
                break;
            case "costaccount":
                setPeriodAndCurrency();
                break;
            case "srcbilltype":
                this.getModel().setValue("probillno", null);
                break;
        }
    }

    /**
     * Clears the book, currency and every narrowing filter that depends on the org; the period
     * field is not cleared here.
     */
    private void setOther() {
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue("currency", null);
        this.getModel().setValue("fcostcenter", null);
        this.getModel().setValue("fcostobject", null);
        this.getModel().setValue("srcbilltype", null);
        this.getModel().setValue("probillno", null);
        this.getModel().setValue("fmaterial", null);
    }

    /**
     * When the form is opened with a non-empty "custparam" JSON string, the filter is filled from
     * it and the query runs at once; otherwise the form waits for the user.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        String customParams = (String) reportShowParameter.getCustomParams().get("custparam");
        if (customParams == null || CadEmptyUtils.isEmpty(customParams)) {
            return;
        }
        JSONObject calcParamJs = JSONObject.fromObject(customParams);
        assignQueryValAndSearch(calcParamJs);
    }

    //过滤参数赋值
    private void assignQueryValAndSearch(JSONObject customParams) {
        // Reads the keys "orgId" and "costAccountId". For example,
        // {"orgId":100,"costAccountId":200} sets org 100 and book 200, after which currency and
        // the current period are derived from book 200. The filter panel is refreshed before
        // endInit and the search is triggered last, after the values are in place.
        this.getModel().beginInit();
        //核算组织
        Object org = customParams.get("orgId");
        if (org != null) {
            this.getModel().setValue("org", org);
        }
        //成本账簿
        Object costAccount = customParams.get("costAccountId");
        if (costAccount != null) {
            this.getModel().setValue("costaccount", costAccount);
        }
        //获得成本账簿对象
        setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("costaccount"));
        this.getView().updateView("reportfilterap");
        this.getModel().endInit();
        ReportFilter reportFilter = this.getControl("reportfilterap");
        reportFilter.search();
    }


    /**
     * 成本中心过滤：
     * 1、核算组织要求是成本中心核算组织
     * 2、启用为是
     */
    private QFilter[] getCostCenterFilter() {
        // Every result is limited to orgduty 4 and enable "1"; the remaining conditions depend on
        // org and book.
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        // Without an org, cost centers of every accounting org in the current system are allowed;
        // an empty org list adds no org condition.
        if (org == null) {
            //过滤当前账套组织下所有的成本中心
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            if (!CollectionUtils.isEmpty(orgIds)) {
                orgdutyFilter.and(new QFilter("accountorg", "in", orgIds));
            }
        } else {
            // When a book is set and isEliminPrice is true for it, the group cost center filter
            // for that org and book is used; otherwise the plain cost center filter for the org is
            // used without a book.
            if (costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
                //核算组织+成本账簿 做过滤：核算组织拥有此成本账簿的使用
                QFilter grpFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costAccount.getLong("id"), this.getView().getFormShowParameter().getAppId(),this.getBillEntityId());
                orgdutyFilter.and(grpFilter);
            } else {
                QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, this.getView().getFormShowParameter().getAppId(),this.getBillEntityId());
                orgdutyFilter.and(costCenterFilter);
            }
        }
        orgdutyFilter.and("enable", "=", "1");
        return new QFilter[]{orgdutyFilter};
    }

    /**
     * 成本对象过滤：
     * 1、成本账簿与成本核算对象维度的成本账簿相同
     * 2、成本中心包含在计算结果表的成本中心当中
     */
    private List<QFilter> getCostObjectFilter() {
        // Returns separate filters that the lookup applies together, each added only when its
        // input is present. With no org, book or cost center chosen, only the current-system org
        // filter remains, and even that is dropped when the org list is empty.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("fcostcenter");
        Set<Long> costCenterIds = new HashSet<>(16);

        // Ids of the chosen cost centers come from the fbasedataid of each multi-select row; the
        // set drops duplicates.
        for (DynamicObject row : rows) {
            DynamicObject costCenter = row.getDynamicObject("fbasedataid");
            costCenterIds.add((Long) costCenter.getPkValue());
        }
        List<QFilter> filters = new ArrayList<>(10);
        if (org != null) {
            QFilter orgFilter;
            // With a book for which isEliminPrice is true, the org is matched on grporg, otherwise
            // on org.
            if (costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
                orgFilter = new QFilter("grporg", "=", org.getPkValue());
            } else {
                orgFilter = new QFilter("org", "=", org.getPkValue());
            }
            filters.add(orgFilter);
        } else {
        	List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), this
					.getView().getFormShowParameter().getAppId());
            if (!CollectionUtils.isEmpty(orgIds)) {
            	filters.add(new QFilter("org", "in", orgIds));
            }
        }
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            QFilter costCenterFilter = new QFilter("costcenter", "in", costCenterIds);
            filters.add(costCenterFilter);
        }
        if (null != costAccount) {
            QFilter costAccountFilter = new QFilter("costaccount", "=", costAccount.getLong("id"));
            filters.add(costAccountFilter);
        }
        return filters;
    }

    private QFilter getCostAccountFilter() {
        // Requires org to be set, which the book lookup listener checks. Keeps the org's standard
        // cost books whose accountcosttype is also "A"; when none qualify, the in-filter receives
        // an empty array.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        //启用标准成本的组织
        List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgStdCostAccount((Long) org.getPkValue(),this.getView().getFormShowParameter().getAppId());
        List<Long> costAccountId = new ArrayList<>(12);
        QFilter filter = new QFilter("id", "in", orgUseCostAccountIds);
        QFilter typeFilter = new QFilter("accountcosttype", "=", "A");
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query("cal_bd_costaccount", "id,accountcosttype", new QFilter[]{filter, typeFilter});
        if (!dynamicObject.isEmpty()) {
            for (DynamicObject object : dynamicObject) {
                costAccountId.add(object.getLong("id"));
            }
        }
        return new QFilter("id", "in", costAccountId.toArray());
    }

    /**
     * 按核算组织默认反填成本账簿
     */
    private void setCostAccount(Object org) {
        // Receives the new org value. When no book is found, both book and period are cleared. A
        // book that is found is set only when StartCostHelper.isInit reports it for the current
        // app; otherwise the book field is left as it was.
        if (org == null) {
            return;
        }
        DynamicObject orgDO = (DynamicObject) org;
        Long mainBookId = OrgHelper.getCostAccountByAccoutOrg(orgDO.getLong("id"));
        if (mainBookId == null || mainBookId == 0) {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue(PERIOD, null);
        } else {
            boolean isInit = StartCostHelper.isInit(mainBookId, AppIdHelper.getCurAppNum(this.getView()));
            if (isInit) {
                this.getModel().setValue("costaccount", mainBookId);
            }
        }
    }

    /**
     * 默认反填以成本账簿的币别和成本账簿的当前核算期间
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        // Sets currency from CalcRptHelper for the given book and then sets the current period; a
        // null book changes nothing.
        if (costAccount == null) {
            return;
        }
        DynamicObject costAccountDO = (DynamicObject) costAccount;
        //币别
        Long currency = CalcRptHelper.getCurrency(costAccountDO);
        this.getModel().setValue("currency", currency);

        //当前期间
        setPeriod();
    }

    private void setPeriod() {
        // Needs both org and book. A null or 0 period id from CalcRptHelper leaves the period
        // field unchanged; otherwise the field holds just that one period.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (org == null || costaccount == null) {
            return;
        }
        long orgId = org.getLong("id");
        long costAccountId = costaccount.getLong("id");
        Long currPeriod = CalcRptHelper.getCurrPeriod(orgId, costAccountId);
        if (currPeriod == null || currPeriod == 0L) {
            return;
        }
        this.getModel().setValue(PERIOD, new Object[]{currPeriod});
    }


    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        // Hides and renames columns each time the grid columns are built, so the detail checkbox
        // takes effect on the next build. Top-level columns are checked against both key lists;
        // for example, "submaterial" is in both and is always hidden there, while the same key
        // inside a column group is hidden only while the detail checkbox is off. Two name columns
        // get fixed captions, and the grid is refreshed at the end.
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        List<String> detailHideFields = getHideLists(detailStr);
        List<String> hideFields = getHideLists(hideStr);
        boolean isShowMaterialDetail = this.getModel().getDataEntity().getBoolean(SHOW_MAT_DETAIL);
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                if (hideFields.contains(key)) {
                    reportColumn.setHide(true);
                }
                if (!isShowMaterialDetail && detailHideFields.contains(key)) {
                    reportColumn.setHide(true);
                }
                if (key.equals("costobject_ref_name")) {
                    reportColumn
                            .setCaption(new LocaleString(ResManager.loadKDString("成本核算对象名称", "RealTimeCalcResultRptFormPlugin_1", "macc-aca-report")));
                }
                if (key.equals("costcenter_ref_name")) {
                    reportColumn
                            .setCaption(new LocaleString(ResManager.loadKDString("成本中心名称", "RealTimeCalcResultRptFormPlugin_2", "macc-aca-report")));
                }

            } else if (obj instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) obj;
                List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
                // Group children are checked only against the detail list; children that are not
                // plain columns are skipped.
                for (int index = 0; index < reportColumns.size(); index++) {
                    Object column = reportColumns.get(index);
                    if (!(column instanceof ReportColumn)) {
                        continue;
                    }
                    ReportColumn col = (ReportColumn) column;
                    String key = col.getFieldKey();
                    if (!isShowMaterialDetail && detailHideFields.contains(key)) {
                        col.setHide(true);
                    }
                }
            }
        }
        this.getView().updateView("reportlistap");
    }

    private List<String> getHideLists(String[] strings) {
        // Copies the array into a list so contains can be used.
        List<String> hideFiles = new ArrayList<>(strings.length);
        hideFiles.addAll(Arrays.asList(strings));
        return hideFiles;
    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        // Only delegates to the base class.
        super.formatDisplayFilterField(evt);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Rejects a query unless a period or work order numbers are given and org, book and
        // currency are all set; each failure shows its own tip. On success the built parameter is
        // stored in the query's custom params under the fully qualified name of
        // RealTimeCalcResultParam.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        DynamicObjectCollection period = dataEntity.getDynamicObjectCollection(PERIOD);
        String proBillNo = dataEntity.getString("probillno");
        if (CadEmptyUtils.isEmpty(period) && CadEmptyUtils.isEmpty(proBillNo)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请填写核算期间或工单编号。", "RealTimeCalcResultRptFormPlugin_7", "macc-aca-report"));
            return false;
        }
        if (CadEmptyUtils.isEmpty(org) || CadEmptyUtils.isEmpty(costAccount) || CadEmptyUtils.isEmpty(currency)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("有必填内容未填写。", "RealTimeCalcResultRptFormPlugin_3", "macc-aca-report"));
            return false;
        }
        RealTimeCalcResultParam calcResultParam = buildCalcResultParam(dataEntity);
        getQueryParam().getCustomParam().put(RealTimeCalcResultParam.class.getName(), calcResultParam);
        return true;
    }

    private RealTimeCalcResultParam buildCalcResultParam(DynamicObject dataEntity) {
        // Copies the filter panel into a RealTimeCalcResultParam. Ids of multi-select fields come
        // from each row's fbasedataid, and an empty field leaves the matching setter uncalled,
        // except for work order numbers.
        RealTimeCalcResultParam calcResultParam = new RealTimeCalcResultParam();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            calcResultParam.setOrgId(org.getLong("id"));
        }

        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (!CadEmptyUtils.isEmpty(costAccount)) {
            calcResultParam.setCostAccountId(costAccount.getLong("id"));
        }

        DynamicObject currency = dataEntity.getDynamicObject("currency");
        if (!CadEmptyUtils.isEmpty(currency)) {
            calcResultParam.setCurrencyId(currency.getLong("id"));
        }

        MulBasedataDynamicObjectCollection periods =
                (MulBasedataDynamicObjectCollection) this.getModel().getValue(PERIOD);
        if (!CadEmptyUtils.isEmpty(periods)) {
            calcResultParam.setPeriodIds(periods.stream()
                    .map(period -> period.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList()));
        }

        String proBillNo = dataEntity.getString("probillno");
        //将分号分隔的工单编号拆分为列表
        List<String> proBillNumbers=new ArrayList<>();
        // For example, "MO1;MO2" becomes ["MO1","MO2"]; an empty field still sets an empty list,
        // never null.
        if (!CadEmptyUtils.isEmpty(proBillNo)) {
        	proBillNumbers.addAll( Arrays.asList(proBillNo.split(";")));
        }
        calcResultParam.setProBillNumbers(proBillNumbers);
		String bizStatus = (String) this.getModel().getValue("bizstatus");
		// An empty business status, or "ALL" in any letter case, leaves the status unset.
		if (!CadEmptyUtils.isEmpty(bizStatus) && !"ALL".equalsIgnoreCase(bizStatus)) {
			calcResultParam.setBizStatus(bizStatus);
		}

        MulBasedataDynamicObjectCollection costCenterCollection =
                (MulBasedataDynamicObjectCollection) this.getModel().getValue("fcostcenter");
        if (!CadEmptyUtils.isEmpty(costCenterCollection)) {
            calcResultParam.setCostCenterIds(costCenterCollection.stream()
                    .map(costCenter -> costCenter.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList()));
        }

        MulBasedataDynamicObjectCollection costObjectCollection =
                (MulBasedataDynamicObjectCollection) this.getModel().getValue("fcostobject");
        if (!CadEmptyUtils.isEmpty(costObjectCollection)) {
            calcResultParam.setCostObjectIds(costObjectCollection.stream()
                    .map(costObject -> costObject.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList()));
        }

        MulBasedataDynamicObjectCollection materialCollection =
                (MulBasedataDynamicObjectCollection) this.getModel().getValue("fmaterial");
        if (!CadEmptyUtils.isEmpty(materialCollection)) {
            calcResultParam.setMaterialIds(materialCollection.stream()
                    .map(material -> material.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList()));
        }
        boolean showMatDetail = dataEntity.getBoolean(SHOW_MAT_DETAIL);
        calcResultParam.setShowMatDetail(showMatDetail);
        boolean mergeSame = dataEntity.getBoolean("mergesame");
        calcResultParam.setMergeSame(mergeSame);
        return calcResultParam;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Writes one operation log entry per query under entity aca_calcresultnew, passing the
        // model along.
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "RealTimeCalcResultRptFormPlugin_4", "macc-aca-report");
        String checkType = ResManager.loadKDString("成本计算单查询", "RealTimeCalcResultRptFormPlugin_5", "macc-aca-report");
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "aca_calcresultnew", getModel());

    }


    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // Only when merging of identical rows is on are the CLEAR_P and CLEAR_MAT_P fields blanked
        // in the returned rows; each array is passed in both argument positions.
        if (!this.getModel().getDataEntity(true).getBoolean("mergesame")) {
            return;
        }
        ReportUtils.clearFileNameValue(CLEAR_P, rowData, CLEAR_P);
        ReportUtils.clearFileNameValue(CLEAR_MAT_P, rowData, CLEAR_MAT_P);
    }

}
