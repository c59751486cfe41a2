/*
 * Builds the rows of the cost summary report. It first collects the cost objects and materials
 * found in calculation results for the requested org, cost account and periods. It then adds
 * cost-object attributes to rows typed "finalResult", adds material group fields to all rows, and
 * commits the algorithm job. After the commit it reads the result back, chooses dynamic
 * sub-element columns from the summed detail rows, registers them in the shared paramMap and adds
 * them with default values. Finally it groups rows through CostSumCalDataFunction. putFileName
 * must run before the columns are chosen, because it sets the amount and quantity field names they
 * read.
 */
package kd.macc.aca.report.costsum;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Each doTransform run changes the instance: it overwrites rightFileNames and adds entries to
 * paramMap.
 */
public class HandleFinalRow implements IDataXTransform {
	/**
	 * Prefix of every dynamic column key; sub-element id 12 and sub-material id 34 give
	 * "range1234", and the overflow column is "rangeother".
	 */
	private static final String DYNAMIC_PREFIX = "range";
	private ReportDataCtx ctx;
	private CostSumParam costSumParam;// 保存本次请求的参数信息
	/**
	 * Receives each selected dynamic column under its column key; the same map is passed to
	 * CostSumCalDataFunction after the columns are registered.
	 */
	private Map<String, CostSunAddColParam> paramMap;// 动态列的map
	/**
	 * Cost-object fields taken from the right side of the first join; doTransform replaces them
	 * with group and groupname before the material group join.
	 */
	private String[] rightFileNames = { "biztype", "material", "materialname", "modelnum", "matversion", "auxpty",
			"relaproducttype", "unit" };

	public HandleFinalRow(CostSumParam costSumParam,Map<String, CostSunAddColParam> paramMap,ReportDataCtx ctx ) {
		this.ctx=ctx;
		this.costSumParam = costSumParam;
		this.paramMap = paramMap;
	}

	/**
	 * Fills both caller-supplied sets in place from the related cost object of each matching
	 * calculation result entry.
	 */
	private void getCostObjectMaterial(Set<Long> costobjectIds,Set<Long> materialIds) {
		//构造成本对象、物料数据过滤条件
		List<QFilter> commonFilters = new ArrayList<>(10);
		commonFilters.add(new QFilter("org", "=", costSumParam.getOrgId()));
		commonFilters.add(new QFilter("costaccount", "=", costSumParam.getCostAccountId()));
		List<Object> periodIds = costSumParam.getPeriodIds();
		// A one-element period list uses equality; otherwise an "in" filter covers all given
		// periods.
		commonFilters.add(periodIds.size() == 1 ? new QFilter("period", "=", periodIds.get(0))
				: new QFilter("period", "in", periodIds));
		List<Long> costCenterId = costSumParam.getCostCenterId();
		if (!CadEmptyUtils.isEmpty(costCenterId)) {
			commonFilters.add(new QFilter("costcenter", "in", costCenterId));
		}
		if (!CadEmptyUtils.isEmpty(costSumParam.getMaterialIds())) {
			commonFilters.add(costSumParam.getMaterialIds().size() == 1
					? new QFilter("costobject.material", "=", costSumParam.getMaterialIds().get(0))
					: new QFilter("costobject.material", "in", costSumParam.getMaterialIds()));
		}
		List<Long> costObjectIds = costSumParam.getCostObjectIds();
		if (!CadEmptyUtils.isEmpty(costObjectIds)) {
			commonFilters.add(costObjectIds.size() == 1 ? new QFilter("costobject", "=", costObjectIds.get(0))
					: new QFilter("costobject", "in", costObjectIds));
		}
		// A row matches when its own profit center is selected and it is flagged as another profit
		// center, or when it is not flagged and its cost object's profit center is selected.
		if (!CadEmptyUtils.isEmpty(costSumParam.getProfitCenterIds())) {
			QFilter profitCenterFilter = new QFilter("profitcenter", "in", costSumParam.getProfitCenterIds());
			QFilter isOtherFilter = new QFilter("isotherprofitcenter", "=", true);
			QFilter costObjectProfitCenterFilter = new QFilter("costobject.profitcenter", "in", costSumParam.getProfitCenterIds());
			QFilter notOtherFilter = new QFilter("isotherprofitcenter", "=", false);
			QFilter otherProfitCenterFilter = profitCenterFilter.and(isOtherFilter);
			QFilter ownProfitCenterFilter = costObjectProfitCenterFilter.and(notOtherFilter);
			commonFilters.add(otherProfitCenterFilter.or(ownProfitCenterFilter));
		}
		
		DataSet ds = QueryServiceHelper.queryDataSet("HandleFinalRow_calcresult",
				"aca_calcresult",
				"entryentity.relacostobject costobject,entryentity.relacostobject.material material",
				commonFilters.toArray(new QFilter[0]), null);
		// The sets collapse duplicates, so each cost object and material is kept once however many
		// entries refer to it.
		for (Row row : ds) {
			costobjectIds.add(row.getLong("costobject"));
			materialIds.add(row.getLong("material"));
		}
		// Closed after the full iteration so the query result is released.
		ds.close();
	}

