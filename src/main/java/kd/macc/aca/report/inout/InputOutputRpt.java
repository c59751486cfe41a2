/*
 * Form plugin for the input-output report's filter panel. It registers itself as the F7 listener
 * on six base-data fields, and beforeF7Select routes each lookup to a method that narrows the
 * selectable list. Those methods cancel the lookup with a tip when the org is still empty. The
 * fields depend on each other in a chain: org drives the manufacturing org, cost centers and cost
 * account; cost account drives the period; selected cost centers narrow cost objects. Defaults are
 * filled on first bind, and org or cost-account edits clear and re-derive the dependent fields.
 * Queries require org, cost account and period, are logged after running, and get srcbillrow
 * copied from the row's cost object.
 */
package kd.macc.aca.report.inout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @desc:投入产出报表插件
 */
public class InputOutputRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * Obtained once per plugin instance and used only when writing the query log in afterQuery.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);

	/**
	 * The model's entity name is passed to the permission and org helpers as the entity id.
	 */
	protected String getBillEntityId() {
		return getView().getModel().getDataEntityType().getName();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit orgInput = getControl("org");
		orgInput.addBeforeF7SelectListener(this);
		BasedataEdit manuorgInput = getControl("manuorgf");
		manuorgInput.addBeforeF7SelectListener(this);
		BasedataEdit costcenterf = getControl("costcenterf");
		costcenterf.addBeforeF7SelectListener(this);
		BasedataEdit costAccountInput = getControl("costaccount");
		costAccountInput.addBeforeF7SelectListener(this);
		BasedataEdit period = getControl("mulperiod");
		period.addBeforeF7SelectListener(this);
		BasedataEdit costObject = getControl("costobjectf");
		costObject.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldName = evt.getProperty().getName();
		// A field name without a case adds no filter.
		switch (fieldName) {
		case "org":
			filterOrg(evt);
			break;
		case "manuorgf":
			filterManuorgf(evt);
			break;
		case "costcenterf":
			filterCostcenterf(evt);
			break;
		case "costaccount":
			filterCostaccount(evt);
			break;
		case "mulperiod":
			filterMulperiod(evt);
			break;
		case "costobjectf":
			filterCostobjectf(evt);
			break;
		}
	}

	private void filterOrg(BeforeF7SelectEvent evt) {
		// The org list is limited to the ids OrgHelper returns for this entity and app.
		List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
		ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter())
				.getListFilterParameter();
		listFilterParameter.getQFilters().add(new QFilter("id", "in", orgIds));
	}

	private void filterManuorgf(BeforeF7SelectEvent evt) {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "InputOutputRpt_0", "macc-aca-report"));
			evt.setCancel(true);
			return;
		} else {
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) org.getPkValue(),
					getBillEntityId(), getView().getFormShowParameter().getAppId());
			// When the helper returns no manufacturing orgs, no id filter is added and the list is
			// not narrowed by permission.
			if (CollectionUtils.isNotEmpty(manuOrgIds)) {
				QFilter filter = new QFilter("id", "in", manuOrgIds);
				filterParameter.getQFilters().add(filter);
			}
		}
	}

	private void filterCostcenterf(BeforeF7SelectEvent evt) {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costAccount = getModel().getDataEntity().getDynamicObject("costaccount");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "InputOutputRpt_0", "macc-aca-report"));
			evt.setCancel(true);
			return;
		}
		ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		// Cost centers are limited to org duty 4 and to an org-based filter chosen below.
		QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
		QFilter calorgsFilter;
		// When a cost account is chosen and GroupCostHelper.isEliminPrice is true for it, the
		// group cost filter is used. Otherwise the plain cost-center filter is built with a null
		// second argument.
		if (costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
			calorgsFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costAccount.getLong("id"),
					getView().getFormShowParameter().getAppId(), getBillEntityId());
		} else {
			String appId = getView().getFormShowParameter().getAppId();
			String entityId = getBillEntityId();
			calorgsFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), (List) null, appId,
					entityId);
		}
		qFilters.add(showOrgDutyFilter);
		qFilters.add(calorgsFilter);

	}


	private void filterCostaccount(BeforeF7SelectEvent evt) {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "InputOutputRpt_0", "macc-aca-report"));
			evt.setCancel(true);
			return;
		} else {
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			Long acctOrgId = org.getLong("id");
			// The app code passed here is the fixed "aca", not the form's app id.
			qFilters.add(StartCostHelper.getEnabledCostAccountIdsFilter(acctOrgId, "aca"));
		}
	}

	private void filterMulperiod(BeforeF7SelectEvent evt) {
		DynamicObject accountOrg = getModel().getDataEntity().getDynamicObject("org");
		if (CadEmptyUtils.isEmpty(accountOrg)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "InputOutputRpt_0", "macc-aca-report"));
			evt.setCancel(true);
		}
		DynamicObject account = getModel().getDataEntity().getDynamicObject("costaccount");
		if (CadEmptyUtils.isEmpty(account)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "InputOutputRpt_1", "macc-aca-report"));
			evt.setCancel(true);
		} else {
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			// Adjustment periods are excluded, and the period-type filter is keyed by app id, org
			// id and cost-account id. The primary keys are converted to Long through their string
			// form.
			qFilters.add(new QFilter("isadjustperiod", "=", false));
			qFilters.add(StartCostHelper.getPeriodTypeFilter(getView().getFormShowParameter().getAppId(),
					Long.valueOf(String.valueOf(accountOrg.getPkValue())),
					Long.valueOf(String.valueOf(account.getPkValue()))));
		}
	}

	private void filterCostobjectf(BeforeF7SelectEvent evt) {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "InputOutputRpt_0", "macc-aca-report"));
			evt.setCancel(true);
			return;
		} else {
			// Cost objects are filtered by the current org and cost account and by any cost
			// centers already picked.
			List<QFilter> costObjectFilter = getCostObjectFilter();
			ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			qFilters.addAll(costObjectFilter);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		// Defaults are applied only when org is empty, so values already present are kept. setOrg
		// runs first because the other setters read org, and setCostAccount runs before setPeriod
		// because the period lookup needs the cost account.
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org != null) {
			return;
		}
		setOrg();
		setManuorg();
		setCostAccount();
		setPeriod();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change-set entry is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (name) {
		case "org":
			// Changing org clears every dependent field and then re-derives manufacturing-org
			// visibility, the default cost account and the current period for the new org.
			setManuorg();
			getModel().setValue("manuorgf", null);
			getModel().setValue("costcenterf", null);
			getModel().setValue("costaccount", null);
			getModel().setValue("mulperiod", null);
			setCostAccount();
			setPeriod();
			break;
		case "costaccount":
			// A cleared cost account also clears the period. A new cost account lets setPeriod
			// load that account's current period.
			if (newValue == null)
				getModel().setValue("mulperiod", null);
			setPeriod();
			break;
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Checks run in the order org, cost account, period, and the first missing one throws a
		// localized KDBizException. Only a null period collection is rejected here; an empty one
		// reaches super.verifyQuery.
		FilterInfo filter = queryParam.getFilter();
		DynamicObject org = filter.getDynamicObject("org");
		if (org == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择核算组织", "InputOutputRpt_2", "macc-aca-report"));
		}
		DynamicObject costaccount = filter.getDynamicObject("costaccount");
		if (costaccount == null) {
			throw new KDBizException(ResManager.loadKDString("请选择“成本账簿”。", "InputOutputRpt_3", "macc-aca-report"));
		}
		DynamicObjectCollection mulperiod = filter.getDynamicObjectCollection("mulperiod");
		if (mulperiod == null) {
			throw new KDBizException(ResManager.loadKDString("请选择“核算期间”。", "InputOutputRpt_4", "macc-aca-report"));
		}
		return super.verifyQuery(queryParam);
	}

	private void setOrg() {
		if (getModel().getValue("org") == null) {
			// The request's current org is used only if it has the "10" function. Otherwise org
			// stays empty and the later setters return early or find nothing.
			Long orgId = RequestContext.get().getOrgId();
			// "10" 为核算职能
			boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
			if (!isAccounting) {
				return;
			}
			getModel().setValue("org", orgId);
			getView().updateView("org");
		}
	}

	private void setCostAccount() {
		// The lookup returns 0L when org is empty and null when no matching cost account exists,
		// and either value is written as-is.
		Long costAccount = getCostAccountByAccoutOrg();
		getModel().setValue("costaccount", costAccount);
	}

	private void setManuorg() {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (CadEmptyUtils.isEmpty(org)) {
			return;
		}
		boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
		// The manufacturing org field is shown only when the org has multi-factory enabled. With
		// no org, visibility is left unchanged.
		getView().setVisible(isMultiFactory, new String[] { "manuorgf" });
	}

	private void setPeriod() {
		DynamicObject dataEntity = getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		if (CadEmptyUtils.isEmpty(org)) {
			return;
		}
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		if (CadEmptyUtils.isEmpty(costAccount)) {
			getModel().setValue("mulperiod", null);
			return;
		}
		Long orgId = org.getLong("id");
		Long costAccountId = costAccount.getLong("id");
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
		// The current period comes from cal_sysctrlentity for this org and cost account. It is
		// written as a one-element array because mulperiod is multi-valued. If no row exists,
		// mulperiod keeps its value.
		DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
				new QFilter[] { qfOrg, qfCostAccount });
		if (res != null) {
			Long currentperiod = res.getLong("currentperiod");
			Object[] objects = new Object[1];
			objects[0] = currentperiod;
			getModel().setValue("mulperiod", objects);
		}
	}

	private Long getCostAccountByAccoutOrg() {
		
		Object org = getModel().getValue("org");
		if(org == null)
			return 0L;
		Long accountOrgId = ((DynamicObject) org).getLong("id");
		
		// Only entries that are enabled, initialized, point to an enabled cost account and match
		// the app id are read. The app id falls back to "aca" when the form has none.
		String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
		QFilter orgFilter = new QFilter("org", "=", accountOrgId);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
		QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
		String appId = getView().getFormShowParameter().getAppId();
		if (StringUtils.isEmpty(getView().getFormShowParameter().getAppId())) {
			appId = "aca";
		}
		QFilter appNumQF = new QFilter("appnum", "=", appId);
		QFilter[] filters = { orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF };
		// No sort order is given, so which matching cost account comes first is not fixed by this
		// query.
		DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, (String) null);
		if (result != null && !result.isEmpty()) {
			DynamicObject costaccount = result.get(0);
			return costaccount.getLong("id");
		}
		return null;
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		String opType = ResManager.loadKDString("查询", "InputOutputRpt_5", "macc-aca-report");
		String checkType = ResManager.loadKDString("投入产出查询", "InputOutputRpt_6", "macc-aca-report");
		// Each query writes an operation log against the aca_inoutqueryrpt form, using the
		// localized operation and type names.
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "aca_inoutqueryrpt", getModel());
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		// Each row's srcbillrow is copied from its cost object, or set to null when the row has
		// none.
		for (DynamicObject rowDatum : rowData) {
			DynamicObject costobject = rowDatum.getDynamicObject("costobject");
			if (costobject != null) {
				rowDatum.set("srcbillrow", costobject.getInt("srcbillrow"));
			} else {
				rowDatum.set("srcbillrow", null);
			}
		}
	}

	private List<QFilter> getCostObjectFilter() {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costAccount = getModel().getDataEntity().getDynamicObject("costaccount");
		DynamicObjectCollection rows = (DynamicObjectCollection) getModel().getValue("costcenterf");
		Set<Long> costCenterIds = new HashSet<>();

		// Each selected cost-center row holds the base data in fbasedataid, whose primary key is
		// collected.
		for (DynamicObject row : rows) {
			DynamicObject costCenter = row.getDynamicObject("fbasedataid");
			costCenterIds.add((Long) costCenter.getPkValue());
		}

		List<QFilter> filters = new ArrayList<>();
		if (org != null) {
			// This uses the same isEliminPrice branch as the cost-center lookup. The cost
			// account's group filter is built for cad_costobject; otherwise cost objects must
			// belong to the selected org.
			if (costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
				QFilter grpFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(org.getLong("id"),
						costAccount.getLong("id"), "cad_costobject");
				filters.add(grpFilter);
			} else {
				QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
				filters.add(orgFilter);
			}
		}

		// The cost-center condition is added only when at least one cost center is selected.
		if (!CadEmptyUtils.isEmpty(costCenterIds)) {
			QFilter costCenterFilter = new QFilter("costcenter", "in", costCenterIds);
			filters.add(costCenterFilter);
		}

		return filters;
	}

}
