// Stand-in for the report framework's engine: runs a report configuration through the report's data handle.
package kd.bplat.scmc.report.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.algox.impl.AlgoxSupport;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.OrmQuery;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public class ReportDataHandle {

	/** The rows and columns of a report query. */
	public static class ReportData {
		public final DataSet data;
		public final List<AbstractReportColumn> columns;

		ReportData(DataSet data, List<AbstractReportColumn> columns) {
			this.data = data;
			this.columns = columns;
		}
	}

	/** The "reportConf" of the form's metadata (forms/<formId>.json), or null. */
	public static ReportConf loadReportConf(String formId) {
		try (InputStream in = ReportDataHandle.class.getResourceAsStream("/forms/" + formId + ".json")) {
			JSONObject conf = in == null ? null
					: JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("reportConf");
			return conf == null ? null : new ReportConf(conf);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * setupCtx, modifyBlocks, read and union the blocks, transFormAfterUnion, beforeGroupData, group,
	 * transFormAfterGroup, beforeAddSumRow, sum rows, transFormAfterAddSumRow, commit,
	 * transformResult, buildShowColumn.
	 */
	public static ReportData query(String formId, ReportQueryParam queryParam) throws ReflectiveOperationException {
		ReportConf conf = loadReportConf(formId);
		IReportDataHandle handle = (IReportDataHandle) Class.forName(conf.getHandleClass()).getDeclaredConstructor()
				.newInstance();
		JobSession job = AlgoxSupport.newJob(formId);
		ReportDataCtx ctx = new ReportDataCtx(conf, queryParam, job);
		handle.setupCtx(ctx);
		List<SrcBlockConf> blocks = conf.getSrcBlockConf();
		handle.modifyBlocks(blocks, ctx);
		DataSetX data = null;
		for (SrcBlockConf block : blocks) {
			DataSetX blockData = AlgoxSupport.fromDataSet(job, readBlock(conf, block, ctx));
			data = data == null ? blockData : data.union(blockData);
		}
		data = transform(data, ctx, handle::transFormAfterUnion);
		handle.beforeGroupData(ctx);
		if (ctx.getGroupPlans() != null && !ctx.getGroupPlans().isEmpty()) {
			data = groupSum(data, ctx.getShowKeyCols(), ctx);
		}
		data = transform(data, ctx, handle::transFormAfterGroup);
		handle.beforeAddSumRow(ctx);
		data = addSumRows(data, ctx);
		data = transform(data, ctx, handle::transFormAfterAddSumRow);
		DataSet result = AlgoxSupport.toDataSet(data);
		List<IDataTransform> resultTransforms = new ArrayList<>();
		handle.transformResult(resultTransforms, ctx);
		for (IDataTransform transform : resultTransforms) {
			result = transform.doTransform(result);
		}
		List<AbstractReportColumn> columns = new ArrayList<>();
		for (BigTableColConf col : conf.getBigTableColConf()) {
			if (ctx.getShowKeyCols().contains(col.getCol()) || ctx.getShowQtyCols().contains(col.getCol())) {
				ReportColumn column = new ReportColumn();
				column.setFieldKey(col.getCol());
				column.setCaption(new LocaleString(col.getCaption()));
				column.setFieldType(col.getFieldType());
				column.setHide(col.isHidden());
				columns.add(column);
			}
		}
		return new ReportData(result, handle.buildShowColumn(columns, ctx));
	}

	/**
	 * All big-table columns of a block: its fields under the column names, null where it has none. A field of a
	 * sub-entry is read only when its column is shown, since reading it gives one row per sub-entry row.
	 */
	private static DataSet readBlock(ReportConf conf, SrcBlockConf block, ReportDataCtx ctx) {
		List<String> select = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (Map.Entry<String, String> col : block.getColPaths().entrySet()) {
			if (OrmQuery.inSubEntry(block.getSrcEntity(), col.getValue()) && !ctx.getShowKeyCols().contains(col.getKey())
					&& !ctx.getShowQtyCols().contains(col.getKey())) {
				continue;
			}
			select.add(col.getValue() + " " + col.getKey());
			names.add(col.getKey());
		}
		List<QFilter> filters = new ArrayList<>();
		if (ctx.getFixedFs() != null) {
			filters.addAll(ctx.getFixedFs());
		}
		filters.add(block.getDataFs());
		OrmQuery query = new OrmQuery(block.getSrcEntity(), String.join(",", select),
				filters.toArray(new QFilter[0]), block.getColPaths());
		DataSet data = MemDataSet.of(names.toArray(new String[0]), query.run(null));
		List<String> missing = new ArrayList<>();
		List<String> all = new ArrayList<>();
		for (BigTableColConf col : conf.getBigTableColConf()) {
			all.add(col.getCol());
			if (!names.contains(col.getCol())) {
				missing.add(col.getCol());
			}
		}
		if (!missing.isEmpty()) {
			data = data.addNullField(missing.toArray(new String[0]));
		}
		return data.select(all.toArray(new String[0]));
	}

	private interface Hook {
		void collect(List<IDataXTransform> collector, ReportDataCtx ctx);
	}

	private static DataSetX transform(DataSetX data, ReportDataCtx ctx, Hook hook) {
		List<IDataXTransform> transforms = new ArrayList<>();
		hook.collect(transforms, ctx);
		for (IDataXTransform transform : transforms) {
			data = transform.doTransform(data);
		}
		return data;
	}

	/** Groups by the key columns the data has, summing the shown quantity columns. */
	private static DataSetX groupSum(DataSetX data, Collection<?> keyCols, ReportDataCtx ctx) {
		List<String> fields = Arrays.asList(data.getRowMeta().getFieldNames());
		String[] keys = keyCols.stream().map(Object::toString).filter(fields::contains).toArray(String[]::new);
		Grouper grouper = data.groupBy(keys);
		DataSetX grouped = null;
		for (String qty : ctx.getShowQtyCols()) {
			if (fields.contains(qty)) {
				grouped = grouped == null ? grouper.sum(qty) : grouped.sum(qty);
			}
		}
		return grouped == null ? data : grouped;
	}

	/** One subtotal row set per sum plan (the key columns it keeps), appended to the data. */
	private static DataSetX addSumRows(DataSetX data, ReportDataCtx ctx) {
		if (ctx.getSumPlans() == null) {
			return data;
		}
		String[] fields = data.getRowMeta().getFieldNames();
		for (Object plan : ctx.getSumPlans()) {
			DataSetX sums = groupSum(data, (Collection<?>) plan, ctx);
			List<String> sumFields = Arrays.asList(sums.getRowMeta().getFieldNames());
			String[] missing = Arrays.stream(fields).filter(f -> !sumFields.contains(f)).toArray(String[]::new);
			data = data.union(AlgoxSupport.fromDataSet(ctx.getCurrentJob(),
					AlgoxSupport.toDataSet(sums).addNullField(missing).select(fields)));
		}
		return data;
	}
}
