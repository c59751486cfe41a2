/*
 * Builds the dataset for a production cost comparison report. The query reads the report filter
 * and stores the cost account, its accounting org and three display flags in fields. It then
 * builds one filter list for period-end cost rows and one for standard cost rows, and passes both
 * to an algorithm service that returns the combined dataset. Afterwards it may recompute the base
 * unit column and may append a currency column. The stored org and account ids must be set before
 * the standard cost filter is built, because that filter reads them.
 */
package kd.macc.aca.report.anal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.aca.algox.report.ProCostCmpAnalRptAlgoxService;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description:生产成本对比分析报表查询插件
 */
@SdkDeprecated
public class ProCostCmpAnalRptQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Set per query by initQueryData; stays 0 when the filter has no cost account.
     */
    private Long orgId = 0L;
    private Long costAccountId = 0L;
    private Boolean showCostObject = false; // 显示成本对象
    private Boolean showSubelement = false; // 显示子要素
    private Boolean showMaterialDetail = false; // 显示材料明细
    
    /**
     * 执行报表查询，返回DataSet
     */
    @SdkDeprecated
    @Override
    public DataSet query(ReportQueryParam param, Object sortObject)
    		throws Throwable {
    	FilterInfo filterInfo = param.getFilter();
    	
    	// Must run before getStdCostQueryFilter, which looks up reduction key columns with orgId
    	// and costAccountId.
    	initQueryData(filterInfo);
    	   	
    	List<QFilter> endCostQueryFilter = getEndCostQueryFilter(filterInfo);
    	List<QFilter> stdCostQueryFilter = getStdCostQueryFilter(filterInfo);
    	
    	DataSet dataSetResult = getService().getDataSetResult(orgId, costAccountId,
    			endCostQueryFilter, stdCostQueryFilter, showCostObject, showSubelement, showMaterialDetail, getViewSubitem());
    	
    	// 材料明细下：无子项物料时取基本单位，否则取物料基本单位
    	if(showMaterialDetail) {
    		// The old baseunithide column is removed so that the select can list every other field
    		// and add a new baseunithide without a duplicate name. In the case expression, a row
    		// whose submaterial is null or 0 takes baseunit; any other submaterial takes
    		// matbaseunit.
    		List<String> fieldList = Lists.newArrayList(dataSetResult.getRowMeta().getFieldNames());
        	fieldList.remove("baseunithide");
        	dataSetResult = dataSetResult.select(StringUtils.join(fieldList.toArray(new String[0]), ",") + ",case when submaterial is null or submaterial = 0 then baseunit else matbaseunit end baseunithide");
    	}
    	
    	// When CadEmptyUtils reports the currency id as empty, no column is added. Otherwise every
    	// row gets a constant entrycurrency column holding the id as a string.
    	long currency = filterInfo.getLong("currency");
    	if(!CadEmptyUtils.isEmpty(currency)) {
    		dataSetResult = dataSetResult.addField(String.valueOf(currency), "entrycurrency");
    	}
    	
    	return dataSetResult;
    }

    //是否查看子项
    private boolean getViewSubitem() {
    	// Reads the flag from the plugin's stored query parameters, not from the param argument
    	// passed to query.
    	return getQueryParam().getFilter().getBoolean("viewsubitem");
    }
    
    private ProCostCmpAnalRptAlgoxService getService() {
        return new ProCostCmpAnalRptAlgoxService();
    }
    

    private void initQueryData(FilterInfo filterInfo) {
    	showCostObject = filterInfo.getBoolean("showcostobject");
    	showSubelement = filterInfo.getBoolean("showsubelement");
    	showMaterialDetail = filterInfo.getBoolean("showmaterialdetail");
    	
    	// 成本账簿
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        if (costAccount != null) {
        	orgId = costAccount.getLong("calorg.id");
        	costAccountId = costAccount.getLong("id");
        }
    }
    
    /**
     * The cost account, its accounting org and the period are always added as equality filters.
     * Cost center and products are added only when they are set. Products are matched through the
     * entry's related cost object material.
     */
    private List<QFilter> getEndCostQueryFilter(FilterInfo filterInfo) {
        List<QFilter> qFilters = new ArrayList<>(16);
        // 成本账簿
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        qFilters.add(new QFilter("costaccount", "=", costAccount.getLong("id")));
        
        qFilters.add(new QFilter("org", "=", costAccount.getLong("calorg.id")));

        // 期间
        DynamicObject period = filterInfo.getDynamicObject("period");
        qFilters.add(new QFilter("period", "=", period.getLong("id")));
        
        // 成本中心
        DynamicObject costCenter = filterInfo.getDynamicObject("costcenter");
        if (costCenter != null)
            qFilters.add(new QFilter("costcenter", "=", costCenter.getLong("id")));

        // 物料
        DynamicObjectCollection products = filterInfo.getDynamicObjectCollection("products");
        // An empty product collection, like none, adds no in-filter.
        if (products != null && !products.isEmpty()) {
            List<Long> productIds = products.stream()
                    .map(p -> p.getLong("id"))
                    .collect(Collectors.toList());

            qFilters.add(new QFilter("entryentity.relacostobject.material", "in", productIds));
        }

        return qFilters;
    }


    private List<QFilter> getStdCostQueryFilter(FilterInfo filterInfo) {
        List<QFilter> qFilters = new ArrayList<>(16);
        
        // 成本类型
        DynamicObject costType = filterInfo.getDynamicObject("costtype");
        // With no cost type selected, the filter compares with 0, so only rows whose cost type id
        // is 0 match.
        qFilters.add(new QFilter("costtype", "=", costType == null ? 0L : costType.getLong("id")));
        
        // 物料
        DynamicObjectCollection products = filterInfo.getDynamicObjectCollection("products");
        if (products != null && !products.isEmpty()) {
            List<Long> productIds = products.stream()
                    .map(p -> p.getLong("id"))
                    .collect(Collectors.toList());

            qFilters.add(new QFilter("material", "in", productIds));
        }
        
        // 未配置还原核算维度时，只取各维度为空的标准成本
        Set<String> calcKeys = CalcKeycolHelper.getCostaccountReductKeyCols(orgId, costAccountId, "aca");
        // Applies only when no reduction key columns are configured for this org and account under
        // "aca". It then keeps only standard cost rows whose configuration code, track number,
        // project and WBS are 0 and whose lot is a blank character.
        if (CadEmptyUtils.isEmpty(calcKeys)) {
	        // 配置号
	        qFilters.add(new QFilter("configuredcode", "=", 0L));
	
	        // 跟踪号
	        qFilters.add(new QFilter("tracknumber", "=", 0L));
	
	        // 项目
	        qFilters.add(new QFilter("project", "=", 0L));
	
	        // 批号
	        qFilters.add(new QFilter("lot", "=", ' '));
	
	        // WBS
	        qFilters.add(new QFilter("keycolid.wbs", "=", 0L));
        }

        // 计算记录
        String calRecordName = filterInfo.getString("calcrecord");
        // A named calc record is matched by its name.
        if (!CadEmptyUtils.isEmpty(calRecordName))
            qFilters.add(new QFilter("calcrecord.name", "=", calRecordName));
        else {
            // With no calc record name, only rows whose calc record is null or at most 0 are kept.
            QFilter recordFilter = new QFilter("calcrecord", "is null", null).or(new QFilter("calcrecord", "<=", 0L));

            qFilters.add(recordFilter);
        }
        
        return qFilters;
    }

}
