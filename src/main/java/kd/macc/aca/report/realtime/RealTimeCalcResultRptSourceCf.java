package kd.macc.aca.report.realtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 实时核算结果查询表取数：按查询参数过滤数据块，HandleFinalRow 生成合计行，DiyTotalRow 关联工单信息
 */
public class RealTimeCalcResultRptSourceCf implements IReportDataHandle {

	private static final String[] PRO_BILL_ENTITIES = { "pom_mftorder", "om_mftorder", "prop_mftorder" };

	private RealTimeCalcResultParam reportParam;

	@Override
	public void setupCtx(ReportDataCtx ctx) {
		reportParam = (RealTimeCalcResultParam) ctx.getParam(RealTimeCalcResultParam.class.getName());
		ctx.setShowBlockEntity(false);
	}

	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		for (SrcBlockConf blockConf : blockCollector) {
			QFilter filter = new QFilter("org", "=", reportParam.getOrgId());
			filter.and("costaccount", "=", reportParam.getCostAccountId());
			filter.and("currency", "=", reportParam.getCurrencyId());
			if (!CadEmptyUtils.isEmpty(reportParam.getPeriodIds())) {
				filter.and("period", "in", reportParam.getPeriodIds());
			}
			if (!CadEmptyUtils.isEmpty(reportParam.getCostCenterIds())) {
				filter.and("costcenter", "in", reportParam.getCostCenterIds());
			}
			if (!CadEmptyUtils.isEmpty(reportParam.getCostObjectIds())) {
				filter.and("costobject", "in", reportParam.getCostObjectIds());
			}
			if (!CadEmptyUtils.isEmpty(reportParam.getMaterialIds())) {
				filter.and("costobject.material", "in", reportParam.getMaterialIds());
			}
			if (!CadEmptyUtils.isEmpty(reportParam.getProBillNumbers())) {
				filter.and("costobject.probill", "in", getProBillEntryIds(reportParam.getProBillNumbers()));
			}
			QFilter dataFs = blockConf.getDataFs();
			blockConf.setDataFs(dataFs == null ? filter : dataFs.and(filter));
		}
	}

	/** The entry ids of the production orders with these numbers, of any order type. */
	private List<Long> getProBillEntryIds(List<String> proBillNumbers) {
		List<Long> entryIds = new ArrayList<>();
		for (String entity : PRO_BILL_ENTITIES) {
			for (DynamicObject row : QueryServiceHelper.query(entity, "treeentryentity.id entryid",
					new QFilter[] { new QFilter("billno", "in", proBillNumbers) })) {
				entryIds.add(row.getLong("entryid"));
			}
		}
		return entryIds;
	}

	@Override
	public void beforeGroupData(ReportDataCtx ctx) {
		ctx.setGroupPlans(null);
	}

	@Override
	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new HandleFinalRow(reportParam, ctx));
	}

	@Override
	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new DiyTotalRow(reportParam));
	}
}