	@SuppressWarnings("resource")
	@Override
	public DataSetX doTransform(DataSetX srcData) {
		String reportContent = costSumParam.getReportContent();
		//取总工单层面的底表数据
		List<QFilter> qFilters = Lists.newArrayList();
		//==== 增加 成本对象过滤过滤 表 中关联的归集对象相关信息
		Set<Long> costobjectIds = new HashSet<>(10);
		Set<Long> materialIds = new HashSet<>(10);
		getCostObjectMaterial(costobjectIds,materialIds);
		// Limits the cost object query to ids found in calculation results; materialIds is kept
		// for the group filter further down.
		QFilter idQf = new QFilter("id", "in", costobjectIds);
		qFilters.add(idQf);
		OrmInput ormInput = new OrmInput("HandleFinalRow", "cad_costobject", "id,biztype,material,material.name as materialname, material.modelnum as modelnum,"
				+ "bomversion matversion,auxpty,producttype as relaproducttype,material.baseunit unit",
				qFilters.toArray(new QFilter[0]));
		DataSetX costObjectData = ctx.getCurrentJob().fromInput(ormInput);
		String[] leftFieldNames = srcData.getRowMeta().getFieldNames();
		// Left fields that also appear in rightFileNames are dropped, so the join takes those
		// columns from the cost object and no name appears twice.
		List<String> leftSelectFileList = getLeftSelectFileName(leftFieldNames,rightFileNames);
		// Only summary rows get cost object attributes; detail rows with material 0 are discarded
		// before the union.
		DataSetX finalResultData = srcData.filter("type = 'finalResult'");
		DataSetX detailResultData = srcData.filter("type = 'detail'").filter("material != 0");
		finalResultData = finalResultData.leftJoin(costObjectData).on("costobject", "id").
						select(leftSelectFileList.toArray(new String[0]),rightFileNames);
		srcData = DataSetXHelper.unionIfRowDiff(finalResultData, detailResultData);
		List<Long> mulMaterialGroupId = costSumParam.getMulMaterialGroupId();
		QFilter filter = new QFilter("standard", "=", costSumParam.getMaterialGrpStdId());
		if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(mulMaterialGroupId)) {// 产品组
			// 获取适用范围中包含该物料组的数据集
			DynamicObjectCollection materialgroup = QueryServiceHelper.query("bd_materialgroup", "longnumber",
					new QFilter[] { new QFilter("id", "in", mulMaterialGroupId) });
			// Narrows the group details to groups whose long number matches the chosen product
			// groups.
			filter.and(MaterialGroupHelper.getGroupFilter(materialgroup, true, "group.longnumber"));
		}
		// Only materials seen in the calculation results are looked up.
		filter.and("material","in",materialIds);
		OrmInput materialgroup = new OrmInput(HandleFinalRow.class
				.getName(),"bd_materialgroupdetail","group,group.number as materialgroupnumber,group.name as groupname,"+
							  "material,material.number as materialnumber,material.materialtype as materialtype",filter.toArray());
		DataSetX materialGroupDataSetX = ctx.getCurrentJob().fromInput(materialgroup);
		rightFileNames = new String[] {"group","groupname"};
		leftSelectFileList = getLeftSelectFileName(srcData.getRowMeta().getFieldNames(),rightFileNames);
		// Each row receives group and groupname of its material; a material with several matching
		// group rows yields one row per group.
		srcData = srcData.leftJoin(materialGroupDataSetX).on("material", "material").
				select(leftSelectFileList.toArray(new String[0]),rightFileNames);
		
