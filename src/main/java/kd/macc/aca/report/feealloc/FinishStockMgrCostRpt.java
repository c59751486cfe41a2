/*
 * Drives the filter panel and result grid of a finished-stock cost query report, where an
 * accounting org, cost account, currency and period must be chosen before querying.
 * `registerListener` hooks `beforeF7Select` onto the lookup fields, which narrows each list or
 * cancels it when the org or cost account it depends on is missing. Choosing an org fills the cost
 * account, and choosing a cost account fills currency and period. `propertyChanged`,
 * `initQueryInfo` and `assignQueryValAndSearch` all reuse the `setCostAccount` →
 * `setCurrencyAndPeriod` → `setPeriod` chain for this. After binding, a JSON `custparam` preloads
 * the filter and starts a search; without one, defaults come from the current org. `verifyQuery`
 * gates queries, `processRowData` fills derived prices and currency, and `beforeDoOperation`
 * checks the export permission.
 */
package kd.macc.aca.report.feealloc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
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
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;

public class FinishStockMgrCostRpt  extends AbstractReportFormPlugin implements BeforeF7SelectListener{
	/**
	 * Used only by `afterQuery` to write one operation log entry per query.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	/**
	 * Key of the period field, shared by the F7, reset, clear and `setPeriod` code.
	 */
	private static final String CAL_FPERIOD = "fperiod";

	/**
	 * Registers this plugin as before-F7 listener on seven lookup controls, so `beforeF7Select`
	 * can filter or cancel each one's selection list.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		
	    BasedataEdit costCenter = this.getControl("fcostcenter");
	    costCenter.addBeforeF7SelectListener(this);
	
	    BasedataEdit costAccount  = this.getControl("costaccount");
	    costAccount.addBeforeF7SelectListener(this);
	   
	    BasedataEdit calPeriod = this.getControl(CAL_FPERIOD);
	    calPeriod.addBeforeF7SelectListener(this);
	    
	    BasedataEdit manuorg = this.getControl("manuorg");
	    manuorg.addBeforeF7SelectListener(this);
	    
	    BasedataEdit org = this.getControl("org");
	    org.addBeforeF7SelectListener(this);
	    
	    BasedataEdit material = this.getControl("fmaterial");
	    material.addBeforeF7SelectListener(this);
	    
	    MulBasedataEdit profitcenter = this.getControl("mulprofitcenter");
	    profitcenter.addBeforeF7SelectListener(this);
	}
	
	/**
	 * Chooses filters by field key and appends them to the list's filter parameter. The dialog
	 * then shows only matching rows. The org-dependent cases show a tip and cancel when org is
	 * empty.
	 */
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
	    String name = beforeF7SelectEvent.getProperty().getName();
	 
      ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
       ListFilterParameter filterParameter = param.getListFilterParameter();
    
      // The list returned here is mutated in place, so every filter added below applies to the
      // opened list.
      List<QFilter> qFilters = filterParameter.getQFilters();
      switch(name){
          case "fcostcenter":
	      DynamicObject org = (DynamicObject) this.getModel().getValue("org");
	        
	        if(org==null){
	          this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FinishStockMgrCostRpt_0", "macc-aca-report", new Object[0]));
	          beforeF7SelectEvent.setCancel(true);
	          return;
	        }
	        // `getCostCenterFilter` reads the org id without a null check; the org check above is
	        // what keeps that read valid.
	        QFilter[] costCenterFilter = getCostCenterFilter();
	        qFilters.addAll(Arrays.asList(costCenterFilter));
	        break;
          case "costaccount":
	      DynamicObject orgForCostAccount = (DynamicObject) this.getModel().getValue("org");
	        
	        if(orgForCostAccount==null){
	          this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FinishStockMgrCostRpt_0", "macc-aca-report", new Object[0]));
	          beforeF7SelectEvent.setCancel(true);
	          return;
	        }
	        // `getCostAccountFilter` also dereferences org, so it must stay after the org check.
	        QFilter costAccountFilter = getCostAccountFilter();
	        qFilters.add(costAccountFilter);
	        break;
          // Period choice depends on the cost account. `getPeriodFilter` returns null when org or
          // cost account is empty, hence the null check before adding.
          case CAL_FPERIOD:{
            Object costAccount = this.getModel().getValue("costaccount");
            if (costAccount == null) {
	            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "FinishStockMgrCostRpt_1", "macc-aca-report", new Object[0]));
              beforeF7SelectEvent.setCancel(true);
              return;
            }

