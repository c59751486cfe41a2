/*
 * Drives the filter form and result grid of the fee allocation reconciliation report. Each
 * base-data picker (org, cost center, cost book, period, cost objects) is narrowed by the fields
 * already chosen, and a picker whose prerequisite field is empty is refused with a tip. On
 * binding, the plugin defaults the org, cost book, period and currency; changing the org clears
 * its dependent fields and derives the book again, and a new book resets period and currency.
 * Queries need org, book and period and are logged afterwards. Clicking a link cell opens the
 * allocation bill list scoped to the last query and the clicked row, and Excel export is refused
 * without the org's permission item.
 */
package kd.macc.aca.report.anal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 费用分配与计算对账表报表插件：过滤核算组织、成本中心、成本账簿、会计期间及成本对象的F7选择，<br>
 * 并支持联查费用分配单。<br>
 */

public class MfgcoCalcAnalRptPlugin extends AbstractReportFormPlugin
		implements BeforeF7SelectListener, HyperLinkClickListener {

	/**
	 * Used only by afterQuery to record each query run.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	
	/**
	 * Column key groups passed to ReportUtils.clearFileNameValue for each page of loaded rows;
	 * each array fills both the first and third argument.
	 */
	private static String[] CLEAR_STR_MFGCO_P = new String[] { "periodname" };
	private static String[] CLEAR_STR_MFGCO_C = new String[] { "costcenternumber" };
	private static String[] CLEAR_STR_MFGCO_N = new String[] { "costcentername" };
	private static String[] CLEAR_STR_MFGCO = new String[] { "costobject", "costobjectname" };
	/**
	 * Element and subelement columns, hidden in afterCreateColumn while showsubelement is
	 * unchecked.
	 */
	private static String[] STR_MFGCO = new String[] { "element", "elementname", "subelement", "subelementname" };
	
	
	/**
	 * The model's entity name, passed to the org and cost-center helpers as the entity id.
	 */
	protected String getBillEntityId() {
		return getView().getModel().getDataEntityType().getName();
	}

	/**
	 * All five pickers share this plugin as their F7 listener, so beforeF7Select must route by
	 * property name; the grid's hyperlink clicks also come back here.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 核算组织过滤
		BasedataEdit orgInput = this.getControl("org");
		orgInput.addBeforeF7SelectListener(this);
		// 成本中心过滤
		BasedataEdit costcenter = this.getControl("costcenter");
		costcenter.addBeforeF7SelectListener(this);
		// 成本账簿过滤：根据所选核算组织过滤；
		BasedataEdit costAccount = this.getControl("costaccount");
		costAccount.addBeforeF7SelectListener(this);
		// 会计期间过滤：根据核算组织和成本账簿过滤
		BasedataEdit curPeriod = this.getControl("period");
		curPeriod.addBeforeF7SelectListener(this);
		// 成本对象过滤：按核算组织、成本账簿和成本中心过滤；
		BasedataEdit costobject = this.getControl("costobjects");
		costobject.addBeforeF7SelectListener(this);

		ReportList control = this.getControl("reportlistap");
		control.addHyperClickListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {

		// The cases match the control keys registered in registerListener; any other field opens
		// its picker unfiltered.
		String fieldName = evt.getProperty().getName();

		switch (fieldName) {
		case "org":
			filterOrg(evt);
			break;
		case "costcenter":
			filterCostcenter(evt);
			break;
		case "costaccount":
			filterCostaccount(evt);
			break;
		case "period":
			filterPeriod(evt);
			break;
		case "costobjects":
			filterCostobjects(evt);
			break;
		default:
			break;
		}
	}

	/**
	 * Offers only the orgs that OrgHelper returns for this entity in app "aca", the same list
	 * setOrg checks the login org against, so a defaulted org is always one the picker would
	 * offer.
	 */
	private void filterOrg(BeforeF7SelectEvent evt) {
		List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), "aca");
		ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
		QFilter qfId = new QFilter("id", "in", orgIds);
		filterParameter.getQFilters().add(qfId);
	}

	/**
	 * Needs an org, or the picker is cancelled with a tip. The orgduty value 4 is fixed for every
	 * call. If the chosen book is an elimination-price group book, GroupCostHelper builds the org
	 * condition from both org and book; otherwise CostCenterHelper builds it from the org alone.
	 * The book is optional here.
	 */
	private void filterCostcenter(BeforeF7SelectEvent evt) {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costaccount = getModel().getDataEntity().getDynamicObject("costaccount");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
					"MfgcoCalcAnalRptPlugin_0", "macc-aca-report", new Object[0]));
			evt.setCancel(true);
			return;
		}
		QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
		QFilter calorgsFilter = null;
		if (costaccount != null && GroupCostHelper.isEliminPrice(costaccount.getLong("id"))) {
			/** 消价集团 */
			calorgsFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costaccount.getLong("id"),
					getView().getFormShowParameter().getAppId(), getBillEntityId());
		} else {
			String appId = getView().getFormShowParameter().getAppId();
			String entityId = getBillEntityId();
			calorgsFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, appId, entityId);
		}
		ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		qFilters.add(showOrgDutyFilter);
		qFilters.add(calorgsFilter);
	}

	/**
	 * Limits books to those CostAccountHelper.getOrgStdCostAccount lists for the chosen org and
	 * this form's app; without an org the picker is cancelled.
	 */
	private void filterCostaccount(BeforeF7SelectEvent evt) {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
					"MfgcoCalcAnalRptPlugin_0", "macc-aca-report", new Object[0]));
			evt.setCancel(true);
			return;
		}
		ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgStdCostAccount(org.getLong("id"),
				getView().getFormShowParameter().getAppId());
		qFilters.add(new QFilter("id", "in", orgUseCostAccountIds.toArray()));
	}

	/**
	 * Unlike the other pickers, this one needs the cost book rather than the org, because the
	 * period type comes from both org and book.
	 */
	private void filterPeriod(BeforeF7SelectEvent evt) {
		DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
		if (CadEmptyUtils.isEmpty(costAccountObj)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
					"MfgcoCalcAnalRptPlugin_1", "macc-aca-report", new Object[0]));
			evt.setCancel(true);
			return;
		}
		// The org is read without a null check. Clearing the org also empties costaccount through
		// setOther, and setCostAccount returns early on an empty org, so a set book here comes
		// with a set org.
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		qFilters.add(StartCostHelper.getPeriodTypeFilter(getView().getFormShowParameter().getAppId(),
				Long.valueOf(org.getLong("id")), Long.valueOf(costAccountObj.getLong("id"))));
		// Adjustment periods are never offered.
		qFilters.add(new QFilter("isadjustperiod", "=", Boolean.valueOf(false)));
	}

	/**
	 * Builds one filter. Its org part is the group filter on cad_costobject when the book is an
	 * elimination-price book, else plain org equality, and it is narrowed by the chosen cost
	 * center when one is set. Without a cost center, every cost object in the org scope is
	 * offered.
	 */
	private void filterCostobjects(BeforeF7SelectEvent evt) {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costaccount = getModel().getDataEntity().getDynamicObject("costaccount");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
					"MfgcoCalcAnalRptPlugin_0", "macc-aca-report", new Object[0]));
			evt.setCancel(true);
			return;
		}
		ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();

		List<QFilter> qFilters = filterParameter.getQFilters();

		QFilter orgFilter = null;

		if (costaccount != null && GroupCostHelper.isEliminPrice(costaccount.getLong("id"))) {
			orgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(org.getLong("id"), costaccount.getLong("id"),
					"cad_costobject");
		} else {
			orgFilter = new QFilter("org", "=", org.get("id"));
		}

		DynamicObject costcenterObj = getModel().getDataEntity().getDynamicObject("costcenter");
		if (costcenterObj != null) {
			orgFilter.and(new QFilter("costcenter", "=", costcenterObj.get("id")));
		}
		qFilters.add(orgFilter);
	}

	/**
	 * Builds the bill-list filter from the last query's org, book and period through
	 * GroupCostHelper on cad_mfgfeeallocco. The clicked column then adds a row condition:
	 * costcenternumber matches entries whose cost object belongs to that cost center, costobject
	 * matches that cost object, and subelement matches both the cost object and the subelement.
	 * Other columns add no row condition. For example, a subelement click on a row with cost
	 * object 101 and subelement 7 gives entryentity.costobject = 101 and subelement = 7.
	 */
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		ReportList rptList = (ReportList)hyperLinkClickEvent.getSource();
		// Reads the query parameter's filter, not the form fields, so the link follows the query
		// that produced these rows even if the fields were edited since.
		FilterInfo filterInfo = rptList.getReportModel().getReportQueryParam().getFilter();
		DynamicObject row = rptList.getReportModel().getRowData(hyperLinkClickEvent.getRowIndex());
		// 单据ID
		String formId = "cad_mfgfeeallocco";
		// 查询条件
		DynamicObject org = filterInfo.getDynamicObject("org");
		DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
		DynamicObject period = filterInfo.getDynamicObject("period");
		// 字段Id
		String fieldName = hyperLinkClickEvent.getFieldName();
		Long orgId = org.getLong("id");
		QFilter filter = null;
		Long costaccountId = costaccount.getLong("id");
		filter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId,costaccountId,"cad_mfgfeeallocco");
		Long periodId = period.getLong("id");
		filter.and(new QFilter("period","=",periodId));

		ListShowParameter showParameter = new ListShowParameter();
		QFilter otherFilter = null;
		if("costcenternumber".equals(fieldName)) {
			Long costCenterId= row.getLong("costcenternumber.id");
			otherFilter = new QFilter("entryentity.costobject.costcenter", "=", costCenterId);
		}else if("costobject".equals(fieldName)) {
			Long costObjectId = row.getLong("costobject.id");
			otherFilter = new QFilter("entryentity.costobject", "=", costObjectId);
		}else if("subelement".equals(fieldName)) {
			Long costObjectId = row.getLong("costobject.id");
			otherFilter = new QFilter("entryentity.costobject", "=", costObjectId);

			Long subElementId = row.getLong("subelement.id");
			otherFilter.and(new QFilter("subelement","=", subElementId));
		}
		if (otherFilter != null) {
			// The row condition travels serialized as the otherFilter custom parameter; only the
			// base filter is set on the list itself.
			showParameter.setCustomParam("otherFilter", otherFilter.toSerializedString());
		}
		
		// Fetches every matching primary key, unsorted, to hand over as link-query ids.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(formId, new QFilter[] { filter, otherFilter }, "", -1);
		LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
		Iterator<Object> iterator = ids.iterator();

		while (iterator.hasNext()) {
			linkQueryPkIdCollection.addLinkQueryPkId(iterator.next());
		}
		showParameter.setBillFormId(formId);
		// Opens in a new main tab with both filter panels hidden, so the user cannot widen the
		// scope there.
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setShowFilter(false);
		showParameter.setShowQuickFilter(false);

		showParameter.getListFilterParameter().setFilter(filter);
		showParameter.setCustomParam("org",orgId);
		showParameter.setCustomParam("costaccount",costaccountId);
		showParameter.setCustomParam("period",periodId);
		showParameter.setCustomParam("source","HyperLink");
		showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
		this.getView().showForm(showParameter);

	}

	/**
	 * Defaults the org first. The book, period and currency are derived only when no book is
	 * present yet, so a book already in the model is kept.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		setOrg();
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (costAccount == null) {
			setCostAccount();
			setPeriodAndCurrency();
		}
	}

	/**
	 * Applies custom parameters when the report is opened with an org passed in. The order org,
	 * book, period follows the dependency order in propertyChanged, so no field is written before
	 * the one it depends on.
	 */
	@Override
	public void afterBindData(EventObject e) {

		/* 获取传参 */
		ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter(); // 接收参数（ReportShowParameter
																											// 指定到报表类型）
		Map<String, Object> customParams = showParameter.getCustomParams();
		// Without an org parameter, the defaults from beforeBindData stay.
		if (customParams.get("org") == null) {
			return;
		}
		/* 设置核算组织 */
		this.getModel().setValue("org", customParams.get("org"));
		/* 设置成本账簿 */
		this.getModel().setValue("costaccount", customParams.get("costaccount"));
		/* 设置会计期间 */
		this.getModel().setValue("period", customParams.get("period"));
		/* 设置显示子要素 */
		this.getModel().setValue("showsubelement", customParams.get("showsubelement"));
		/* 设置仅显示有差异数据 */
		this.getModel().setValue("onlyshowdiff", customParams.get("onlyshowdiff"));
		
		// Currency is never taken from the parameters; it always follows the resulting book.
		DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
		this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));

	}

	/**
	 * Changing the org clears cost center, book, period, currency and cost objects, then looks up
	 * the org's main book. Changing the book resets period and currency. Changing the cost center
	 * clears cost objects, because their picker is filtered by it.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		switch (propertyName) {
		case "org":
			/* 清空核算组织下列业务数据 */
			this.setOther();
			/* 重新查询核算组织下的成本账簿 */
			this.setCostAccount();
			break;
		case "costaccount":
			setPeriodAndCurrency();
			break;
		case "costcenter":
			this.getModel().setValue("costobjects", null);
			break;
		default:
			break;
		}

	}

	/**
	 * Only org, cost book and period are mandatory; cost center, cost objects and the two
	 * checkboxes may stay empty.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		super.verifyQuery(queryParam);
		List<String> pros = Lists.newArrayList("org", "costaccount", "period");
		boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
		if (!isPass) {
			this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。",
					"MfgcoCalcAnalRptPlugin_2", "macc-aca-report", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Logs a query action under the report key aca_mfgcocalcanalrpt with the current model.
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		String opType = ResManager.loadKDString("查询", "MfgcoCalcAnalRptPlugin_3", "macc-aca-report", new Object[0]);
		String checkType = ResManager.loadKDString("费用分配与计算对账表","MfgcoCalcAnalRptPlugin_4", "macc-aca-report", new Object[0]);
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,
				"aca_mfgcocalcanalrpt", this.getModel());
	}

	/**
	 * Runs the clearing helper over four column groups: period name, cost center number, cost
	 * center name, and cost object with its name.
	 */
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		ReportUtils.clearFileNameValue(CLEAR_STR_MFGCO_P, rowData, CLEAR_STR_MFGCO_P);
		ReportUtils.clearFileNameValue(CLEAR_STR_MFGCO_C, rowData, CLEAR_STR_MFGCO_C);
		ReportUtils.clearFileNameValue(CLEAR_STR_MFGCO_N, rowData, CLEAR_STR_MFGCO_N);
		ReportUtils.clearFileNameValue(CLEAR_STR_MFGCO, rowData, CLEAR_STR_MFGCO);
	}

	/**
	 * Only exportexcel and syncexportexcel are checked. The org comes from the form, or from the
	 * last query's filter when the form field is empty. A failed PermItemCheckHelper check for
	 * that org shows an error and cancels the export.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (CadEmptyUtils.isEmpty(org)) {
			org = this.getQueryParam().getFilter().getDynamicObject("org");
		}
		// Without an org, chosen or of the last query, no export permission check is made and the
		// operation proceeds.
		if (CadEmptyUtils.isEmpty(org)) {
			return;
		}
		if (!"exportexcel".equals(operateKey) && !"syncexportexcel".equals(operateKey)) {
			return;
		}
		if (PermItemCheckHelper.isPerm("aca_mfgcocalcanalrpt", "47150e89000000ac", org.getLong("id"))) {
			return;
		}

		this.getView().showErrorNotification(ResManager.loadKDString("无引出权限，请联系管理员。",
				"MfgcoCalcAnalRptPlugin_5", "macc-aca-report", new Object[0]));
		args.setCancel(true);
	}

	/**
	 * Looks only at top-level columns that are ReportColumn instances; other column types are
	 * skipped. Hiding depends on showsubelement as the model holds it when the columns are
	 * created.
	 */
	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		super.afterCreateColumn(e);
		List<AbstractReportColumn> cols = e.getColumns(); // 获取报表里的所有字段
		Iterator<AbstractReportColumn> it = cols.iterator();
		List<String> hideFields = new ArrayList<String>(Arrays.asList(STR_MFGCO));
		Boolean showSubElement = this.getModel().getDataEntity().getBoolean("showsubelement");
		// 遍历所有的字段
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof ReportColumn) {
				ReportColumn reportColumn = (ReportColumn) obj;
				String key = reportColumn.getFieldKey();
				if (!showSubElement && hideFields.contains(key)) {
					reportColumn.setHide(true);
				}
			}
		}
		// 刷新视图
		this.getView().updateView("reportlistap");

	}

	/**
	 * Asks AcaCostAccountHelper for the org's book in app "aca". A returned id of 0 means none, so
	 * the field is cleared; for example, 0 leaves costaccount null, and then period and currency
	 * are cleared too.
	 */
	private void setCostAccount() {
		Object org = this.getModel().getValue("org");
		if (org == null) {
			return;
		}
		Long mainBookId = AcaCostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"), "aca");
		if (mainBookId.longValue() != 0) {
			this.getModel().setValue("costaccount", mainBookId);
		} else {
			this.getModel().setValue("costaccount", null);
		}
		this.getView().updateView("costaccount");

	}

	/**
	 * 设置会计期间和币别
	 */
	private void setPeriodAndCurrency() {
		DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount"); // 成本账簿
		if (CadEmptyUtils.isEmpty(costAccountObj)) {
			this.getModel().setValue("period", null);
			this.getModel().setValue("currency",null);
		} else {
			Long costAccountId = costAccountObj.getLong("id");
			DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
			if (curPeriod != null) {
				this.getModel().setValue("period", curPeriod);
			}
			this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
		}
	}

	/**
	 * Clears every field that depends on the org; the showsubelement and onlyshowdiff checkboxes
	 * are kept.
	 */
	private void setOther() {
		this.getModel().setValue("costcenter", null);
		this.getModel().setValue("costaccount", null);
		this.getModel().setValue("period", null);
		this.getModel().setValue("currency", null);
		this.getModel().setValue("costobjects", null);

	}

	/**
	 * Runs only when no org is set. The login org becomes the default only if it passes the
	 * org-function check "10" and appears in the same list filterOrg offers.
	 */
	private void setOrg() {
		if (getModel().getValue("org") == null) {
			Long orgId = RequestContext.get().getOrgId();
			boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
			if (!isAccounting) {
				return;
			}
			List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), "aca");
			if (orgIds.contains(orgId)) {
				getModel().setValue("org", orgId);
				getView().updateView("org");
			}
		}
	}

}
