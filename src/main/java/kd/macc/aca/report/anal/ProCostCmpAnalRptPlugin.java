/*
 * Drives the query form of a product cost comparison report. The selected cost account (book) is
 * the shared state everything else hangs on: its calculation organization scopes the cost center,
 * period and product lookups, and it supplies the default currency and period. Changing the book
 * resets its dependent fields, and the display toggles are kept consistent with each other. The
 * code also defaults the book when the form binds, checks the required filters before a query and
 * export permission before an export, and logs each query. Once columns are built, it hides them
 * according to the toggles, and the calcrecord field opens a modal picker whose result is written
 * back into it.
 */
package kd.macc.aca.report.anal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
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
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

public class ProCostCmpAnalRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Obtained once per plugin instance and used only by afterQuery to write the query log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Row field keys handed to ReportUtils.clearFileNameValue in processRowData; the same array is
     * passed as both the first and third argument.
     */
    private static String[]CLEAR_STR_PRODUCT=new String[]{"product", "baseunit", "auxpty", "version"};
    private static String[]CLEAR_STR_COSTOBJECT=new String[]{"costobject"};
    /**
     * Top-level columns hidden when showcostobject is off and explicitly unhidden when it is on.
     */
    private static String[] COSTOBJECT_STR = {"costobject", "costobjectname", "srcbillnumber", "srcbillrow"};
    /**
     * Element columns; hidden only when showsubelement is off and never unhidden here.
     */
    private static String[] ELE_STR = {"element", "elementname", "subelement", "subelementname"};
    /**
     * Material detail columns, hidden whenever showmaterialdetail is off, including inside column
     * groups; subproject and subwbs belong here as well.
     */
    private static String[] MAT_STR = {"submaterial", "submaterialname", "matmodelnum", "matbaseunit", "matauxpty", "matversion", "comuse", "price", "convqty", "convamt"
            , "cmpcomuse", "cmpprice", "cmpconvqty", "cmpconvamt", "matqtydiff", "matamtdiff", "alldiff","subproject","subwbs"};
    
    /**
     * Summary amount columns, hidden when material detail is shown; afterCreateColumn works on a
     * copy, which may gain subproject and subwbs.
     */
    private static String[] UN_MAT_STR = {"convamtshow", "cmpconvamtshow","alldiffshow"};
    /**
     * @return 单据标识（标准标识）
     */
    protected String getBillEntityId() {
        // Name of the model's entity type, passed to the organization and cost center helpers as
        // the entity to scope by.
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lets click() receive clicks on the calcrecord text field and open the picker.
        this.addClickListeners("calcrecord");
        BasedataEdit costAccount = this.getControl("costaccount");
        // This plugin is the F7 listener for all five lookups; beforeF7Select routes each one by
        // property name.
        costAccount.addBeforeF7SelectListener(this);
        BasedataEdit costcenter = this.getControl("costcenter");
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit curPeriod = this.getControl("period");
        curPeriod.addBeforeF7SelectListener(this);
        BasedataEdit products = this.getControl("products");
        products.addBeforeF7SelectListener(this);
        BasedataEdit costType = this.getControl("costtype");
        costType.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        // Lookups other than the five registered ones get no extra filter.
        switch (fieldName) {
            case "costaccount":
                this.filterCostaccount(evt);
                break;
            case "costcenter":
                this.filterCostcenter(evt);
                break;
            case "period":
                this.filterPeriod(evt);
                break;
            case "products":
                this.filterProducts(evt);
                break;
            case "costtype":
                this.filterCosttype(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Limits the cost account lookup to books whose calorg is among the organizations
     * OrgHelper.getCurrAccountOrg returns for this entity and app. When that list is empty, or
     * StartCostHelper returns no filter, the always-false filter "1=0" is added so the lookup
     * shows nothing.
     */
    private void filterCostaccount(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        List<Long> acctOrgs = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            qFilters.add(QFilter.of("1=0"));
            return;
        }
        QFilter costAccountFilter = StartCostHelper.getIsinitCostAccountFilter(this.getView().getFormShowParameter().getAppId());
        if(costAccountFilter==null){
            qFilters.add(QFilter.of("1=0"));
            return;
        }
        // Narrows the book filter from StartCostHelper to the allowed calculation organizations
        // before it is added.
        costAccountFilter.and(new QFilter("calorg", "in", acctOrgs));
        qFilters.add(costAccountFilter);
    }

    /**
     * Needs a book first; otherwise it shows a tip and cancels the lookup. A book for which
     * GroupCostHelper.isEliminPrice is true gets the group cost center filter; any other book gets
     * the ordinary cost center filter for its calorg. The orgduty filter is added in both cases.
     */
    private void filterCostcenter(BeforeF7SelectEvent evt) {
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProCostCmpAnalRptPlugin_0", "macc-aca-report", new Object[0]));
            evt.setCancel(true);
            return;
        }
        Long orgId = costAccountObj.getLong("calorg.id");
        ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
        if (GroupCostHelper.isEliminPrice(costAccountObj.getLong("id"))) {
            QFilter grpFilter = GroupCostHelper.getCostCenterFilter(orgId, costAccountObj.getLong("id"), this.getView().getFormShowParameter().getAppId(),this.getBillEntityId());
            qFilters.add(grpFilter);
        } else {
            QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(orgId, null, this.getView().getFormShowParameter().getAppId(),this.getBillEntityId());
            qFilters.add(costCenterFilter);
        }
        qFilters.add(showOrgDutyFilter);
    }

    /**
     * Needs a book first, then adds the period filter StartCostHelper builds from the app, the
     * book's calorg and the book id.
     */
    private void filterPeriod(BeforeF7SelectEvent evt) {
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProCostCmpAnalRptPlugin_0", "macc-aca-report", new Object[0]));
            evt.setCancel(true);
            return;
        }
        Long orgId = costAccountObj.getLong("calorg.id");
        ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgId, costAccountObj.getLong("id")));
    }

    /**
     * Needs a book first, then restricts products with the material base data filter for the
     * book's single calorg.
     */
    private void filterProducts(BeforeF7SelectEvent evt) {
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProCostCmpAnalRptPlugin_0", "macc-aca-report", new Object[0]));
            evt.setCancel(true);
            return;
        }
        Long orgId = costAccountObj.getLong("calorg.id");
        ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(orgId)));
    }

    /**
     * Needs a book first. Unlike the other lookups, it replaces the list filter through setFilter
     * instead of adding to the QFilter list. It excludes CommonConstant.ACA_COST_TYPE_ID, keeps
     * type "1" only, and requires the cost type's currency to equal the form's currency, which
     * setPeriodAndCurrency fills from the book.
     */
    private void filterCosttype(BeforeF7SelectEvent evt) {
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProCostCmpAnalRptPlugin_0", "macc-aca-report", new Object[0]));
            evt.setCancel(true);
            return;
        }
        DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
        ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
        QFilter filter = new QFilter("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
        filter.and(new QFilter("type", "=", "1"));
        filter.and(new QFilter("currency", "=", currencyObj.get("id")));
        filterParameter.setFilter(filter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Changing the book refreshes currency and period, clears the fields scoped by the old
        // book, and re-evaluates whether viewsubitem may be shown. The three toggles follow fixed
        // rules: showmaterialdetail and viewsubitem exclude each other, either one turns
        // showsubelement on, and turning showsubelement off turns both off. Each nested setValue
        // writes a value that takes the do-nothing path of its own branch, so the cascade stops.
        // For example, ticking viewsubitem while showmaterialdetail is on sets showsubelement to
        // true and showmaterialdetail to false.
        switch (propertyName) {
            case "costaccount":
                this.setPeriodAndCurrency();
                this.getModel().setValue("costcenter", null);
                this.getModel().setValue("products", null);
                this.getModel().setValue("costtype", null);
                this.setViewSubItem();
                break;
            case "showmaterialdetail":
                Boolean showMaterialDetail =(Boolean) this.getModel().getValue("showmaterialdetail");
                if(showMaterialDetail){
                    this.getModel().setValue("showsubelement", Boolean.TRUE);
                    Boolean viewsubitem = (Boolean) this.getModel().getValue("viewsubitem");
                    if(viewsubitem){
                        this.getModel().setValue("viewsubitem", Boolean.FALSE);
                    }
                }
                break;
            case "viewsubitem":
                Boolean viewsubitem = (Boolean) this.getModel().getValue("viewsubitem");
                if(viewsubitem){
                    this.getModel().setValue("showsubelement", Boolean.TRUE);
                    Boolean showmaterialdetail = (Boolean) this.getModel().getValue("showmaterialdetail");
                    if(showmaterialdetail){
                        this.getModel().setValue("showmaterialdetail", Boolean.FALSE);
                    }
                }
                break;
            case "showsubelement":
                Boolean showsubelement = (Boolean) this.getModel().getValue("showsubelement");
                if(!showsubelement){
                    this.getModel().setValue("showmaterialdetail", Boolean.FALSE);
                    this.getModel().setValue("viewsubitem", Boolean.FALSE);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        // A book already present, such as one carried in by the form, is kept; defaulting happens
        // only when the field is empty.
        super.beforeBindData(e);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.setCostAccount();
            this.setPeriodAndCurrency();
        }
        // Runs on every bind so the visibility of viewsubitem always matches the current book.
        this.setViewSubItem();
    }

    /**
     * viewsubitem is visible only when a book is selected and
     * CostaccountHelper.getCostElementByCostAccount returns true for it. Otherwise the value is
     * forced to false on the data entity, so a hidden checkbox cannot stay ticked and still show
     * up in the filter summary.
     */
    private void setViewSubItem() {
        boolean viewSubitem = false;
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (null != costAccountObj) {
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
        String str = evt.getFormatedFilterString();
        boolean viewsubitem = this.getModel().getDataEntity().getBoolean("viewsubitem");
        if (viewsubitem) {
            str = str.concat(ResManager.loadKDString("; 显示分项数据：是", "ProCostCmpAnalRptPlugin_5", "macc-aca-report", new Object[0]));
        }
        evt.setFormatedFilterString(str);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        List<String> pros = Lists.newArrayList(new String[]{"costaccount", "period", "costtype"});
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "ProCostCmpAnalRptPlugin_1", "macc-aca-report", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccount)) {
            costAccount = this.getQueryParam().getFilter().getDynamicObject("costaccount");
        }
        // Without a cost account, chosen or of the last query, there is no organization to check
        // against, so the operation proceeds unchecked.
        if (CadEmptyUtils.isEmpty(costAccount)) {
            return;
        }
        Long orgId = costAccount.getLong("calorg.id");
        // Any other operation key passes through without a permission check.
        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
            if (PermItemCheckHelper.isPerm("aca_procostcmpanlrpt", "47150e89000000ac", orgId)) {
                return;
            }
            this.getView().showErrorNotification(ResManager.loadKDString("无引出权限，请联系管理员。", "ProCostCmpAnalRptPlugin_2", "macc-aca-report", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "ProCostCmpAnalRptPlugin_3", "macc-aca-report", new Object[0]);
        String checkType = ResManager.loadKDString("产品实际/标准成本对比分析", "ProCostCmpAnalRptPlugin_4", "macc-aca-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, "aca_procostcmpanlrpt", this.getModel());
    }

    @Override
    public void processRowData( String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData( gridPK, rowData, queryParam);
        ReportUtils.clearFileNameValue(CLEAR_STR_PRODUCT,rowData,CLEAR_STR_PRODUCT);
        ReportUtils.clearFileNameValue(CLEAR_STR_COSTOBJECT,rowData,CLEAR_STR_COSTOBJECT);
    }
    

    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        List<String> costObjectHideFields = new ArrayList<>(Arrays.asList(COSTOBJECT_STR));
        List<String> eleHideFields = new ArrayList<>(Arrays.asList(ELE_STR));
        List<String> matHideFields = new ArrayList<>(Arrays.asList(MAT_STR));
        List<String> unMatHideFields = new ArrayList<>(Arrays.asList(UN_MAT_STR));
        Boolean showCostObject = this.getModel().getDataEntity().getBoolean("showcostobject");
        Boolean showSubelement = this.getModel().getDataEntity().getBoolean("showsubelement");
        Boolean showMaterialDetail = this.getModel().getDataEntity().getBoolean("showmaterialdetail");
        // The background parameter defaults to "1". Any other value adds subproject and subwbs to
        // the summary list, so top-level columns with those keys are hidden whether material
        // detail is on (summary list) or off (detail list).
        Boolean showSubProjectWbs = "1".equals(CadBgParamUtils.getCadBgParamForString("showsubprojectwbs", "1"));
        if (!showSubProjectWbs) {
            unMatHideFields.add("subproject");
            unMatHideFields.add("subwbs");
        }

        while(it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                if (!showCostObject) {
                    if (costObjectHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                } else {
                    if (costObjectHideFields.contains(key)) {
                        reportColumn.setHide(false);
                    }
                }
                if (!showSubelement) {
                    if (eleHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }
                if (showMaterialDetail){
                    if (unMatHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }else{
                    if (matHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }
                // A plain column is done here; the group branch below applies only to
                // ReportColumnGroup.
                continue;
            }
            if (obj instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup)obj;
                List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();

                for (int index=0;index<reportColumns.size();index++) {
                    Object column = reportColumns.get(index);
                    if (column instanceof ReportColumn) {
                        ReportColumn col = (ReportColumn) column;
                        String key = col.getFieldKey();
                        if (!showMaterialDetail) {
                            if (matHideFields.contains(key)) {
                                col.setHide(true);
                            }
                        }
                    }
                }
            }
        }
        // Refreshes the report grid so the hide flags set above take effect.
        this.getView().updateView("reportlistap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (!(source instanceof TextEdit)) {
            return;
        }
        TextEdit textEdit = (TextEdit)source;
        String key = textEdit.getKey();
        if("calcrecord".equals(key)) {
            this.showSelectPage(key);
        }
    }
    /**
     * Needs a cost type; without one it shows a tip and opens nothing. It opens the
     * cad_stdcalcrecord_text form as a modal, passing the cost type id and the ids of the selected
     * products. The id list is empty when no products are chosen.
     */
    private void showSelectPage(String actionId) {
        DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
        if (costtype==null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“成本类型”。", "ProCostCmpAnalRptPlugin_6", "macc-aca-report", new Object[0]));
            return;
        }
       List<Long> pickedMaterialIds=Lists.newArrayList();
        DynamicObjectCollection  mulMaterial = this.getModel().getDataEntity().getDynamicObjectCollection("products");
        if (mulMaterial!=null && mulMaterial.size()>0){
            // Each row of the multi-select products collection holds the chosen material under
            // fbasedataid, so the material id is read from there.
            List<Long> materialIds = mulMaterial.stream().map(obj -> {
                return obj.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList());
            if (!CadEmptyUtils.isEmpty(materialIds)){
                pickedMaterialIds.addAll(materialIds);
            }
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_stdcalcrecord_text");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("costTypeId",costtype.get("id"));
        fsp.setCustomParam("materialIds",pickedMaterialIds);
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(fsp);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        if(returnDataObj instanceof Map){
            Map<String,Object> returnData = (Map<String, Object>) returnDataObj;
            String value = String.valueOf(returnData.get("content"));
            String operateType = String.valueOf(returnData.get("operateType"));
            if ("btnok".equals(operateType)){
                value = value.replaceAll("\n",",");
                this.getModel().setValue(actionId, value);
            }

        }else if(returnDataObj instanceof String){
            String value = (String)returnDataObj;
            this.getModel().setValue(actionId, value);
        }
    }

    /**
     * Defaults the book from the request's current organization. This happens only if that
     * organization passes the function check for "10" and is among the accounting organizations
     * allowed for this entity and app. A helper result of 0 for the "aca" app means no book, so
     * the field is cleared.
     */
    private void setCostAccount() {
        Long orgId = RequestContext.get().getOrgId();
        boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
        if (!isAccounting) {
            return;
        } else {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            if (orgIds.contains(orgId)) {
                Long mainBookId = AcaCostAccountHelper.getCostAccountByAccoutOrg(orgId, "aca");
                if (mainBookId != 0L) {
                    this.getModel().setValue("costaccount", mainBookId);
                } else {
                    this.getModel().setValue("costaccount", null);
                }

                // Refreshes the control so the value set on the model appears on the form.
                this.getView().updateView("costaccount");
            }
        }
    }

    /**
     * With no book, both period and currency are cleared. Otherwise currency comes from the book
     * and period is the book's current period from PeriodHelper, or empty when there is none.
     */
    private void setPeriodAndCurrency() {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccount)) {
            this.getModel().setValue("period", null);
            this.getModel().setValue("currency", null);
        } else {
            this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccount));
            Long costAccountId = costAccount.getLong("id");
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (curPeriod == null) {
                this.getModel().setValue("period", null);
            } else {
                this.getModel().setValue("period", curPeriod);
            }
        }
    }
}