            QFilter periodFilter = this.getPeriodFilter();
            if (periodFilter != null) {
              qFilters.add(periodFilter);
            }
            break;
          }
        	  
          case "manuorg":
  	      DynamicObject orgForManuOrg = (DynamicObject) this.getModel().getValue("org");
  	        
  	        if(orgForManuOrg==null){
  	          this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "FinishStockMgrCostRpt_2", "macc-aca-report", new Object[0]));
  	          beforeF7SelectEvent.setCancel(true);
  	          return;
  	        }
  	        
  	        // Production orgs the user may access under the chosen accounting org. When none come
  	        // back, no filter is added and the list is left unfiltered.
  	        List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long)orgForManuOrg.getPkValue(), this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
  	      if(CollectionUtils.isNotEmpty(manuOrg)){
  	    	  QFilter filter = new QFilter("id", "in", manuOrg);
  	          qFilters.add(filter);
  		      }
            break;
          case "org":{
        	  List<Long> permOrgIds = PermissionServiceHelper
                      .getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
        	  // Narrows the user's permitted orgs by duty code "10". The filter is skipped only
        	  // when both lists are empty; otherwise it is added with `orgIds` as returned.
        	  List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
              if (CollectionUtils.isEmpty(permOrgIds) && CollectionUtils.isEmpty(orgIds)) {
                  break;
              }
              qFilters.add(new QFilter("id", "in", orgIds));
            break;
          }
          case "fmaterial":
            DynamicObject orgForMaterial = (DynamicObject) this.getModel().getValue("org");
            if (orgForMaterial == null) {
              this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "FinishStockMgrCostRpt_2", "macc-aca-report", new Object[0]));
              beforeF7SelectEvent.setCancel(true);
              return;
            }

            // Material filter built from a one-element list holding the chosen org id.
            qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Lists.newArrayList(new Long[] {orgForMaterial.getLong("id") })));
            break;

          case "mulprofitcenter":
            DynamicObject orgForProfitCenter = (DynamicObject) this.getModel().getValue("org");
            if (orgForProfitCenter == null) {
              this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "FinishStockMgrCostRpt_2", "macc-aca-report", new Object[0]));
              beforeF7SelectEvent.setCancel(true);
              return;
            }

            DynamicObjectCollection profitCenterGroup = (DynamicObjectCollection)this.getModel().getValue("mulprofitcentergroup");
            // Profit center ids of the org, limited to the groups picked in the multi-select. Each
            // group row holds its base data under `fbasedataid`. With no groups picked, null is
            // passed as the group argument.
            List<Long> ids = ProfitCenterHelper.getProfitCenterIdsByGroup(Collections.singleton(orgForProfitCenter.getLong("id")), profitCenterGroup != null && !profitCenterGroup.isEmpty() ? (Set)profitCenterGroup.stream().map((r) -> ((DynamicObject)r.get("fbasedataid")).getLong("id")).collect(Collectors.toSet()) : null);
            qFilters.add(new QFilter("id", "in", ids));
            break;
            
          
          default:
          break;
      }
       
	}
	
	/**
	 * Form entity name, passed to the helpers as the bill entity id for permission and org
	 * lookups.
	 */
	protected String getBillEntityId() {
	  return this.getView().getModel().getDataEntityType().getName();
	}
	
	/**
	 * Keeps dependent fields consistent. Only the first change-set entry's new value is read.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
	    String propertyname = e.getProperty().getName();
	    Object newValue = e.getChangeSet()[0].getNewValue();

	    switch(propertyname){
	      case "org":
	        // A new org invalidates the production org and cost center, which are both chosen
	        // under the old org, so they are cleared after the cost account is reset.
	        setCostAccount(newValue);
	        this.getModel().setValue("manuorg", null);
            this.getModel().setValue("fcostcenter", null);
	        DynamicObject companyDO = (DynamicObject)newValue;
	        // `newValue` is null when org is cleared, in which case the production org control
	        // keeps its current must-input and enabled state.
	        if(companyDO!=null)
	        	setManuOrg((Long)companyDO.getPkValue());
	        break;
	      case "costaccount":
	        setCurrencyAndPeriod(newValue);
	        break;
            case "mulprofitcentergroup":
              // Selected profit centers may lie outside the new groups, so they are cleared;
              // control then falls through to `default`, which does nothing.
              this.getModel().setValue("mulprofitcenter", null);
	        default:
	     }
	}
	
	 @SuppressWarnings("unchecked")
  public void afterBindData(EventObject e) {
		super.afterBindData(e);
	    ReportShowParameter reportShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
	    String customParams = (String)reportShowParameter.getCustomParams().get("custparam");
	    if(customParams!=null && !CadEmptyUtils.isEmpty(customParams)){
		  JSONObject calcParamJs = JSONObject.fromObject(customParams);
		  this.assignQueryValAndSearch(calcParamJs);
	      return;
		}
	    //已选核算组织时不再初始化默认查询条件
	    DynamicObject org = (getModel().getDataEntity()).getDynamicObject("org");
		if(org!=null){
			return;
		}
		this.initQueryInfo();
	}
	 /**
	  * Fills defaults from the current org, but only when `checkOrgFunction` accepts it for code
	  * "10". Otherwise the filter stays empty.
	  */
	 private void initQueryInfo(){
		 long currentOrgId = RequestContext.getOrCreate().getOrgId();
		 boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
		 if(isaccount){
			 getModel().setValue("org", currentOrgId);
			 this.setManuOrg(currentOrgId);
			 Long costAccountId = AcaCostAccountHelper.getCostAccountsByOrgId(currentOrgId,this.getView().getFormShowParameter().getAppId());
			 // A zero id means no cost account was found for the org, so the field is cleared
			 // instead.
			 if(costAccountId != 0L){
				 getModel().setValue("costaccount", costAccountId);
			 }else{
				 getModel().setValue("costaccount", null);
			 }
			 
			 // Reads the cost account back from the data entity so currency and period follow
			 // whatever value was actually set.
			 setCurrencyAndPeriod(getModel().getDataEntity().getDynamicObject("costaccount"));
			 getView().updateView();
		 }
	 }

     /**
      * The production org is required and editable only when the org enables multiple factories;
      * otherwise it is optional and disabled. `verifyQuery` applies the same rule.
      */
     private void setManuOrg(long currentOrgId) {
         boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(currentOrgId);
         BasedataEdit manuOrgEdit = this.getControl("manuorg");
         manuOrgEdit.setMustInput(enableMultiFactory);
         this.getView().setEnable(enableMultiFactory, new String[]{"manuorg"});
     }

     /**
      * Loads `orgId` and `costAccountId` from the JSON between `beginInit` and `endInit`; an
      * absent key leaves that field as it was. Currency and period are filled directly from the
      * resulting cost account, the filter panel is refreshed, and `search()` runs the query at
      * once.
      */
     private void assignQueryValAndSearch(JSONObject customParams) {
	    
		getModel().beginInit();
	    Object org = customParams.get("orgId");
	    if (org != null) {
	    	this.getModel().setValue("org", org);
		}
	    
	    Object costAccount = customParams.get("costAccountId");//成本账簿
	    if (costAccount != null) {
	    	this.getModel().setValue("costaccount", costAccount);
		}
	    
	    setCurrencyAndPeriod(getModel().getDataEntity().getDynamicObject("costaccount"));
	    getView().updateView("reportfilterap");
	    getModel().endInit();
	    ReportFilter reportFilter = (ReportFilter)this.getControl("reportfilterap");
	    reportFilter.search();
	}

	  /**
	   * After `reset`, the period is cleared explicitly.
	   */
	  public void afterDoOperation(AfterDoOperationEventArgs evts) {
	    super.afterDoOperation(evts);
	    String key = evts.getOperateKey();
	    switch (key) {
	      case "reset":
	        this.getModel().setValue(CAL_FPERIOD, null);
	      default:
	    }
	  }
	
	/**
	 * Builds the required-field list: org, costaccount, currency and fperiod, plus manuorg when
	 * the chosen org enables multiple factories. If any is empty, a tip is shown and false is
	 * returned so the query does not run.
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {
	    List<String> pros = null;
	    DynamicObject org = (DynamicObject)this.getModel().getValue("org");
	    if (org != null) {
	      boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory((Long)org.getPkValue());
	      if (enableMultiFactory) {
	        pros = Lists.newArrayList(new String[]{"org", "costaccount", "currency", "fperiod" , "manuorg"});
	      }
	    }

	    if (pros == null) {
	      pros = Lists.newArrayList(new String[]{"org", "costaccount", "currency", "fperiod"});
	    }

	    boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
	    if (!isPass) {
	      this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "FinishStockMgrCostRpt_3", "macc-aca-report", new Object[0]));
	      return false;
	    } else {
	      return true;
	    }
	  }
	
	/**
	 * For each row, a missing or non-positive price is filled as amount ÷ qty. The division uses
	 * scale 23 and rounding mode 4 (`ROUND_HALF_UP`); for example, amount 100 and qty 3 give
	 * 33.33333333333333333333333. A zero qty skips the division, which would otherwise throw.
	 * Every row also gets the filter's currency.
	 */
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
	    super.processRowData(gridPK, rowData, queryParam);
	    Object currency = getModel().getValue("currency");
	    Iterator<DynamicObject> iterator = rowData.iterator();
	    
	    while (iterator.hasNext()) {
	    	DynamicObject rowDatum = iterator.next();
	    	BigDecimal qty = rowDatum.getBigDecimal("qty");
		    BigDecimal amount = rowDatum.getBigDecimal("amount");
		    BigDecimal price = rowDatum.getBigDecimal("price");
		    if ((price == null || price.compareTo(BigDecimal.ZERO) <= 0) && qty != null && qty.compareTo(BigDecimal.ZERO) != 0 && amount != null){
		    	rowDatum.set("price", amount.divide(qty, 23,4));
		    }
		    	
		      rowDatum.set("currencyfield", currency);
	    }

	  }
	
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	    super.beforeDoOperation(args);
	    FormOperate source = (FormOperate)args.getSource();
	    String operateKey = source.getOperateKey();
	    DynamicObject org = (DynamicObject)this.getModel().getValue("org");
	    if (CadEmptyUtils.isEmpty(org)) {
	      // Falls back to the org of the last query filter when the panel's org has been cleared.
	      org = this.getQueryParam().getFilter().getDynamicObject("org");
	    }
	    // With no org, chosen or of the last query, no permission check is made. The export
	    // permission is checked only for exportexcel.
	    if (CadEmptyUtils.isEmpty(org)) {
	      return;
	    } else {
	      if ("exportexcel".equals(operateKey)) {
	        // Checks the given permission item on entity `aca_finishstockcostrpt` for this org.
	        // When it fails, an error is shown and the operation is cancelled.
	        boolean isPerm = PermItemCheckHelper.isPerm("aca_finishstockcostrpt", "47150e89000000ac", org.getLong("id"));
	        if (!isPerm) {
	          this.getView().showErrorNotification(ResManager.loadKDString("无“完工入库成本查询”的“引出”权限，请联系管理员。", "FinishStockMgrCostRpt_4", "macc-aca-report", new Object[0]));
	          args.setCancel(true);
	          return;
	        }
	      }
	  }
	}

	/**
	 * Looks up the org's cost account for app "aca". A found, non-zero account is set only when
	 * the start-cost init check passes; otherwise the field keeps its prior value. When none is
	 * found, the cost account and period are both cleared.
	 */
	private void setCostAccount(Object org) {
	    if (org == null) {
	      return;
	    } else {
	      DynamicObject orgDO = (DynamicObject)org;
	      Long mainBookId = AcaCostAccountHelper.getCostAccountByAccoutOrg(orgDO.getLong("id"), "aca");
	      if ((mainBookId != null) && (mainBookId.longValue()!=0L)) {
	        boolean isInit = StartCostHelper.isInit(mainBookId, AppIdHelper.getCurAppNum(this.getView()));
	        if (isInit) {
	          this.getModel().setValue("costaccount", mainBookId);
	        }
	      } else {
	        this.getModel().setValue("costaccount", null);
	        this.getModel().setValue(CAL_FPERIOD, null);
	      }
	    }
	  }
	
	/**
	 * Sets the currency derived from the cost account, then the current period; a null cost
	 * account changes nothing.
	 */
	private void setCurrencyAndPeriod(Object costAccount) {
	    if (costAccount == null) {
	      return;
	    } else {
	      DynamicObject costAccountDO = (DynamicObject)costAccount;
	      Long currency = CalcRptHelper.getCurrency(costAccountDO);
	      this.getModel().setValue("currency", currency);
	      this.setPeriod();
	    }
	}
	
	/**
	 * Sets the current period for the chosen org and cost account, wrapped in a one-element array.
	 * A null or zero period leaves the field unchanged, as does an empty org or cost account.
	 */
	private void setPeriod() {
	    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
	    DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
	    if ((org != null) && (costaccount != null)) {
	      long orgId = org.getLong("id");
	      long costaccountId = costaccount.getLong("id");
	      Long currPeriod = CalcRptHelper.getCurrPeriod(orgId, costaccountId);
	     
	      if ((currPeriod != null) && (currPeriod.longValue()!=0L)) {
	        this.getModel().setValue(CAL_FPERIOD, new Object[]{currPeriod});
	      }
	    } 

	  }
	
	/**
	 * Uses `GroupCostHelper`'s filter, which takes the cost account id, when that account is
	 * flagged by `isEliminPrice`; otherwise uses the generic cost center filter with no account.
	 * Both are combined with `orgduty` = 4 and `enable` = "1". The org must be non-null.
	 */
	private QFilter[] getCostCenterFilter() {
	    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
	    DynamicObject costAccountObj = this.getModel().getDataEntity().getDynamicObject("costaccount");
	    QFilter orgFilter;
	    if ((costAccountObj != null) && GroupCostHelper.isEliminPrice(costAccountObj.getLong("id"))) {
	      orgFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costAccountObj.getLong("id"), this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
	    } else {
	      String appId = this.getView().getFormShowParameter().getAppId();
	      String entityId = this.getBillEntityId();
	      orgFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, appId, entityId);
	    }

	    QFilter orgdutyFilter = new QFilter("orgduty","=", 4L);
	    orgdutyFilter.and("enable", "=", "1");
	    return new QFilter[]{orgFilter,orgdutyFilter};
	}
	
	/**
	 * Returns null, meaning no extra filter, unless both org and cost account are chosen.
	 */
	private QFilter getPeriodFilter() {
	    DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
	    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
	    if ((org != null) && (costAccount != null)) {
	      long orgId = org.getLong("id");
	      long costAccountId = costAccount.getLong("id");
	      return StartCostHelper.getPeriodTypeFilter("aca", orgId, costAccountId);
	    } else {
	      return null;
	    }
	  }
	
	/**
	 * Limits cost accounts to those the org uses for app "aca"; the org must be non-null.
	 */
	private QFilter getCostAccountFilter(){
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
	    List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgStdCostAccount((Long) org.getPkValue(),"aca");
		return new QFilter("id","in", orgUseCostAccountIds.toArray());
	}

	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		super.afterCreateColumn(e);
		//成本账簿的成本类型为C时显示利润中心列，否则隐藏
		DynamicObject costaccount =  (DynamicObject)this.getModel().getValue("costaccount");
		if(costaccount != null && "C".equals(costaccount.getString("accountcosttype"))) return;
		List<AbstractReportColumn> cols = e.getColumns();   //查询所有report列
		Iterator<AbstractReportColumn> it = cols.iterator();     //迭代器，用来循环所有列
		// Only `ReportColumn` entries are checked; other column kinds pass untouched. Of these,
		// only `profitcenter` and `profitcentername` are hidden.
		while(it.hasNext()) {
			Object obj = it.next();
			if(obj instanceof ReportColumn) {
				ReportColumn reportColumn = (ReportColumn)obj;         //判断是否为report列，过滤明细列
				String key = reportColumn.getFieldKey();
				if(!"profitcenter".equals(key) && !"profitcentername".equals(key)) continue;
				reportColumn.setHide(true);
			}
		}
		// Refreshes the result grid so the hidden columns take effect.
		getView().updateView("reportlistap"); 
	}
	
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		String opType = ResManager.loadKDString("查询", "FinishStockMgrCostRpt_5", "macc-aca-report", new Object[0]);
	    String checkType = ResManager.loadKDString("完工入库成本查询", "FinishStockMgrCostRpt_6", "macc-aca-report", new Object[0]);
	    WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "aca_finishstockcostrpt", this.getModel());
	}
}