		//算法结果集提交并读取
		JobSession currentJob = ctx.getCurrentJob();
		// The output id is taken here because readDataSet needs it to fetch the committed result.
		DataSetOutput dataSetOutput = new DataSetOutput(srcData.getRowMeta());
		String resultId = dataSetOutput.getId();
		srcData.output(dataSetOutput);
		try {
			// Commit runs the whole pipeline built so far, allowing at most 60 minutes; both
			// timeout exceptions reach the caller unchanged.
			currentJob.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException | RunningTimeoutException e) {
			throw e;
		}
		DataSet resultDs = currentJob.readDataSet(resultId);
		// Must precede getAddColsStrings, which reads the amount and quantity field names set
		// here.
		putFileName(reportContent);
		ArrayList<String> valueList = new ArrayList<>();
		// Works on a copy so resultDs stays readable; valueList is filled in step with the
		// returned keys, each value being the default expression for the key at the same index.
		List<String> colKeyList = getAddColsStrings(resultDs.copy(), valueList);
		// When no dynamic column qualified, the result keeps its fields unchanged.
		if(colKeyList.size()>0){
			resultDs = resultDs.addFields(valueList.toArray(new String[0]), colKeyList.toArray(new String[0]));
		}
		Input resultDsInput = new DataSetInput(resultDs);
		// Turned back into a DataSetX so the grouping below runs inside the job.
		srcData = currentJob.fromInput(resultDsInput);
	
