/*
 * Builds a work-in-process quantity report for one accounting org and cost account over several
 * periods. For each period, loadDataByCondition gathers five per-period sources: opening quantity
 * from the previous period's calculation result, start and end manual adjustments, planned output
 * as input, and completed output. It full-joins them on manuorg, costcenter, costobject, cobillno,
 * material and auxpty through fullJoinDataSet. query then unions the periods, turns null
 * quantities into zero, left-joins saved stock-count rows, derives closing, count and profit
 * quantities, drops all-zero rows and sorts. The only shared state is the static logger.
 */
package kd.macc.aca.report.inout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Report list data plugin whose query method receives the report's filter values and returns the
 * report rows as one DataSet, or null when no period yields data.
 */
public class InputOutputRptQuery extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(InputOutputRptQuery.class);

	/**
	 * Reads the filter fields and widens the cost object selection. It then builds one dataset per
	 * selected period, merges them, and enriches the result with saved stock-count data before
	 * computing the derived columns.
	 */
	@SdkDeprecated
	public DataSet query(ReportQueryParam reportQueryParam, Object ob) throws Throwable {
		FilterInfo filter = reportQueryParam.getFilter();
		Long org = filter.getLong("org");
		// 生产组织
		Long manuorg = filter.getLong("manuorgf");
		Long costaccount = filter.getLong("costaccount");
		DynamicObjectCollection mulperiod = filter.getDynamicObjectCollection("mulperiod");
		DynamicObjectCollection costcenterf = filter.getDynamicObjectCollection("costcenterf");
		// A missing filter collection becomes an empty set, and an empty set adds no cost center
		// condition in any query below.
		Set<Long> costCenterSet = costcenterf == null ? new HashSet<>(16)
				: costcenterf.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
		DynamicObjectCollection costobjectf = filter.getDynamicObjectCollection("costobjectf");
		Set<Long> costObjectSet = costobjectf == null ? new HashSet<>(16)
				: costobjectf.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
		ActCostCalcDataInputFactory datainputFactory = new ActCostCalcDataInputFactory();
		QFilter costaccountFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(org, costaccount, "cad_costobject");
		DataSet mainJoinSideCostobjectDs = datainputFactory.getMainJoinSideCostobjDsFromMainId(costaccountFilter,
				costObjectSet, new String[] { "C", "A", "B" });
		costObjectSet = datainputFactory.getLongIdSetFromDs(mainJoinSideCostobjectDs, "costObjectId", true);
		List<DataSet> resultList = new ArrayList<>();
		// Each period is loaded separately because each one needs its own date range and previous
		// period. A period whose load returns null contributes nothing.
		for (DynamicObject period : mulperiod) {
			DataSet periodData = loadDataByCondition(org, manuorg, costaccount, costCenterSet, period, costObjectSet);
			if (periodData != null) {
				// Adds constant accountorg and period columns as long literals so the periods can
				// be unioned and told apart. For example, org 100 and period 7 give "100L as
				// accountorg,7L as period".
				periodData = periodData.select(org + "L as accountorg," + period.getLong("id")
						+ "L as period,manuorg,costcenter,costobject,cobillno,material,auxpty,"
						+ "startnum,startchangenum,currentinput,currentfinish,endproductchange");
				resultList.add(periodData);
			}
		}
		DataSet result = null;
		// When no period produced data, the method returns null rather than an empty dataset.
		if (resultList.isEmpty()) {
			return null;
		} else if (resultList.size() == 1) {
			result = resultList.get(0);
		} else {
			// The first dataset is removed before the union so it is not unioned with itself.
			result = resultList.remove(0);
			result = result.union(resultList.toArray(new DataSet[0]));
		}
		// The full joins leave a quantity null wherever one source had no row for the key. Zeroing
		// these keeps the additions and subtractions below from producing null.
		result = result.select(
				"accountorg,period,manuorg,costcenter,costobject,cobillno,material,auxpty,"
						+ "case when startnum=null then 0 else startnum end startnum,"
						+ "case when startchangenum=null then 0 else startchangenum end startchangenum,"
						+ "case when currentinput=null then 0 else currentinput end currentinput,"
						+ "case when currentfinish=null then 0 else currentfinish end currentfinish,"
						+ "case when endproductchange=null then 0 else endproductchange end endproductchange");
		// 查询在制品盘点保存数据
		QFilter wipCheckFilter;
		// For a group cost account with price elimination, the count lookup covers the group's
		// orgs and the leaf cost accounts. The requested org and cost account are added to those
		// lists.
		if (GroupCostHelper.isEliminPrice(costaccount) && GroupCostHelper.isGroupCostAccount(costaccount)) {
			List<Long> orgIds = GroupCostHelper.getGroupCropOrgIds(org, costaccount);
			orgIds.add(org);
			wipCheckFilter = new QFilter("org", "in", orgIds);
			List<Long> costAccounts = GroupCostHelper.getGroupCostAccountLeafList(costaccount);
			costAccounts.add(costaccount);
			wipCheckFilter.and("costaccount", "in", costAccounts);
		} else {
			wipCheckFilter = new QFilter("org", "=", org);
			wipCheckFilter.and("costaccount", "=", costaccount);
		}
		// The cost center and cost object conditions are added only when their sets are non-empty,
		// so an empty set leaves that dimension unrestricted.
		if (!costCenterSet.isEmpty()) {
			wipCheckFilter.and("costcenter", "in", costCenterSet);
		}
		if (!costObjectSet.isEmpty()) {
			wipCheckFilter.and("costobject", "in", costObjectSet);
		}
		// Saved count rows are matched to report rows on accountorg=org, costcenter, manuorg,
		// period and costobject. The join keeps every report row and adds checknum, modifier,
		// modifytime and finadjustqty where a saved row exists.
		DataSet wipCheckData = QueryServiceHelper.queryDataSet("ww", "aca_wipcostchecksave",
				"org,manuorg,costobject.costcenter costcenter,costaccount,period,costobject,checknum,modifier,modifytime,finadjustqty",
				wipCheckFilter.toArray(), null);
		// 左关联盘点保存数据，带出盘点数及修改信息
		result = result
				.leftJoin(wipCheckData).on("accountorg", "org").on("costcenter", "costcenter").on("manuorg", "manuorg")
				.on("period", "period").on("costobject", "costobject")
				.select(result.getRowMeta().getFieldNames(),
						new String[] {
								"checknum", "modifier", "modifytime",
								"finadjustqty" })
				.finish();
		// Book closing quantity is opening + start adjustment + input - completed, minus
		// finadjustqty when one is saved. For example, 10+2+50-40-3 gives 19.
		result = result.addField(
				"case when finadjustqty is not null then startnum+startchangenum+currentinput-currentfinish-finadjustqty else startnum+startchangenum+currentinput-currentfinish end",
				"pdendqty");
		// The default count quantity adds the end adjustment to the book closing quantity. With
		// pdendqty 19 and endproductchange -1, it is 18.
		result = result.addField("pdendqty+endproductchange", "checknumTemp");
		// When no saved count exists, checknum falls back to checknumTemp, so such rows show zero
		// profit.
		result = result.select("accountorg,period,manuorg,costcenter,costobject,cobillno,material,auxpty," +
				"startnum,startchangenum,currentinput,currentfinish,endproductchange,pdendqty,checknumTemp," +
				"case when checknum=null then checknumTemp else checknum end checknum,modifier,modifytime,finadjustqty");
		// profitnum is checknum - checknumTemp. A saved count of 20 against 18 gives 2.
		// fincheckqty adds finadjustqty to currentfinish when present, so 40+3 gives 43. The
		// filter drops rows where every quantity is zero and finadjustqty is null or zero.
		result = result
				.select("accountorg,period,manuorg,costcenter,costobject,cobillno,material productnum,auxpty,startnum,startchangenum,currentinput,"
						+ "currentfinish,endproductchange,pdendqty,checknum,modifier,modifytime,finadjustqty,checknum-checknumTemp as profitnum,"
						+ "case when finadjustqty is not null then currentfinish+finadjustqty else currentfinish end as fincheckqty")
				.filter("!(startnum=0 and startchangenum=0 and currentinput=0 "
						+ "and currentfinish=0 and endproductchange=0 and pdendqty=0 and checknum=0 "
						+ "and (finadjustqty is null or finadjustqty=0))");
		// Rows are ordered by latest period first, then accountorg, manuorg and costcenter, then
		// cost object bill number in descending order.
		return result.orderBy(new String[] { "period desc", "accountorg", "manuorg", "costcenter", "cobillno desc" });
	}

	/**
	 * 根据过滤条件查询单个期间的底表数据
	 */
	public DataSet loadDataByCondition(Long orgId, Long manuorgfId, Long costaccountId, Set<Long> costCenterIds,
									   DynamicObject period, Set<Long> costObjectSet) {
		// 检查核算组织、成本账簿
		if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(costaccountId)) {
			// A missing org or cost account returns null, and query skips that period.
			logger.info("WipCostCheckService 传入参数核算组织或者成本账簿为空");
			return null;
		}
		// 检查当前期间
		if (period == null) {
			logger.info("WipCostCheckService 未找到当前期间");
			return null;
		}
		// The period must carry both dates, because input and completed output are selected by
		// date range.
		Date begindate = period.getDate("begindate");
		Date enddate = period.getDate("enddate");
		if (begindate == null || enddate == null) {
			logger.info("WipCostCheckService 当前期间开始和结束日期未维护");
			return null;
		}
		// When the org is not multi-factory, any given manuorg is reset to 0 and logged. A value
		// of 0 fails the CadEmptyUtils.isEmpty checks below, so no manuorg condition is applied,
		// which matches the 0L manuorg the queries select in that mode.
		Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
		if (!orgEnableMultiFactory && !CadEmptyUtils.isEmpty(manuorgfId)) {
			manuorgfId = 0L;
			logger.error("数据错误,{}未开启多工厂请勿填写生产组织", orgId);
		}
		// 上期计算结果的期末数量作为期初数
		DataSet calcResult = getCalcResult(orgId, costaccountId, costCenterIds, period, orgEnableMultiFactory,
				costObjectSet);
		// 在制品手工调整单
		DataSet wipAdjustBill = getWipAdjustBill(orgId, manuorgfId, costaccountId, costCenterIds, period,
				orgEnableMultiFactory, costObjectSet);
		// The adjustment result feeds two filters, so a copy is taken for the START branch. The
		// END branch then uses the original dataset.
		DataSet startDataSet = wipAdjustBill.copy().filter("adjustType = 'START'")
				.select("manuorg ,costcenter,costobject,cobillno,adjustqty as startchangenum,material,auxpty");
		// The END adjustments become endproductchange, and the START adjustments above become
		// startchangenum.
		DataSet endDataSet = wipAdjustBill.filter("adjustType = 'END'")
				.select("manuorg ,costcenter,costobject,cobillno,adjustqty as endproductchange,material,auxpty");
		// 本期投入
		DataSet plannedOutPutBill = getPlannedOutPutBill(orgId, costaccountId, manuorgfId, costCenterIds, period,
				orgEnableMultiFactory, costObjectSet);
		// 本期完工
		DataSet factnedoutputbill = getFactnedOutputBill(orgId, costaccountId, manuorgfId, costCenterIds, period,
				orgEnableMultiFactory, costObjectSet);
		// The joins start from the calculation result and add start adjustments, end adjustments,
		// input and completion in turn. Each step merges the six dimension columns, so a key
		// present in any source survives.
		DataSet fullDataSet = fullJoinDataSet(calcResult, startDataSet);
		fullDataSet = fullJoinDataSet(fullDataSet, endDataSet);
		fullDataSet = fullJoinDataSet(fullDataSet, plannedOutPutBill);
		return fullJoinDataSet(fullDataSet, factnedoutputbill);
	}

	/**
	 * 取上一期间计算结果的期末数量(期末数量+期末调整数量)作为期初数
	 */
	private DataSet getCalcResult(Long orgId, Long costaccountId, Set<Long> costCenterIds, DynamicObject period,
			Boolean orgEnableMultiFactory, Set<Long> costObjectSet) {
		QFilter orgQf = null;
		QFilter costaccountQf = null;
		// Uses the same group-versus-single org and cost account choice as query, but here only
		// the group orgs returned by the helper are used, without adding orgId.
		if (GroupCostHelper.isEliminPrice(costaccountId) && GroupCostHelper.isGroupCostAccount(costaccountId)) {
			orgQf = new QFilter("org", "in", GroupCostHelper.getGroupCropOrgIds(orgId, costaccountId));
			List<Long> costAccounts = GroupCostHelper.getGroupCostAccountLeafList(costaccountId);
			costAccounts.add(costaccountId);
			costaccountQf = new QFilter("costaccount", "in", costAccounts);
		} else {
			orgQf = new QFilter("org", "=", orgId);
			costaccountQf = new QFilter("costaccount", "=", costaccountId);
		}
		// When there is no previous period, prePeriodId stays 0, and the period filter is built
		// with that value.
		long prePeriodId = 0L;
		DynamicObject prePeriodDyn = PeriodHelper.getPreviousPeriod(period.getLong("id"));
		if(prePeriodDyn != null) {
			prePeriodId = prePeriodDyn.getLong("id");
		}
		QFilter periodQf = new QFilter("period", "=", prePeriodId);
		// Only calculation entries of type finalResult supply opening quantities.
		QFilter typeQf = new QFilter("entryentity.type", "=", "finalResult");
		// The cost center and cost object conditions are attached to orgQf, so they are combined
		// with the org condition.
		if (!CadEmptyUtils.isEmpty(costCenterIds)) {
			orgQf.and(new QFilter("costcenter", "in", costCenterIds));
		}
		if (!CadEmptyUtils.isEmpty(costObjectSet)) {
			orgQf.and(new QFilter("costobject", "in", costObjectSet));
		}
		String selectFile = "";
		// In multi-factory mode, manuorg comes from the cost object. Otherwise it is the constant
		// 0L, so its join keys line up with the other sources in the same mode.
		if (orgEnableMultiFactory) {
			selectFile = "costobject.manuorg as manuorg ,entryentity.relacostobject.costcenter costcenter,entryentity.relacostobject costobject,"
					+ "entryentity.relacostobject.billno cobillno,"
					+ "entryentity.pdendqty+entryentity.endadjqty as startnum, entryentity.relacostobject.material as material,entryentity.relacostobject.auxpty as auxpty";
		} else {
			selectFile = "0L as manuorg ,entryentity.relacostobject.costcenter costcenter,entryentity.relacostobject costobject,"
					+ "entryentity.relacostobject.billno cobillno,"
					+ "entryentity.pdendqty+entryentity.endadjqty as startnum, entryentity.relacostobject.material as material,entryentity.relacostobject.auxpty as auxpty";
		}
		// Each entry's startnum is pdendqty+endadjqty of the previous period. Entries are summed
		// per six-column key, so duplicate keys collapse into one row.
		DataSet calcResults = QueryServiceHelper.queryDataSet("getCalcResult", "aca_calcresult", selectFile,
				new QFilter[] { orgQf, costaccountQf, periodQf, typeQf }, null);
		return calcResults
				.groupBy(new String[] { "manuorg", "costcenter", "costobject", "cobillno", "material", "auxpty" })
				.sum("startnum").finish();
	}

	/**
	 * 本期完工：取当期已审核完工产出单的数量
	 */
	private DataSet getFactnedOutputBill(Long orgId, Long costaccountId, Long manuorgfId, Set<Long> costCenterIds,
			DynamicObject period, Boolean orgEnableMultiFactory, Set<Long> costObjectSet) {
		ArrayList<QFilter> qFilters = new ArrayList<>();
		QFilter orgQf = null;
		if (GroupCostHelper.isEliminPrice(costaccountId) && GroupCostHelper.isGroupCostAccount(costaccountId)) {
			// The group case takes its org and cost account condition from the helper. Otherwise
			// the bill's org must match, and collcostaccount may be 0 or the given account.
			orgQf = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "cad_factnedoutputbill");
		} else {
			orgQf = new QFilter("org", "=", orgId);
			orgQf.and("collcostaccount", "in", new long[] { 0L, costaccountId });
		}
		qFilters.add(orgQf);
		// Bills count when bookdate falls inside the period's begin and end dates, both ends
		// inclusive.
		qFilters.add(new QFilter("bookdate", ">=", period.getDate("begindate")));
		qFilters.add(new QFilter("bookdate", "<=", period.getDate("enddate")));
		qFilters.add(new QFilter("billstatus", "=", "C"));

		if (!CadEmptyUtils.isEmpty(manuorgfId)) {
			qFilters.add(new QFilter("manuorg", "=", manuorgfId));
		}
		if (!CadEmptyUtils.isEmpty(costCenterIds)) {
			qFilters.add(new QFilter("entryentity.costobject.costcenter", "in", costCenterIds));
		}
		if (!CadEmptyUtils.isEmpty(costObjectSet)) {
			qFilters.add(new QFilter("entryentity.costobject", "in", costObjectSet));
		}
		// Only bills with appnum "aca" and billstatus "C" are included.
		qFilters.add(new QFilter("appnum", "=", "aca"));
		String selectFile = "";
		if (orgEnableMultiFactory) {
			selectFile = "manuorg,entryentity.costobject.costcenter costcenter,entryentity.costobject as costobject,"
					+ "entryentity.costobject.billno cobillno,entryentity.qty as currentfinish,"
					+ "entryentity.costobject.material as material,entryentity.costobject.auxpty as auxpty";
		} else {
			selectFile = "0L manuorg,entryentity.costobject.costcenter costcenter,entryentity.costobject as costobject,"
					+ "entryentity.costobject.billno cobillno,entryentity.qty as currentfinish,"
					+ "entryentity.costobject.material as material,entryentity.costobject.auxpty as auxpty";
		}
		// Quantities come from the bill entries, and one bill may touch several cost objects. They
		// are summed per dimension key as currentfinish.
		DataSet factnedOutputBills = QueryServiceHelper.queryDataSet("", "cad_factnedoutputbill", selectFile,
				qFilters.toArray(new QFilter[qFilters.size()]), null);
		return factnedOutputBills
				.groupBy(new String[] { "manuorg", "costcenter", "costobject", "cobillno", "material", "auxpty" })
				.sum("currentfinish").finish();
	}

	/**
	 * 本期人工调整：取当期已审核在制品手工调整单的调整数量，按调整类型汇总
	 */
	private DataSet getWipAdjustBill(Long orgId, Long manuorgfId, Long costaccountId, Set<Long> costCenterIds,
			DynamicObject period, Boolean orgEnableMultiFactory, Set<Long> costObjectSet) {
		QFilter orgQf = null;
		QFilter costaccountQf = null;
		if (GroupCostHelper.isEliminPrice(costaccountId) && GroupCostHelper.isGroupCostAccount(costaccountId)) {
			orgQf = new QFilter("org", "in", GroupCostHelper.getGroupCropOrgIds(orgId, costaccountId));
			List<Long> costAccounts = GroupCostHelper.getGroupCostAccountLeafList(costaccountId);
			costAccounts.add(costaccountId);
			costaccountQf = new QFilter("costaccount", "in", costAccounts);
		} else {
			orgQf = new QFilter("org", "=", orgId);
			costaccountQf = new QFilter("costaccount", "=", costaccountId);
		}
		// Unlike getCalcResult, adjustments are read for the current period id itself.
		QFilter periodQf = new QFilter("period", "=", period.getLong("id"));
		if (!CadEmptyUtils.isEmpty(costCenterIds)) {
			orgQf.and(new QFilter("costcenter", "in", costCenterIds));
		}
		if (!CadEmptyUtils.isEmpty(manuorgfId)) {
			orgQf.and(new QFilter("manuorg", "=", manuorgfId));
		}
		if (!CadEmptyUtils.isEmpty(costObjectSet)) {
			orgQf.and(new QFilter("costobject", "in", costObjectSet));
		}
		QFilter statusQf = new QFilter("billstatus", "=", "C");
		String selectFile = "";
		if (orgEnableMultiFactory) {
			selectFile = "manuorg ,costcenter,costobject,costobject.billno cobillno,"
					+ "adjustqty,adjustType,costobject.material as material,costobject.auxpty as auxpty";
		} else {
			selectFile = "0L manuorg ,costcenter,costobject,costobject.billno cobillno,"
					+ "adjustqty,adjustType,costobject.material as material,costobject.auxpty as auxpty";
		}
		DataSet wipAdjustBills = QueryServiceHelper.queryDataSet("getWipAdjustBill", "aca_wipadjustbill",
				selectFile, new QFilter[] { orgQf, costaccountQf, periodQf, statusQf }, null);
		// adjustType is part of the grouping key, so START and END totals stay on separate rows
		// for loadDataByCondition to split.
		return wipAdjustBills.groupBy(new String[] { "manuorg", "costcenter", "costobject",
				"cobillno", "adjustType", "material", "auxpty" }).sum("adjustqty").finish();
	}

	/**
	 * 本期投入：取当期已审核计划产出单的数量
	 */
	private DataSet getPlannedOutPutBill(Long orgId, Long costaccountId, Long manuorgfId, Set<Long> costCenterIds,
			DynamicObject period, Boolean orgEnableMultiFactory, Set<Long> costObjectSet) {
		ArrayList<QFilter> qFilters = new ArrayList<>();
		QFilter orgQf = null;
		if (GroupCostHelper.isEliminPrice(costaccountId) && GroupCostHelper.isGroupCostAccount(costaccountId)) {
			orgQf = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "cad_plannedoutputbill");
		} else {
			// Planned output bills are matched by accountorg rather than org. Their costaccount
			// may be 0 or the given account.
			orgQf = new QFilter("accountorg", "=", orgId);
			orgQf.and("costaccount", "in", new long[] { 0L, costaccountId });
		}
		qFilters.add(orgQf);
		qFilters.add(new QFilter("bizdate", ">=", period.getDate("begindate")));
		qFilters.add(new QFilter("bizdate", "<=", period.getDate("enddate")));
		qFilters.add(new QFilter("billstatus", "=", "C"));
		if (!CadEmptyUtils.isEmpty(manuorgfId)) {
			qFilters.add(new QFilter("manuorg", "=", manuorgfId));
		}
		if (!CadEmptyUtils.isEmpty(costCenterIds)) {
			qFilters.add(new QFilter("costobject.costcenter", "in", costCenterIds));
		}
		if (!CadEmptyUtils.isEmpty(costObjectSet)) {
			qFilters.add(new QFilter("costobject", "in", costObjectSet));
		}
		qFilters.add(new QFilter("appnum", "=", "aca"));
		String selectFile = "";
		if (orgEnableMultiFactory) {
			selectFile = "manuorg,costobject.costcenter costcenter,costobject,costobject.billno cobillno,"
					+ "qty as currentinput,costobject.material as material,costobject.auxpty as auxpty";
		} else {
			selectFile = "0L manuorg,costobject.costcenter costcenter,costobject,costobject.billno cobillno,"
					+ "qty as currentinput,costobject.material as material,costobject.auxpty as auxpty";
		}
		DataSet cad_plannedoutputbill = QueryServiceHelper.queryDataSet("getPlannedOutPutBill", "cad_plannedoutputbill",
				selectFile, qFilters.toArray(new QFilter[qFilters.size()]), null);
		DataSet qtyDataSet = cad_plannedoutputbill
				.groupBy(new String[] { "manuorg", "costcenter", "costobject", "cobillno", "material", "auxpty" })
				.sum("currentinput").finish();

		// Logs the filters that were used after the query has been built.
		logger.info("cad_plannedoutputbill取值条件" + qFilters);
		return qtyDataSet;
	}

	/**
	 * 全连接两个数据集，维度字段取两侧非空的值
	 */
	private DataSet fullJoinDataSet(DataSet fullDataSet, DataSet startDataSet) {
		// A null left side returns the right side unchanged.
		if (fullDataSet == null) {
			return startDataSet;
		}
		// On the right side, the six dimension columns are renamed with an r suffix so they do not
		// clash with the left side. The other right-side columns keep their names and go into the
		// final select list.
		String[] fieldNames = startDataSet.getRowMeta().getFieldNames();
		ArrayList<String> fileNameList = new ArrayList<>(10);
		StringBuilder sqlBuilder = new StringBuilder();
		for (String fieldName : fieldNames) {
			if ("manuorg".equals(fieldName)) {
				fileNameList.add("manuorg as manuorgr");
			} else if ("costcenter".equals(fieldName)) {
				fileNameList.add("costcenter as costcenterr");
			} else if ("costobject".equals(fieldName)) {
				fileNameList.add("costobject as costobjectr");
			} else if ("cobillno".equals(fieldName)) {
				fileNameList.add("cobillno as cobillnor");
			} else if ("material".equals(fieldName)) {
				fileNameList.add("material as materialr");
			} else if ("auxpty".equals(fieldName)) {
				fileNameList.add("auxpty as auxptyr");
			} else {
				fileNameList.add(fieldName);
				sqlBuilder.append(fieldName).append(',');
			}
		}
		// The left side's non-dimension columns are added to the final select list after the right
		// side's columns.
		String[] fullFieldNames = fullDataSet.getRowMeta().getFieldNames();
		Arrays.stream(fullFieldNames).forEach(o -> {
			if (!"manuorg".equals(o) && !"costcenter".equals(o) && !"costobject".equals(o) && !"cobillno".equals(o)
					&& !"material".equals(o) && !"auxpty".equals(o)) {
				sqlBuilder.append(o).append(',');
			}
		});
		// Each dimension takes the left value, or the right r value when the left one is null. A
		// key found only on one side therefore keeps its full dimensions, with the missing side's
		// quantities null.
		String sql = "case when costobject is null then costobjectr else costobject end costobject ,"
				+ " case when cobillno is null then cobillnor else cobillno end cobillno ,"
				+ " case when manuorg is null then manuorgr else manuorg end manuorg,"
				+ " case when material is null then materialr else material end material,"
				+ " case when auxpty is null then auxptyr else auxpty end auxpty,"
				+ " case when costcenter is null then costcenterr else costcenter end costcenter";
		sqlBuilder.append(sql);
		// The full join matches on all six dimensions, and the final select keeps the quantity
		// columns followed by the merged dimension columns.
		return fullDataSet.fullJoin(startDataSet).on("manuorg", "manuorg").on("costcenter", "costcenter")
				.on("costobject", "costobject").on("cobillno", "cobillno").on("material", "material")
				.on("auxpty", "auxpty").select(fullFieldNames, fileNameList.toArray(new String[] {})).finish()
				.select(sqlBuilder.toString());
	}

}
