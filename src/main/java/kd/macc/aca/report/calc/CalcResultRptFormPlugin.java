/*
 * Drives the filter panel and result grid of a cost calculation report. It narrows base-data
 * pickers by the chosen accounting organisation and cost book, fills default organisation, book,
 * period and currency, and keeps the chosen summary columns, sub-item switch, quantity columns and
 * filter fields consistent with one another. The shared state is the form model, whose fields
 * these methods read and write, some of them between beginInit and endInit. On open,
 * beforeBindData sets defaults and afterBindData applies a JSON custparam and may start the search
 * at once. Before each query, verifyQuery checks required fields and stores a CalcResultParam in
 * the query's custom parameters; processRowData then blanks chosen dimension values when mergesame
 * is set. Export is gated by a permission check, and clicking a cost object cell opens a process
 * cost report for that object.
 */
package kd.macc.aca.report.calc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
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
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.core.tpl.IFilter;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.aca.report.calc.model.CalcResultParam;
import kd.macc.aca.report.calc.model.CalcResultRptConstants;
import kd.macc.aca.report.helper.ReportRptHelper;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 成本计算单报表插件
 */
public class CalcResultRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Only afterQuery uses this service, to record each completed query in the operation log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * PERIOD is the multi-valued period field key; the next three name the sub-item switch and the
     * sub-material and sub-element filter fields.
     */
    private static final String PERIOD = "fperiod";
    private static final String VIEWSUBITEM = "viewsubitem";
    private static final String FSUBMATERIAL = "fsubmaterial";
    private static final String FSUBELEMENT = "fsubelement";
    /**
     * Prefixes of filter-grid field names that afterCreateNewData hides. filterGrid matches with
     * startsWith, so "auxpty" also hides a field such as "auxpty.name", and "unit" hides any field
     * whose name begins with "unit". "material.baseunit" hides only the base-unit path and leaves
     * other "material" fields in the grid.
     */
    private static final List<String> FILTER_NOTCONTAIN_FIELDS = Arrays.asList(
    		new String[] { "element", 
    				"submaterial", 
    				"subelement", 
    				"material.baseunit", 
    				"auxpty", 
    				"unit", 
    				"closestatus",
    				"qcostobject",
    				"submatmodelnum",
    				"submatunit",
    				"submatauxpty",
    				"submatversion"
    		});

    /**
     * The model's entity name is the key for the account-org lookup, the report configuration, the
     * cost-centre filter and the export permission check, so a form reusing this plugin gets all
     * of those looked up under its own name.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Routes the F7 picker of nine filter fields to beforeF7Select, which tells them apart by
     * property name, and the report list's hyperlinks to hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit costObject = this.getControl("fcostobject");
        costObject.addBeforeF7SelectListener(this);
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
        BasedataEdit calPeriod = this.getControl(PERIOD);
        calPeriod.addBeforeF7SelectListener(this);
        BasedataEdit costCenter = this.getControl("fcostcenter");
        costCenter.addBeforeF7SelectListener(this);
        BasedataEdit products = this.getControl("fmaterial");
        products.addBeforeF7SelectListener(this);
        BasedataEdit fsubmaterial = this.getControl(FSUBMATERIAL);
        fsubmaterial.addBeforeF7SelectListener(this);
        BasedataEdit manuOrg = this.getControl("fmanuorg");
        manuOrg.addBeforeF7SelectListener(this);
        MulBasedataEdit mulprofitcenter = this.getControl("mulprofitcenter");
        mulprofitcenter.addBeforeF7SelectListener(this);
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }


    /**
     * Each case appends QFilters to the filter list the picker already carries, so filters set
     * elsewhere are kept. Where a field needs the organisation or cost book first, the case shows
     * a tip and cancels the picker instead of opening an unfiltered list, because the filter code
     * that follows reads those values without null checks.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    	String name = beforeF7SelectEvent.getProperty().getName();
        // The cast assumes every F7 handled here opens a list form.
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

        switch (name) {
            case "org": {
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter())
                        .getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // Limits the org picker to the accounting orgs returned for this entity and app;
                // setOrg checks the user's current org against the same list.
                List orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                qFilters.add(new QFilter("id", "in", orgIds));
                break;
            }
            case "fcostobject": {
                DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
                DynamicObject costAccountObj = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (orgObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CalcResultRptFormPlugin_0", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                if (costAccountObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CalcResultRptFormPlugin_6", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter())
                        .getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // getCostObjectFilter reads the org and book ids directly, so both guards above
                // must stay ahead of this call.
                qFilters.addAll(this.getCostObjectFilter());
                break;
            }
            case "costaccount": {
                DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
                if (orgObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CalcResultRptFormPlugin_0", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // getCostAccountFilter reads the org's primary key with no null check, which the
                // guard above covers.
                QFilter costAccountFilter = this.getCostAccountFilter();
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(costAccountFilter);
                break;
            }
            case PERIOD: {
                DynamicObject costAccountObj = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (costAccountObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CalcResultRptFormPlugin_6", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                QFilter periodFilter = this.getPeriodFilter();
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter())
                        .getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // Adjustment periods are excluded whatever else is chosen. The period-type filter
                // is added only when getPeriodFilter finds both org and book; only the book is
                // checked here, so with no org the list is limited just by the adjustment flag.
                qFilters.add(new QFilter("isadjustperiod", "=", Boolean.valueOf(false)));
                if (periodFilter != null) {
                    qFilters.add(periodFilter);
                }
                break;
            }
            case "fcostcenter": {
                DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
                DynamicObject costAccountObj = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (orgObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CalcResultRptFormPlugin_0", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (costAccountObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CalcResultRptFormPlugin_6", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();

                // 集团成本账簿按集团规则过滤成本中心
                boolean isEliminPrice = GroupCostHelper.isEliminPrice(costAccountObj.getLong("id"));
                if (isEliminPrice) {
                    // For a group book the GroupCostHelper filter is narrowed to enabled centres
                    // with orgduty 4, the same two conditions getCostCenterFilter adds on the
                    // normal path, and the method returns so the normal filter is not added as
                    // well.
                    QFilter grpFilter = GroupCostHelper.getCostCenterFilter(orgObj.getLong("id"), costAccountObj.getLong("id"),
                            this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    grpFilter.and("enable", "=", "1");
                    grpFilter.and("orgduty", "=", Long.valueOf(4L));
                    qFilters.add(grpFilter);
                    return;
                }

                qFilters.addAll(Arrays.asList(this.getCostCenterFilter()));
                break;
            }
            // Products and sub-materials share one material base-data filter scoped only to the
            // chosen accounting org; the cost book is not required for these two pickers.
            case "fmaterial": 
            case FSUBMATERIAL: {
                DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
                if (orgObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CalcResultRptFormPlugin_0", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Long orgId = orgObj.getLong("id");
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter())
                        .getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(orgId)));
                break;
            }
            case "fmanuorg": {
                DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
                if (orgObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CalcResultRptFormPlugin_0", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Production orgs are the user's permitted ones under the chosen accounting org
                // for the aca_calcresultnew entity. When the helper returns an empty list no
                // filter is added, so the picker shows whatever its base list allows.
                List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long)orgObj.getPkValue(), "aca_calcresultnew", this.getView().getFormShowParameter().getAppId());
                if (CollectionUtils.isNotEmpty(manuOrg)) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", manuOrg));
                }
                break;
            }
            case "mulprofitcenter": {
                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CalcResultRptFormPlugin_6", "macc-aca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
                DynamicObjectCollection profitCenterGroup = (DynamicObjectCollection)this.getModel().getValue("mulprofitcentergroup");
                // Profit centres are looked up by the chosen accounting org (null when none) and
                // by the ids of the chosen profit-centre groups (null when no group is chosen);
                // the resulting ids become an "in" filter. propertyChanged clears this field when
                // the groups change, so earlier picks do not outlive the group filter they came
                // from.
                List<Long> ids = ProfitCenterHelper.getProfitCenterIdsByGroup(orgObj == null ? null : Collections.singleton(orgObj.getLong("id")), profitCenterGroup != null && !profitCenterGroup.isEmpty() ? profitCenterGroup.stream().map((r) -> {
                    return ((DynamicObject)r.get("fbasedataid")).getLong("id");
                }).collect(Collectors.toSet()) : null);
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
            }
            default:
                break;
        }
    }

    /**
     * Defaults are filled only when the form opens without a custparam; afterBindData handles the
     * custparam case. Book, period, currency and production org are defaulted only if the book is
     * still empty after setOrg, so a book already on the model is left alone.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String)fsp.getCustomParam("custparam");
        if (CadEmptyUtils.isEmpty(openParamStr)) {
            this.setOrg();
            DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
            if (costAccount == null) {
                this.setCostAccount();
                this.setPeriodAndCurrency();
                this.setManuOrg();
            }
        }

    }

    /**
     * Rewrites showqtycols from its current value. With viewtotal on, the six year-to-date columns
     * are added and "period" is forced into the summary columns; with it off, the six are removed.
     * For example "a,yearpdsumqty," with viewtotal off becomes the set {a} and is written back as
     * "a,". The set is a HashSet, so the order of names in the rewritten string is not kept.
     */
    private void showQty() {
        String showQtyCols = this.getModel().getDataEntity().getString("showqtycols");
        Set<String> showQtyCol = this.getSelectKeyHashSet(showQtyCols);
        Set<String> showkeycols = ReportRptHelper.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
        // The six year-to-date quantity and amount columns whose presence follows the viewtotal
        // switch.
        List<String> yearLjInProps = Lists.newArrayList(new String[]{"yearpdsumqty", "yearpdsumamount", "yeartotalcomqty", "yearsumcomuse", "yeartotalcomunitcost", "yeartotalcomamount"});
        boolean viewtotal = this.getModel().getDataEntity().getBoolean("viewtotal");
        if (viewtotal) {
            // Set.add returns true only if period was missing, so showkeycols is rewritten just
            // when it actually changes.
            if (showkeycols.add("period")) {
                this.setShowCol(showkeycols);
            }
            showQtyCol.addAll(yearLjInProps);
        } else {
            showQtyCol.removeAll(yearLjInProps);
        }

        // Builds the same trailing-comma form that getSelectKeyHashSet reads back.
        StringBuilder sb = new StringBuilder();
        Iterator fieldIterator = showQtyCol.iterator();

        while(fieldIterator.hasNext()) {
            String field = (String)fieldIterator.next();
            sb.append(field).append(",");
        }

        this.getModel().setValue("showqtycols", sb.toString());
        this.getView().updateView("showqtycols");
    }

    /**
     * Splits a comma list into a set. "a,,b," gives the tokens a, "", b (split drops the trailing
     * empty token), and removing "" leaves {a, b}. Null or empty input gives an empty modifiable
     * set, so callers can add to the result either way.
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
     * Runs on every bind, first applying column-driven visibility to the stored showkeycols. With
     * a custparam, the org and book from it are written, production org, currency and period
     * follow the new book, and the search starts at once when the user has no default filter
     * scheme. The other paths only align the sub-item switch and the quantity columns.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 打开页面直接根据组织、会计主体查询
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String)fsp.getCustomParam("custparam");
        // isTip is false so that loading stored columns does not show the column-change tip.
        this.showColSet(this.getModel().getDataEntity().getString("showkeycols"), false);
        // 带入打开参数的情况
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            // The custparam is JSON with optional keys orgId and costAccountId; a missing key
            // leaves that field as it was, and text that is not JSON makes parseObject throw.
            JSONObject calcParamJs = JSON.parseObject(openParamStr);
            Object org = calcParamJs.get("orgId");
            if (org != null) {
                this.getModel().setValue("org", org);
            }
            Object costAccount = calcParamJs.get("costAccountId");
            if (costAccount != null) {
                this.getModel().setValue("costaccount", costAccount);
            }

            // Production org visibility is recalculated for the org just written, and org and book
            // are refreshed before currency and period are derived from them.
            this.setManuOrg();
            this.getView().updateView("org");
            this.getView().updateView("costaccount");
            // Uses the book just written. setCurrencyAndPeriod returns without change when it is
            // null, and sets the period only when both org and book are present.
            this.setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("costaccount"));
            this.getView().updateView("currency");
            this.getView().updateView(PERIOD);

            // 无默认过滤方案时直接查询
            if (ReportRptHelper.getDefaultfilterScheme(this.getView()) == null) {
            	// Both adjustments run before search, so the first query sees the updated quantity
            	// columns and sub-item flag.
            	this.showQty();
            	this.setViewSubItem();
                ReportFilter filter = this.getControl("reportfilterap");
                filter.search();
            }else {
            	// With a default filter scheme no search is started here; the same two adjustments
            	// still run.
            	this.setViewSubItem();
                this.showQty();
            }
        } else {
        	this.setViewSubItem();
            this.showQty();
        }
    }

    /**
     * Hides the sub-item switch and clears it when there is no book or
     * CostaccountHelper.getCostElementByCostAccount reports false for the book. The cleared value
     * is set on the data entity directly rather than through setValue.
     */
    private void setViewSubItem() {
    	boolean viewSubitem = false;
    	DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
    	if (costAccountObj != null) {
			Long costAccountId = costAccountObj.getLong("id");
			// 获取成本要素
			viewSubitem = CostaccountHelper.getCostElementByCostAccount(costAccountId);
		}
    	
    	if (!viewSubitem) {
    		this.getModel().getDataEntity().set(VIEWSUBITEM, false);
		}
    	this.getView().setVisible(viewSubitem, new String[]{VIEWSUBITEM});
	}


    /**
     * Adds the sub-item switch and close status to the filter summary text. closestatus "A" is
     * shown as closed and "B" as not closed; any other value adds nothing.
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
        String str = evt.getFormatedFilterString();
        boolean viewsubitem = this.getModel().getDataEntity().getBoolean(VIEWSUBITEM);
        if (viewsubitem) {
            str = str.concat(ResManager.loadKDString("; 显示分项数据：是", "CalcResultRptFormPlugin_7", "macc-aca-report"));
        }

        String closestatus = this.getModel().getDataEntity().getString("closestatus");
        if ("A".equals(closestatus)) {
            str = str.concat(ResManager.loadKDString("; 关闭状态：已关闭", "CalcResultRptFormPlugin_8", "macc-aca-report"));
        } else if ("B".equals(closestatus)) {
            str = str.concat(ResManager.loadKDString("; 关闭状态：未关闭", "CalcResultRptFormPlugin_9", "macc-aca-report"));
        }
        evt.setFormatedFilterString(str);
    }


    /**
     * Defaults the book from the org through CostAccountHelper; an id of 0 means none was found
     * and clears the field. The returned Long is unboxed, so the helper must not return null here.
     */
    private void setCostAccount() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        Long mainBookId = CostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject)org).getLong("id"), this.getView().getFormShowParameter().getAppId());
        if (mainBookId.longValue() != 0L) {
            this.getModel().setValue("costaccount", mainBookId);
        } else {
            this.getModel().setValue("costaccount", null);
        }

        this.getView().updateView("costaccount");
    }

    // 本位币，当前期间
    private void setPeriodAndCurrency() {
        // Clears period and currency together when there is no book or no current period for it.
        // Otherwise the current period is written as a one-element array because fperiod holds
        // several values, and the currency comes from the book.
        DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getModel().setValue("fperiod", null);
            this.getModel().setValue("currency", null);
        } else {
            Long costAccountId = costAccountObj.getLong("id");
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (curPeriod == null) {
                this.getModel().setValue("fperiod", null);
                this.getModel().setValue("currency", null);
            } else {
                Long currentPeriodId = curPeriod.getLong("id");
                this.getModel().setValue("fperiod", new Object[] { currentPeriodId });
                this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
            }
        }
    }

    /**
     * Acts only while org is empty. The request context's org is taken when checkOrgFunction with
     * "10" is true for it and it appears among the account orgs allowed for this entity and app;
     * otherwise org stays empty.
     */
    private void setOrg() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            Long orgId = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }

            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            // When the current org is not in the list the field stays empty, and the later
            // defaults in beforeBindData find no org to work from.
            if (orgIds.contains(orgId)) {
                this.getModel().setValue("org", orgId);
                this.getView().updateView("org");
            }
        }

    }

    /**
     * Only the first change in the change set is read. For org the steps run in a fixed order:
     * setCostAccount(newValue) may write the org's main book; production org, cost objects and
     * cost centres are cleared; production org visibility is refreshed; setOther clears book,
     * period and currency; and setCostAccount() then writes the book from CostAccountHelper. The
     * book left on the form is therefore the one from that last call.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "org":
                this.setCostAccount(newValue);
                this.getModel().setValue("fmanuorg", null);
                this.getModel().setValue("fcostobject", null);
                this.getModel().setValue("fcostcenter", null);
                this.setManuOrg();
                this.setOther();
                this.setCostAccount();
                break;
            case "costaccount":
                // A new book brings its current period and currency and decides whether the
                // sub-item switch may be shown.
                this.setPeriodAndCurrency();
                this.setViewSubItem();
                break;
            case VIEWSUBITEM:
                // The switch value is unboxed; turning it off needs no column change.
                boolean viewsubitem = (Boolean)this.getModel().getValue(VIEWSUBITEM);
                if (viewsubitem) {
                	// Turning sub-items on needs the element columns and no columns configured
                	// after "subelement". With no report configuration there is nothing to check,
                	// and the flag is written as true again.
                	ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
                	if (reportConf == null) {
                		this.getModel().setValue("viewsubitem", true);
                		break;
                	}
                	
                	
                    Set<String> selectSet = ReportRptHelper.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
                    List<String> confs = filterBigtableCols(reportConf, null);
                    // getSelectDownCol returns the configured columns that follow "subelement".
                    // Those are taken out of showkeycols and the element fields put in, and
                    // showkeycols is rewritten in init mode, with a tip, only when either step
                    // changed the set.
                    List<String> downKeys = getSelectDownCol(confs, "subelement");
                    boolean isUpdateField = false;
                    if (ReportRptHelper.containKeys(selectSet, downKeys)) {
                        selectSet.removeAll(downKeys);
                        isUpdateField = true;
                    }
                    if (!ReportRptHelper.containKeys(selectSet, CalcResultRptConstants.ELEMENT_FIELDS)) {
                        selectSet.addAll(CalcResultRptConstants.ELEMENT_FIELDS);
                        isUpdateField = true;
                    }
                    // 移除子物料
                    if (isUpdateField) {
                        this.getView().showTipNotification(ResManager.loadKDString("显示分项数据时，会展示子要素维度并关闭子物料明细的展示", "CalcResultRptFormPlugin_10", "macc-aca-report"));
                        this.getModel().beginInit();
                        this.setShowCol(selectSet);
                        this.getModel().endInit();
                    }
                }
                break;
            case "showkeycols":
                // The tip is shown here because the user changed the columns, unlike the silent
                // pass made from afterBindData.
                this.showColSet(newValue, true);
                break;
            case "viewtotal":
                this.showQty();
                break;
            case "mulprofitcentergroup":
                // Chosen profit centres are cleared because their picker is filtered by these
                // groups.
                this.getModel().setValue("mulprofitcenter", null);
        }

    }

    /**
     * Joins the names with a trailing comma; {material, period} becomes "material,period," or
     * "period,material," depending on HashSet order, and the control is refreshed.
     */
    private void setShowCol(Set<String> selectSet) {
        StringBuilder sb = new StringBuilder();
        Iterator fieldIterator = selectSet.iterator();

        while(fieldIterator.hasNext()) {
            String field = (String)fieldIterator.next();
            sb.append(field).append(",");
        }

        this.getModel().setValue("showkeycols", sb.toString());
        this.getView().updateView("showkeycols");
    }


    /**
     * Applies the rules tying filter fields to the chosen summary columns. If the sub-item switch
     * is on but element fields are missing or a column after "subelement" is chosen, the switch is
     * turned off in init mode. The close-status, sub-material and sub-element filters are shown
     * only with their columns and emptied when hidden. Choosing auxpty, submatauxpty or viewtotal
     * pulls in material, submaterial or period, each addition rewriting showkeycols.
     */
    private void showColSet(Object newValue, boolean isTip) {
        String selectKey = (String)newValue;
        Set<String> selectSet = ReportRptHelper.getSelectKeyHashSet(selectKey);
        boolean viewsubitem = (Boolean)this.getModel().getValue(VIEWSUBITEM);
        if (viewsubitem) {
        	ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
        	if (reportConf != null) {
        		List<String> confs = filterBigtableCols(reportConf, null);
        		List<String> downKeys = getSelectDownCol(confs, "subelement");
        		boolean isUpdateViewItem = false;
        		if (!ReportRptHelper.containKeys(selectSet, CalcResultRptConstants.ELEMENT_FIELDS)) {
        			isUpdateViewItem = true;
        		}
        		if (ReportRptHelper.containKeys(selectSet, downKeys)) {
        			isUpdateViewItem = true;
        		}
        		if (isUpdateViewItem) {
        			if (isTip) {
        				this.getView().showTipNotification(ResManager.loadKDString("未展示子要素信息或者展示子物料明细信息，关闭显示分项数据开关。", "CalcResultRptFormPlugin_11", "macc-aca-report"));
        			}
        			this.getModel().beginInit();
        			this.getModel().setValue(VIEWSUBITEM, false);
        			this.getView().updateView(VIEWSUBITEM);
        			this.getModel().endInit();
        		}
        	}
		}
        if (selectSet.contains("closestatus")) {
            this.getView().setVisible(Boolean.valueOf(true), new String[]{"closestatus"});
        } else {
            String closestatus = this.getModel().getDataEntity().getString("closestatus");
            if ("A".equals(closestatus) || "B".equals(closestatus)) {
                this.getModel().beginInit();
                // An "A" or "B" close status is reset to "S" when its column is not shown, so the
                // hidden field does not carry a closed or not-closed choice into CalcResultParam.
                this.getModel().setValue("closestatus", "S");
                this.getModel().endInit();
            }

            this.getView().setVisible(Boolean.valueOf(false), new String[]{"closestatus"});
        }
        // 移除子物料
        if (selectSet.contains("submaterial")) {
            this.getView().setVisible(Boolean.valueOf(true), new String[]{FSUBMATERIAL});
        } else {
            DynamicObjectCollection fsubmaterial = this.getModel().getDataEntity().getDynamicObjectCollection(FSUBMATERIAL);
            if (fsubmaterial != null && !fsubmaterial.isEmpty()) {
                this.getModel().beginInit();
                // A hidden sub-material filter is emptied so buildCalcResultParam does not pass
                // its ids to the query.
                this.getModel().setValue(FSUBMATERIAL, null);
                this.getView().updateView(FSUBMATERIAL);
                this.getModel().endInit();
            }
            this.getView().setVisible(Boolean.valueOf(false), new String[]{FSUBMATERIAL});
        }
        // 移除子要素
        if (!selectSet.contains("element") && !selectSet.contains("subelement")) {
            // The sub-element filter stays visible when either the element or the subelement
            // column is chosen; otherwise it is emptied the same way.
            DynamicObjectCollection fsubelement = this.getModel().getDataEntity().getDynamicObjectCollection(FSUBELEMENT);
            if (fsubelement != null && !fsubelement.isEmpty()) {
                this.getModel().beginInit();
                this.getModel().setValue(FSUBELEMENT, null);
                this.getView().updateView(FSUBELEMENT);
                this.getModel().endInit();
            }
            this.getView().setVisible(Boolean.valueOf(false), new String[]{FSUBELEMENT});
        } else {
            this.getView().setVisible(Boolean.valueOf(true), new String[]{FSUBELEMENT});
        }

        // 选择辅助属性时联动物料
        if (!selectSet.contains("material") && selectSet.contains("auxpty")) {
            // Each rule that adds an implied column writes the whole set back through setShowCol,
            // so one change here can rewrite showkeycols more than once.
            selectSet.add("material");
            this.setShowCol(selectSet);
        }

        // 1.汇总勾选，期间字段 联动
        boolean viewtotal = this.getModel().getDataEntity().getBoolean("viewtotal");
        if (viewtotal) {
            // Set.add returns true only when period was missing, so the write happens only on a
            // change.
            if (selectSet.add("period")) {
                this.setShowCol(selectSet);
            }
        }

        // 2.选择子物料辅助属性时联动子物料
        if (!selectSet.contains("submaterial") && selectSet.contains("submatauxpty")) {
            selectSet.add("submaterial");
            this.setShowCol(selectSet);
        }

    }

    /**
     * 获取选中字段下级列
     */
    private List<String> getSelectDownCol(List<String> confs, String key) {
        // Returns every entry after the first occurrence of key, in list order. [a, subelement, b,
        // c] with key "subelement" gives [b, c]; a key that is absent gives an empty list, and a
        // later duplicate of the key is itself included.
        List<String> downKeys = new ArrayList<>(10);
        boolean isDown = false;

        for (String conf : confs) {
            if (isDown) {
                downKeys.add(conf);
                continue;
            }

            if (conf.equals(key)) {
                isDown = true;
            }
        }
        return downKeys;
    }

    /**
     * Lists the column keys of the configuration's big-table columns in configured order, keeping
     * all of them when filter is null and otherwise those the filter accepts; the outer loop
     * returns after one pass.
     */
    public static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter) {
        List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
        List<String> fsCol = new ArrayList<>(10);
        Iterator colConfIterator = bigTableColConf.iterator();

        while(true) {
            while(colConfIterator.hasNext()) {
                BigTableColConf colConf = (BigTableColConf)colConfIterator.next();
                if (filter == null) {
                    fsCol.add(colConf.getCol());
                } else if (filter.filter(colConf)) {
                    fsCol.add(colConf.getCol());
                }
            }

            return fsCol;
        }
    }

    /**
     * Clears book, period and currency; propertyChanged calls it on an org change just before the
     * book is defaulted again.
     */
    private void setOther() {
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue(PERIOD, null);
        this.getModel().setValue("currency", null);
    }

    /**
     * Cost-centre filter for the normal path: orgduty 4 and enable "1" apply in every case. With
     * no org the centres are limited to the current account orgs, with no org limit if that list
     * is empty; with an org, the CostCenterHelper filter for it is and-ed in. The single filter is
     * returned in an array for Arrays.asList at the call site.
     */
    private QFilter[] getCostCenterFilter() {
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
        if (orgObj == null) {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            if (!CollectionUtils.isEmpty(orgIds)) {
                orgdutyFilter.and(new QFilter("accountorg", "in", orgIds));
            }
        } else {
            String appId = this.getView().getFormShowParameter().getAppId();
            String entityId = this.getBillEntityId();
            QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(orgObj.getLong("id"), null, appId, entityId);
            orgdutyFilter.and(costCenterFilter);
        }

        orgdutyFilter.and("enable", "=", "1");
        return new QFilter[]{orgdutyFilter};
    }

    private List<QFilter> getCostObjectFilter() {
        DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costAccountObj = this.getModel().getDataEntity().getDynamicObject("costaccount");
        // The cost-centre rows are iterated without a null check, so fcostcenter must yield a
        // collection; ids go into a set, so a centre listed twice counts once.
        DynamicObjectCollection rows = (DynamicObjectCollection)this.getModel().getValue("fcostcenter");
        Set<Long> costCenterIds = new HashSet<>(16);
        Iterator rowIterator = rows.iterator();

        while(rowIterator.hasNext()) {
            DynamicObject row = (DynamicObject)rowIterator.next();
            DynamicObject costCenter = row.getDynamicObject("fbasedataid");
            costCenterIds.add((Long) costCenter.getPkValue());
        }

        List<QFilter> filters = new ArrayList(10);
        // The group org and book filter applies in every case; the cost-centre filter only when
        // centres are chosen.
        filters.add(GroupCostHelper.getGroupOrgCostaccountQFilter(orgObj.getLong("id"), costAccountObj.getLong("id"), "cad_costobject"));
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filters.add(new QFilter("costcenter", "in", costCenterIds));
        }

        if (!CadEmptyUtils.isEmpty(costAccountObj) && GroupCostHelper.isCommonCostAccount(costAccountObj.getLong("id"))) {
            // For a book that GroupCostHelper reports as common, cost objects whose costaccount is
            // this book or 0 are both admitted.
            filters.add(new QFilter("costaccount", "in", new Long[]{costAccountObj.getLong("id"), 0L}));
        }

        return filters;
    }

    /**
     * Restricts the book picker to the ids from getOrgStdCostAccount for the org and app; an empty
     * result gives an "in" filter over no ids.
     */
    private QFilter getCostAccountFilter() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgStdCostAccount((Long) org.getPkValue(), this.getView().getFormShowParameter().getAppId());
        return new QFilter("id", "in", orgUseCostAccountIds.toArray());
    }

    // 期间过滤
    private QFilter getPeriodFilter() {
        // Returns null unless both org and book are set; the F7 caller then adds no period-type
        // filter.
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org != null && costAccount != null) {
            long orgId = org.getLong("id");
            long costAccountId = costAccount.getLong("id");
            return StartCostHelper.getPeriodTypeFilter("aca", orgId, costAccountId);
        } else {
            return null;
        }
    }

    /**
     * 带出Org主账簿为成本账簿
     *
     * @param org 核算组织
     */
    private void setCostAccount(Object org) {
        if (org == null) {
            return;
        }
        // 若核算组织下有成本核算账簿，成本核算账簿取此账簿
        DynamicObject orgDO = (DynamicObject)org;
        Long mainBookId = OrgHelper.getCostAccountByAccoutOrg(orgDO.getLong("id"));
        // A main book is written only when StartCostHelper.isInit reports it started for the
        // current app; a non-zero book that fails this check leaves the field as it was, while a
        // null or 0 id clears book and period.
        if (mainBookId != null && mainBookId != 0L) {
            // 只有已启用账簿才能带出
            boolean isInit = StartCostHelper.isInit(mainBookId, AppIdHelper.getCurAppNum(this.getView()));
            if (isInit) {
                this.getModel().setValue("costaccount", mainBookId);
            }
        } else {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue(PERIOD, null);
        }


    }

    /**
     * 带出核算期间&币别
     *
     * @param costAccount 成本账簿
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        if (costAccount == null) {
            return;
        }
        DynamicObject costAccountDO = (DynamicObject)costAccount;
        // Currency comes from CalcRptHelper on this custparam path, while setPeriodAndCurrency,
        // used on book change and default load, takes it from CurrencyHelper.
        this.getModel().setValue("currency", CalcRptHelper.getCurrency(costAccountDO));
        this.setPeriod();
    }

    /**
     * Writes the current period from CalcRptHelper only when it is non-null and non-zero;
     * otherwise the previous period value stays.
     */
    private void setPeriod() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (org != null && costaccount != null) {
            long orgId = org.getLong("id");
            long costAccountId = costaccount.getLong("id");
            Long currPeriod = CalcRptHelper.getCurrPeriod(orgId, costAccountId);
            if (currPeriod != null && currPeriod != 0L) {
                this.getModel().setValue(PERIOD, new Object[]{currPeriod});
            }
        }
    }

    // 控制生产组织可见、必填
    private void setManuOrg() {
        // A missing org counts as multi-factory off.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        boolean enableMultiFactory = false;
        if (org != null) {
            enableMultiFactory = OrgHelper.isOrgEnableMultiFactory((Long)org.getPkValue());
        }

        // Visibility, mandatory input and enabled follow the multi-factory flag both ways.
        this.getView().setVisible(Boolean.valueOf(enableMultiFactory), new String[]{"fmanuorg"});

        BasedataEdit manuOrgEdit = this.getControl("fmanuorg");
        manuOrgEdit.setMustInput(enableMultiFactory);
        this.getView().setEnable(Boolean.valueOf(enableMultiFactory), new String[]{"fmanuorg"});
    }


    /**
     * Hides the manuorg column when no org is chosen or the org has multi-factory off. Only
     * top-level entries that are ReportColumn are checked; other column kinds are left untouched.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator it = cols.iterator();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        boolean enableMultiFactory = false;
        if (org != null) {
            enableMultiFactory = OrgHelper.isOrgEnableMultiFactory((Long)org.getPkValue());
        }

        while(true) {
            Object obj;
            do {
                if (!it.hasNext()) {
                    return;
                }

                obj = it.next();
            } while(!(obj instanceof ReportColumn));

            ReportColumn reportColumn = (ReportColumn)obj;
            String key = reportColumn.getFieldKey();
            if (!enableMultiFactory && "manuorg".equals(key)) {
                reportColumn.setHide(true);
            }
        }
    }

    /**
     * Order matters. An empty column choice fails first; a sub-item switch that conflicts with the
     * columns is then cleared without a tip; the required org, book, currency and periods are
     * checked next. On success the built CalcResultParam is stored in the query's custom
     * parameters under the class's full name.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        MulBasedataDynamicObjectCollection periods = (MulBasedataDynamicObjectCollection)this.getModel().getValue(PERIOD);
        
        // 必录项校验
        // 未选择汇总依据
        Set<String> selectSet = ReportRptHelper.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
        if (selectSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择汇总依据。", "CalcResultRptFormPlugin_12", "macc-aca-report"));
            return false;
        }
        // 显示分项数据勾选，未选择分项维度
        boolean viewItem = dataEntity.getBoolean(VIEWSUBITEM);
        if (viewItem) {
        	ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
        	if (reportConf != null) {
        		List<String> confs = filterBigtableCols(reportConf, null);
        		List<String> downKeys = getSelectDownCol(confs, "subelement");
        		boolean isUpdateField = false;
        		if (ReportRptHelper.containKeys(selectSet, downKeys)) {
        			isUpdateField = true;
        		}
        		if (!ReportRptHelper.containKeys(selectSet, CalcResultRptConstants.ELEMENT_FIELDS)) {
        			isUpdateField = true;
        		}
        		
        		if (isUpdateField) {
        			// The flag is set on the entity directly and the view refreshed, so the query
        			// runs with sub-items off rather than failing.
        			dataEntity.set(VIEWSUBITEM, false);
        			this.getView().updateView(VIEWSUBITEM);
        		}
        	}
		}
        if (CadEmptyUtils.isEmpty(org) || CadEmptyUtils.isEmpty(costAccount) || CadEmptyUtils.isEmpty(currency) || CadEmptyUtils.isEmpty(periods)) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "CalcResultRptFormPlugin_3", "macc-aca-report"));
            return false;
        }

        CalcResultParam calcResultParam = this.buildCalcResultParam(dataEntity);
        this.getQueryParam().getCustomParam().put(CalcResultParam.class.getName(), calcResultParam);
        return true;
    }


    /**
     * 将查询界面的参数载入到对象中
     * @param dataEntity 查询界面参数
     * @return CalcResultParam
     */
    private CalcResultParam buildCalcResultParam(DynamicObject dataEntity) {
        // Optional filters are set only when non-empty, leaving the parameter's own defaults
        // otherwise. The multi-select fields yield their fbasedataid ids, as lists except for
        // sub-materials and sub-elements, which are collected as sets.
        CalcResultParam calcResultParam = new CalcResultParam();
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
            calcResultParam.setAmtPrecision(currency.getInt("amtprecision"));
            calcResultParam.setPricePrecision(currency.getInt("priceprecision"));
        }
        MulBasedataDynamicObjectCollection periods = (MulBasedataDynamicObjectCollection)this.getModel().getValue(PERIOD);
        if (!CadEmptyUtils.isEmpty(periods)) {
            calcResultParam.setPeriodIds(periods.stream().map((period) -> {
                return period.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }
        MulBasedataDynamicObjectCollection manuOrgCollection = (MulBasedataDynamicObjectCollection)this.getModel().getValue("fmanuorg");
        if (!CadEmptyUtils.isEmpty(manuOrgCollection)) {
            calcResultParam.setManuOrgIds(manuOrgCollection.stream().map((manuOrg) -> {
                return manuOrg.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }
        MulBasedataDynamicObjectCollection costCenterCollection = (MulBasedataDynamicObjectCollection)this.getModel().getValue("fcostcenter");
        if (!CadEmptyUtils.isEmpty(costCenterCollection)) {
            calcResultParam.setCostCenterIds(costCenterCollection.stream().map((costCenter) -> {
                return costCenter.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        // 账簿为利润中心类型账簿
        calcResultParam.setProfitCenterCostAccount(costAccount != null && "C".equals(costAccount.getString("accountcosttype")));
        if (calcResultParam.isProfitCenterCostAccount()) {
            // Explicit profit centres win. With none chosen, ids come from the chosen groups (null
            // when no group) under the org, using org id 0 when no org is set.
            DynamicObjectCollection mulprofitcenter = dataEntity.getDynamicObjectCollection("mulprofitcenter");
            List<Long> profitcenterIds = new ArrayList(10);
            if (!CadEmptyUtils.isEmpty(mulprofitcenter)) {
                profitcenterIds = mulprofitcenter.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
            } else {
                DynamicObjectCollection profitCenterGroup = dataEntity.getDynamicObjectCollection("mulprofitcentergroup");
                profitcenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(Collections.singleton(org == null ? 0L : org.getLong("id")), profitCenterGroup != null && !profitCenterGroup.isEmpty() ? profitCenterGroup.stream().map((r) -> {
                    return ((DynamicObject)r.get("fbasedataid")).getLong("id");
                }).collect(Collectors.toSet()) : null);
            }

            calcResultParam.setProfitCenterIds(profitcenterIds);
        }

        MulBasedataDynamicObjectCollection costObjectCollection = (MulBasedataDynamicObjectCollection)this.getModel().getValue("fcostobject");
        if (!CadEmptyUtils.isEmpty(costObjectCollection)) {
            calcResultParam.setCostObjectIds(costObjectCollection.stream().map((costObject) -> {
                return costObject.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }
        MulBasedataDynamicObjectCollection materialCollection = (MulBasedataDynamicObjectCollection)this.getModel().getValue("fmaterial");
        if (!CadEmptyUtils.isEmpty(materialCollection)) {
            calcResultParam.setMaterialIds(materialCollection.stream().map((material) -> {
                return material.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }
        MulBasedataDynamicObjectCollection submaterialCollection = (MulBasedataDynamicObjectCollection)this.getModel().getValue(FSUBMATERIAL);
        if (!CadEmptyUtils.isEmpty(submaterialCollection)) {
            calcResultParam.setSubMaterialIds(submaterialCollection.stream().map((t) -> {
                return t.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toSet()));
        }

        MulBasedataDynamicObjectCollection subelementCollection = (MulBasedataDynamicObjectCollection)this.getModel().getValue(FSUBELEMENT);
        if (!CadEmptyUtils.isEmpty(subelementCollection)) {
            calcResultParam.setSubelementIds(subelementCollection.stream().map((t) -> t.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet()));
        }

        // Flags are copied as they stand, so the sub-item flag reflects any clearing done earlier
        // in verifyQuery.
        calcResultParam.setMergeSame(dataEntity.getBoolean("mergesame"));
        calcResultParam.setViewSubitem(dataEntity.getBoolean(VIEWSUBITEM));
        calcResultParam.setClosestatus(dataEntity.getString("closestatus"));
        calcResultParam.setViewtotal(dataEntity.getBoolean("viewtotal"));
        
        return calcResultParam;
    }


    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        // Each completed query is logged against aca_calcresultnew with localized operation and
        // check names.
        String opType = ResManager.loadKDString("查询", "CalcResultRptFormPlugin_4", "macc-aca-report");
        String checkType = ResManager.loadKDString("成本计算单查询", "CalcResultRptFormPlugin_5", "macc-aca-report");
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, "aca_calcresultnew", this.getModel());
    }

    /**
     * 导出前校验导出权限
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the two export operations are checked. The org falls back to the filter of the last
        // query when the form has none. The permission item id is passed as given with the org id;
        // a failed check shows an error and cancels the operation.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            org = this.getQueryParam().getFilter().getDynamicObject("org");
        }
        // Without an org, chosen or of the last query, no export permission check is made.
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }

        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
            if (!PermItemCheckHelper.isPerm(this.getBillEntityId(), "47150e89000000ac", org.getLong("id"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“成本计算单”的“导出”权限，请联系管理员。", "CalcResultRptFormPlugin_13", "macc-aca-report"));
                args.setCancel(true);
            }
        }
    }
    
    /**
     * 去掉重复行
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    	// When mergesame is set, chosen summary columns configured before the first column whose
    	// key contains "element" are passed to ReportUtils.clearFileNameValue for this batch of
    	// rows. With columns [org, material, element, subelement] and chosen {material, element},
    	// the list is [material]; it gains "materialnumber" if material is in ADD_NUM_FIELDS, and
    	// "unit".
    	super.processRowData(gridPK, rowData, queryParam);
    	
    	if (!this.getModel().getDataEntity(true).getBoolean("mergesame")) {
    		// 不合并或去除，不处理
    		return;
    	}
    	// 清除字段
    	Set<String> selectSet = ReportRptHelper.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
    	// Without a report configuration nothing is cleared, even with mergesame on.
    	ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
    	if (reportConf != null) {
    		List<String> confs = filterBigtableCols(reportConf, null);
    		List<String> needClearCols = new ArrayList<>(10);
    		boolean isDown = false;
    		for (String conf : confs) {
    			// contains, not equals, so "subelement" or any key with "element" in it also ends
    			// the collecting, and nothing after it is cleared.
    			if (conf.contains("element")) {
    				isDown = true;
    			}
    			if (isDown) {
    				continue;
    			}
    			if (selectSet.contains(conf)) {
    				needClearCols.add(conf);
    			}
    		}
    		if (!needClearCols.isEmpty()) {
    			// ADD_NUM_FIELDS entries being cleared also get their "number" companion cleared;
    			// the loop reads the constant, so appending to needClearCols during it is allowed.
    			for (String field : CalcResultRptConstants.ADD_NUM_FIELDS) {
    				if (needClearCols.contains(field)) {
    					needClearCols.add(field + "number");
					}
    			}
    			// 联动单位字段一起清
    			if (needClearCols.contains("material")) {
    				needClearCols.add("unit");
				}
    			ReportUtils.clearFileNameValue(needClearCols.toArray(new String[0]), rowData, needClearCols.toArray(new String[0]));
    		}	
    	}
    }
    
    /**
     * 过滤过滤器部分字段
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Rebuilds the common filter grid's columns without those whose fieldName starts with an
        // entry of FILTER_NOTCONTAIN_FIELDS, keeping the remaining columns in their original
        // order.
        super.afterCreateNewData(e);
        
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
		String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
        	fieldName = (String)info.get("fieldName");
        	if (!filterGrid(fieldName)) {
        		cols.add(info);
        	}
        }
        
        filterGrid.setFilterColumns(cols);
    }


	/**
	 * Returns true on the first matching prefix; a null fieldName would throw at startsWith.
	 */
	private boolean filterGrid(String fieldName) {
		for (String key : FILTER_NOTCONTAIN_FIELDS) {
			if (fieldName.startsWith(key)) {
				return true;
			}
		}
		return false;
	}

    /**
     * 成本核算对象超链接点击跳转到工序成本计算表
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the costobject column reacts. The org, book and periods on the form and the clicked
        // row's cost object must all be present, the book's process cost mode must be process, and
        // the cost object must have a process structure. Then aca_processcostcalrpt opens in a new
        // main tab with custom params hyper, org, costAccount, costObject and periods.
        String fieldName = evt.getFieldName();
        if (!"costobject".equals(fieldName)) {return;}

        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        DynamicObjectCollection periods = (DynamicObjectCollection)this.getModel().getValue(PERIOD);
        // The cost object comes from the clicked row, not from the filter's cost object field.
        DynamicObject costObject = (DynamicObject) ((ReportList)evt.getSource()).getReportModel()
                .getRowData(evt.getRowIndex()).get("costobject");

        if (CadEmptyUtils.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CalcResultRptFormPlugin_0", "macc-aca-report"));
            return;
        } else if (CadEmptyUtils.isEmpty(costAccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CalcResultRptFormPlugin_6", "macc-aca-report"));
            return;
        } else if(CadEmptyUtils.isEmpty(periods)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算期间。", "CalcResultRptFormPlugin_15", "macc-aca-report"));
            return;
        }  else if(CadEmptyUtils.isEmpty(costObject)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本核算对象。", "CalcResultRptFormPlugin_14", "macc-aca-report"));
            return;
        }

        ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(costAccount.getLong("id"));
        String formId = null;
        // Only the process mode maps to a form; every other mode leaves formId null and ends in
        // the tip below.
        switch(processCostType) {
            case process:
                formId = "aca_processcostcalrpt";
            default:
                break;
        }

        if (CadEmptyUtils.isEmpty(formId)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前成本账簿未启用工序成本。", "CalcResultRptFormPlugin_17", "macc-aca-report"), costObject.getString("billno")));
            return;
        }

        // The check is per cost object, so another object in the same book can pass or fail on its
        // own.
        boolean costObjectEnableProcessCost = ProcessCostHelper.costObjectEnableProcessCost(costObject.getLong("id"));
        if (!costObjectEnableProcessCost) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("成本核算对象%s不存在对应的工序结构。", "CalcResultRptFormPlugin_16", "macc-aca-report"), costObject.getString("billno")));
            return;
        }

        ReportShowParameter reportShowParameter = new ReportShowParameter();

        reportShowParameter.setFormId(formId);
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam reportQueryParam = new ReportQueryParam();
        reportShowParameter.setQueryParam(reportQueryParam);
        Map<String,Object> customParam = new HashMap(16);
        customParam.put("hyper", true);
        customParam.put("org", org.getLong("id"));
        customParam.put("costAccount", costAccount.getLong("id"));
        customParam.put("costObject", costObject.getLong("id"));

        // Period ids are taken from the filter's rows, skipping any row whose fbasedataid is null.
        List<Long> periodIds = new ArrayList(periods.size());
        for (DynamicObject period : periods) {
            DynamicObject dynamicObject = period.getDynamicObject("fbasedataid");
            if (dynamicObject != null) {
                periodIds.add(dynamicObject.getLong("id"));
            }
        }
        customParam.put("periods", periodIds);
        reportShowParameter.setCustomParams(customParam);
        this.getView().showForm(reportShowParameter);
    }
}