		CostSumCalDataFunction function = new CostSumCalDataFunction(srcData.getRowMeta(),paramMap,costSumParam);
		// Rows whose reduced amount and base quantity are both zero are dropped.
		srcData = srcData.groupBy(new String[] { "period", "currency", "group", "material", "matversion", "auxpty",
				"relaproducttype", "costobject" }).reduceGroup(function).filter("amount != 0 or baseqty != 0");
		// 这里根据请求参数，计算出最终的值
		return srcData;
	}
	
	/*补充动态列信息*/
	private List<String> getAddColsStrings(DataSet copy, ArrayList<String> valueList) {
 
		// These names come from putFileName, so this method must run after it.
		String amountFileName = costSumParam.getAmountFileName();
		String qtyFileName = costSumParam.getQtyFileName();
		int showCount = costSumParam.getShowCount();

		// Summary rows are excluded; detail rows are summed per period, currency, group, material,
		// version, auxiliary property, sub-element and sub-material, giving one candidate row per
		// combination.
		copy = copy.filter("type !='finalResult'")
				.groupBy(new String[] { "period", "currency", "group", "material", "matversion", "auxpty", "subelement",
						"subelementnum","subelementname", "subelementtype", "submaterial", "submaterialnum","submaterialname","submatunit" })
				.sum(amountFileName).sum(qtyFileName).finish();
		StringBuilder keyBuilder = new StringBuilder();
		// Sub-element types "001" and "002" get quantity and unit columns; any other type gets an
		// amount column only.
		String subEle01 = "001";
		String subEle02 = "002";
		String otherColKey = DYNAMIC_PREFIX+ "other";
		HashMap<String, CostSunAddColParam> addColMap = new HashMap<>();
		HashMap<String, CostSunAddColParam> notShowQtyColMap = new HashMap<>();
		Map<String, CostSunAddColParam> dataMap = null;
		while (copy.hasNext()) {
			Row row = copy.next();
			
			Long subElementId = row.getLong("subelement");
			Long submaterial = row.getLong("submaterial");
			Long submaterialunit = 0L;
			// A missing unit stays 0.
			Object submaterialunitObj=row.get("submatunit");
			if(submaterialunitObj != null) {
				submaterialunit = (Long)submaterialunitObj;
			}
			String subelementnum = row.getString("subelementnum");
			String subelementname = row.getString("subelementname");
			String subelementtype = row.getString("subelementtype");
			Boolean showQty = (subEle01.equals(subelementtype) || subEle02.equals(subelementtype));
			String submaterialnum = row.getString("submaterialnum");
			String submaterialname = row.getString("submaterialname");
			BigDecimal amount = row.getBigDecimal(amountFileName);
			BigDecimal qty = row.getBigDecimal(qtyFileName);
			// Rows with neither a sub-element nor a sub-material give no column.
			if(CadEmptyUtils.isEmpty(subElementId) && CadEmptyUtils.isEmpty(submaterial)) {
				continue;
			}
			// 根据请求参数，构建动态列的唯一key
			keyBuilder.setLength(0);
			// For example, sub-element name "Direct material" with sub-material number "M01" and
			// name "Steel" gives the label "Direct material/M01/Steel".
			if (showQty) {
				keyBuilder = keyBuilder.append(subelementname);
				if (StringUtils.isNotEmpty(submaterialnum)) {
					keyBuilder = keyBuilder.append('/').append(submaterialnum).append('/').append(submaterialname);
				}
				dataMap = addColMap;
				// Quantity columns keep a row when qty or amount is non-zero; amount-only columns
				// require a non-zero amount.
				if(isEmpty(qty) && isEmpty(amount)) {
					continue;
				}
						
			} else {
				if (isEmpty(amount)) {
					continue;
				}
				keyBuilder = keyBuilder.append(subelementnum).append('/').append(subelementname);
				dataMap = notShowQtyColMap;
				
			}
			String colName = keyBuilder.toString();
			keyBuilder.setLength(0);
			// The key uses ids rather than the label, so the same sub-element and sub-material
			// across periods or materials merge into one column.
			String colKey = keyBuilder.append(DYNAMIC_PREFIX).append(subElementId).append(submaterial).toString();// 获取字段名
			// 尝试从map中获取动态列的CostSunAddColParam对象
			CostSunAddColParam costSunAddColParam = dataMap.get(colKey);
					
			// 如果不存在，就新建一个动态列对象
			if (costSunAddColParam == null) {
				if(subelementname == null) {
					subelementname = "";
				}
				// The first occurrence starts the sum with this row's amount.
				dataMap.put(colKey, new CostSunAddColParam(colKey, colName, showQty, amount, submaterialunit, subelementnum,
						subelementtype,submaterialname));

				// 如果已存在
			} else {
				// 则累加该动态列的合计amount
				BigDecimal sumAmount = costSunAddColParam.getSumAmount();
				// Later occurrences add their amount, and a non-zero unit replaces the stored one.
				costSunAddColParam.setSumAmount(sumAmount.add(amount));// 把金额相加,重设为合计金额
				// 如果计量单位不为空则重赋值计量单位
				if (!CadEmptyUtils.isEmpty(submaterialunit)) {
					costSunAddColParam.setSubMatUnit(submaterialunit);
				}
			}
		}
		
		// 对map按照sumAmount进行倒序排序处理，这样，获取showCount个值就能得到金额前N大的动态列

		List<Map.Entry<String, CostSunAddColParam>> entriesList = new ArrayList<>(addColMap.entrySet());
		// Only quantity columns are ranked; sums 500, 300 and 100 with showCount 2 keep 500 and
		// 300 and set addOtherCol.
		Collections.sort(entriesList, new Comparator<Map.Entry<String, CostSunAddColParam>>() {
			@Override
			public int compare(Map.Entry<String, CostSunAddColParam> o1, Map.Entry<String, CostSunAddColParam> o2) {
				return o2.getValue().getSumAmount().compareTo(o1.getValue().getSumAmount());
			}
		});
		
		// 取前N个动态列
		int size = entriesList.size();
		// When size equals showCount, all columns fit and no other column is added.
		Boolean addOtherCol = size > showCount;
		if (addOtherCol) {
			entriesList = entriesList.subList(0, showCount);
		}
		
		// 按照子要素类型、子要素编码、子物料编码排序
		Comparator<Map.Entry<String, CostSunAddColParam>> comparator = new Comparator<Map.Entry<String, CostSunAddColParam>>() {
			@Override
			public int compare(Map.Entry<String, CostSunAddColParam> o1, Map.Entry<String, CostSunAddColParam> o2) {
				String subEleType1 = o1.getValue().getSubEleType();
				String subEleType2 = o2.getValue().getSubEleType();
				if (CadEmptyUtils.isEmpty(subEleType1)) {
					return CadEmptyUtils.isEmpty(subEleType2) ? 0 : -1;
				} else if (CadEmptyUtils.isEmpty(subEleType2)) {
					return 1;
				}else {
					int result = subEleType1.compareTo(subEleType2);
					if(result == 0) {
						String subEleNum1 = o1.getValue().getSubEleNum();
						String subEleNum2 = o2.getValue().getSubEleNum();
						if (CadEmptyUtils.isEmpty(subEleNum1)) {
							return CadEmptyUtils.isEmpty(subEleNum2) ? 0 : -1;
						} else if (CadEmptyUtils.isEmpty(subEleNum2)) {
							return 1;
						}else {
							result = subEleNum1.compareTo(subEleNum2);
							if(result == 0) {
								result = o1.getValue().getSubMatNum().compareTo(o2.getValue().getSubMatNum());
							}
						}
					}
					return result;
				}
			}
		};
		entriesList.sort(comparator);
		//将前N个动态列放入参数中并返回后续要给field添加的列key list
		List<String> colKeyList=getColKeyList(valueList, entriesList);
		//如果有其他列则将其他列信息也放入
		if (addOtherCol) {
			// The other column shows amount only, starts at zero, carries a localized label and
			// adds the field "rangeotheramount".
			paramMap.put(otherColKey, new CostSunAddColParam(otherColKey,
					ResManager.loadKDString("其他", "HandleFinalRow_0",
						"macc-aca-report", new Object[0]),false, BigDecimal.ZERO, 0L, null, null,null));
			colKeyList.add(otherColKey + "amount");
			valueList.add("0.0");
		}
		
		//如果有非数量列，则将普通动态列也要显示
		if(notShowQtyColMap.size()>0) {
			List<Map.Entry<String, CostSunAddColParam>> notShowQtyList = new ArrayList<>(notShowQtyColMap.entrySet());
			Collections.sort(notShowQtyList, comparator);
			List<String> addKeyList=getColKeyList(valueList, notShowQtyList);
			colKeyList.addAll(addKeyList);
		}
		return colKeyList;
	}

	/**
	 * Registers each entry in paramMap and returns the field names to add, growing valueList in
	 * step.
	 */
	private List<String> getColKeyList(List<String> valueList, List<Map.Entry<String, CostSunAddColParam>> entries) {
		List<String> colKeyList = new ArrayList<>(entries.size()*2);
		for (Map.Entry<String, CostSunAddColParam> entry : entries) {
			String colKey = entry.getKey();
			CostSunAddColParam costSunAddColParam = entry.getValue();
			paramMap.put(colKey, costSunAddColParam);
			colKeyList.add(colKey + "amount");// 记录前N大的动态列，后面需要添加的key
			valueList.add("0.0");// 添加默认值
			// Quantity columns get three fields; key range1234 gives range1234amount,
			// range1234unit and range1234qty, the unit default being the unit id written as a Long
			// literal such as "5L".
			if(costSunAddColParam.getShowQty()) {
				colKeyList.add(colKey + "unit");
				valueList.add(costSunAddColParam.getSubMatUnit()+"L");
				colKeyList.add(colKey + "qty");
				valueList.add("0.0");
			}
		}
		return colKeyList;
	}
	
	/**
	 * 根据选择的报表内容，取对应的数量和金额字段名称
	 * 
	 * @param reportContent
	 */
	private void putFileName(String reportContent) {
		String qtyFileName = "";
		String amountFileName = "";
		switch (reportContent) {
		case "A":
			qtyFileName = "currcomqty";// 当期完工数量
			amountFileName = "currcomamount"; // 当期完工金额
			break;
		case "B":
			qtyFileName = "pdstartqty";// 期初数量
			amountFileName = "pdstartamount"; // 期初金额
			break;
		case "C":
			qtyFileName = "startadjqty";// 期初调整数量
			amountFileName = "startadjamt"; // 期初调整金额
			break;
		case "D":
			qtyFileName = "pdcurrqty";// 当期生产数量
			amountFileName = "pdcurramount"; // 当期生产金额
			break;
		case "E":
			qtyFileName = "pdsumqty";// 当期累计生产数量
			amountFileName = "pdsumamount"; // 当期累计生产金额
			break;
		case "F":
			qtyFileName = "yearpdsumqty";// 全年累计生产数量
			amountFileName = "yearpdsumamount"; // 全年累计生产金额
			break;
		case "G":
			qtyFileName = "pdendqty";// 当期在产品数量
			amountFileName = "pdendamount"; // 当期在产品金额
			break;
		case "H":
			qtyFileName = "endadjqty";// 期末调整数量
			amountFileName = "endadjamt"; // 期末调整金额
			break;
		case "I":
			qtyFileName = "totalcomqty";// 结存数量（调整后）
			amountFileName = "totalcomamount"; // 结存金额（调整后）
			break;
		default:	
			throw new KDBizException(ResManager.loadKDString("取数错误，请选择正确的“报表内容”字段选项。",
					"HandleFinalRow_1","macc-aca-report", new Object[0]));

		}
		
		// Stored on costSumParam, where getAddColsStrings reads them.
		costSumParam.setQtyFileName(qtyFileName);
		costSumParam.setAmountFileName(amountFileName);
	}
	
	//获取左侧剔除右侧有的字段之后的字段列表
	private List<String> getLeftSelectFileName(String[] leftFieldNames,String[] rightFileNames){
		// Keeps the left order; left costobject, material, amount with right material, unit gives
		// costobject, amount.
		Boolean containFlag = false;
		List<String> selectFileNameList = new ArrayList<>();
		for(String leftFieldName : leftFieldNames) {
			containFlag = false;
			for(String rightFileName : rightFileNames) {
				if(rightFileName.equals(leftFieldName)){
					containFlag = true;
					break;
				}
			}
			if(!containFlag) {
				selectFileNameList.add(leftFieldName);
			}
		}
		return selectFileNameList;
	}
    /**
     * Treats null and zero of any scale as empty, so 0.00 and 0E-10 both count as empty.
     */
    private boolean isEmpty(BigDecimal object) {
		return object == null || object.doubleValue() ==0.0 || "0E-10".equals(object.toString());
	}
}
