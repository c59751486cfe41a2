// Stand-in for the platform's form host: opens a report form on a data file, runs steps, prints what a user sees.
package kd.bos.host;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;

/**
 * Usage: ReportHostRunner formId data.json [param:key=value ...] [step ...]. Steps: set:field=value,
 * f7:field (f7:commonfs.path for a common filter grid column), query, link:row:field, click:key, close:actionId=value, op:operationKey.
 */
public class ReportHostRunner {

	private final PrintStream out;
	private FormView view;
	private AbstractFormPlugin plugin;

	public ReportHostRunner(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: ReportHostRunner <formId> <data.json> [param:k=v] [step ...]");
			System.exit(2);
		}
		List<String> steps = new ArrayList<>(List.of(args).subList(2, args.length));
		new ReportHostRunner(System.out).run(args[0], Path.of(args[1]), steps);
	}

	public void run(String formId, Path dataFile, List<String> steps) throws Exception {
		DataStore.load(dataFile);
		FormShowParameter showParameter = new ReportShowParameter();
		List<String> actions = new ArrayList<>();
		for (String step : steps) {
			if (step.startsWith("param:")) {
				String[] kv = step.substring(6).split("=", 2);
				showParameter.setCustomParam(kv[0], paramValue(kv[1]));
			} else {
				actions.add(step);
			}
		}
		open(formId, showParameter);
		for (String step : actions) {
			out.println("> " + step);
			runStep(step);
		}
	}

	/** A parameter as a drill-down passes it: numbers as Long, true/false, [..] as a list; a JSON object stays text. */
	private static Object paramValue(String text) {
		if (text.startsWith("{")) {
			return text;
		}
		try {
			Object value = JSON.parse(text);
			if (value instanceof List<?> list) {
				return list.stream().map(v -> v instanceof Integer n ? Long.valueOf(n) : v).collect(Collectors.toList());
			}
			return value instanceof Integer n ? Long.valueOf(n) : value;
		} catch (RuntimeException e) {
			return text;
		}
	}

	private void open(String formId, FormShowParameter showParameter) throws Exception {
		FormMeta meta = FormMeta.load(formId);
		if (meta == null) {
			throw new IllegalArgumentException("no metadata for form " + formId);
		}
		showParameter.setFormId(formId);
		showParameter.setAppId(meta.json.getString("appId"));
		view = new FormView(meta, showParameter, out);
		view.searchAction = () -> {
			try {
				query();
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		};
		plugin = (AbstractFormPlugin) Class.forName(meta.json.getString("formPlugin")).getDeclaredConstructor()
				.newInstance();
		plugin.setView(view);
		view.model.plugin = plugin;
		out.println("open " + formId + " (" + meta.json.getString("name") + ")");
		EventObject e = new EventObject(view);
		plugin.initialize();
		plugin.registerListener(e);
		plugin.afterCreateNewData(e);
		if (!view.meta.filterColumns().isEmpty()) {
			FilterGrid grid = view.getControl("commonfs");
			out.println("  commonfs columns: " + grid.getFilterColumns().stream().map(c -> (String) c.get("fieldName")).collect(Collectors.joining(", ")));
		}
		plugin.beforeBindData(e);
		plugin.afterBindData(e);
		printChanged();
	}

	private void runStep(String step) throws Exception {
		String[] parts = step.split(":", 2);
		switch (parts[0]) {
		case "set":
			String[] kv = parts[1].split("=", 2);
			view.model.setValue(kv[0], kv.length > 1 ? kv[1] : null);
			printChanged();
			break;
		case "f7":
			f7(parts[1]);
			break;
		case "query":
			query();
			break;
		case "link":
			String[] cell = parts[1].split(":", 2);
			ReportList list = view.getControl("reportlistap");
			int rowIndex = Integer.parseInt(cell[0]);
			DynamicObject rowData = list.getReportModel().getRowData(rowIndex);
			ReportColumn column = new ReportColumn();
			column.setFieldKey(cell[1]);
			PackageDataEvent packageData = new PackageDataEvent(column, rowData);
			((AbstractReportFormPlugin) plugin).packageData(packageData);
			if (packageData.getNoLinkKey().contains(cell[1])) {
				out.println("  no link on " + cell[1]);
				break;
			}
			for (HyperLinkClickListener listener : list.getHyperClickListeners()) {
				listener.hyperLinkClick(new HyperLinkClickEvent(list, cell[1], rowIndex, rowData));
			}
			printChanged();
			break;
		case "click":
			Control control = view.getControl(parts[1]);
			if (control instanceof FieldEdit edit) {
				edit.getClickListeners().forEach(listener -> listener.click(new EventObject(control)));
			}
			printChanged();
			break;
		case "op":
			// Apart from reset restoring each field's metadata default, nothing runs between the
			// before and after events here, whereas a platform form carries the operation out
			// there.
			FormOperate operate = new FormOperate(parts[1]);
			BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
			plugin.beforeDoOperation(before);
			if (before.isCancel()) {
				out.println("  operation " + parts[1] + " cancelled");
			} else {
				if ("reset".equals(parts[1])) {
					view.meta.fields().forEach((key, field) -> view.model.setValue(key, ((JSONObject) field).get("default")));
				}
				out.println("  operation " + parts[1] + " done");
				plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, parts[1]));
			}
			printChanged();
			break;
		case "close":
			String[] action = parts[1].split("=", 2);
			plugin.closedCallBack(new ClosedCallBackEvent(plugin, action[0], returnData(action.length > 1 ? action[1] : "")));
			printChanged();
			break;
		default:
			throw new IllegalArgumentException("unknown step " + step);
		}
	}

	private void printChanged() {
		for (String key : view.model.takeChanged()) {
			out.println("  " + key + " = " + FormModel.display(view.model.getValue(key)));
		}
		view.visible.forEach((key, show) -> out.println("  " + key + (show ? " shown" : " hidden")));
		view.visible.clear();
	}

	private void f7(String key) {
		// No picker opens in this stub: the rows it would list are printed, whereas the platform
		// opens a list form for the user to pick from.
		ListShowParameter listParameter = new ListShowParameter();
		listParameter.setFormId("bos_listf7");
		if (key.startsWith("commonfs.")) {
			filterGridF7(key.substring("commonfs.".length()), listParameter);
			return;
		}
		String entity = view.meta.field(key).getString("entity");
		listParameter.setBillFormId(entity);
		BasedataEdit edit = view.getControl(key);
		BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, () -> key, listParameter);
		for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
			listener.beforeF7Select(evt);
		}
		if (evt.isCancel()) {
			out.println("  picker " + key + " cancelled");
			return;
		}
		view.printList("picker " + key, entity, listParameter.getListFilterParameter().getQFilters());
	}

	/** The picker of a common filter grid column: the grid's listeners get the column's field path. */
	private void filterGridF7(String fieldName, ListShowParameter listParameter) {
		FilterGrid grid = view.getControl("commonfs");
		Map<String, Object> column = grid.getFilterColumns().stream().filter(c -> fieldName.equals(c.get("fieldName")))
				.findFirst().orElse(null);
		if (column == null) {
			out.println("  commonfs has no column " + fieldName);
			return;
		}
		listParameter.setBillFormId((String) column.get("entity"));
		BeforeF7SelectEvent evt = new BeforeF7SelectEvent(grid, () -> fieldName, listParameter);
		grid.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(evt));
		if (evt.isCancel()) {
			out.println("  picker " + fieldName + " cancelled");
			return;
		}
		List<QFilter> filters = new ArrayList<>(evt.getQfilters());
		filters.addAll(listParameter.getListFilterParameter().getQFilters());
		view.printList("picker " + fieldName, listParameter.getBillFormId(), filters);
	}

	/** What the last opened form returns: the picked rows of a list, else the text as given. */
	private Object returnData(String value) {
		if (!(view.lastOpened instanceof ListShowParameter list) || list.getBillFormId() == null) {
			return value;
		}
		ListSelectedRowCollection picked = new ListSelectedRowCollection();
		for (String id : value.split(",")) {
			if (!id.isBlank()) {
				picked.add(pick(list.getBillFormId(), Long.valueOf(id.trim())));
			}
		}
		return picked;
	}

	/** A picked list row by the bill's id, or by the id of one of its entry rows. */
	private static ListSelectedRow pick(String entity, Long id) {
		for (JSONObject row : DataStore.get().rows(entity)) {
			if (id.equals(row.getLong("id"))) {
				return new ListSelectedRow(id, row.getString("billno"), null);
			}
			for (Object value : row.values()) {
				if (value instanceof List<?> entries) {
					for (Object entry : entries) {
						if (entry instanceof JSONObject e && id.equals(e.getLong("id"))) {
							return new ListSelectedRow(row.getLong("id"), row.getString("billno"), id);
						}
					}
				}
			}
		}
		throw new IllegalArgumentException("no row " + id + " in " + entity);
	}

	private void query() throws Exception {
		AbstractReportFormPlugin reportPlugin = (AbstractReportFormPlugin) plugin;
		ReportQueryParam queryParam = view.getQueryParam();
		queryParam.setFilter(view.model.toFilterInfo());
		ReportConf reportConf = ReportDataHandle.loadReportConf(view.meta.formId);
		DataSet dataSet;
		List<AbstractReportColumn> reportColumns = new ArrayList<>();
		List<JSONObject> columns = reportConf == null ? view.meta.columns() : new ArrayList<>();
		try {
			if (!reportPlugin.verifyQuery(queryParam)) {
				out.println("  query not run");
				return;
			}
			FormatShowFilterEvent filterText = new FormatShowFilterEvent(view, view.model.filterText());
			reportPlugin.formatDisplayFilterField(filterText);
			out.println("  filter: " + filterText.getFormatedFilterString());
			reportPlugin.beforeQuery(queryParam);
			if (reportConf != null) {
				ReportDataHandle.ReportData data = ReportDataHandle.query(view.meta.formId, queryParam);
				dataSet = data.data;
				reportColumns = data.columns;
				reportConf.getBigTableColConf().forEach(col -> columns.add(
						new JSONObject(Map.of("key", col.getCol(), "entity", String.valueOf(col.getEntity())))));
			} else {
				AbstractReportListDataPlugin dataPlugin = (AbstractReportListDataPlugin) Class
						.forName(view.meta.json.getString("dataPlugin")).getDeclaredConstructor().newInstance();
				dataPlugin.setQueryParam(queryParam);
				dataSet = dataPlugin.query(queryParam, null);
				for (JSONObject column : columns) {
					ReportColumn reportColumn = new ReportColumn();
					reportColumn.setFieldKey(column.getString("key"));
					reportColumn.setHide(column.getBooleanValue("hidden"));
					reportColumns.add(reportColumn);
				}
				reportColumns = dataPlugin.getColumns(reportColumns);
			}
		} catch (KDBizException e) {
			out.println("error: " + e.getMessage());
			return;
		} catch (Exception | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}
		reportPlugin.afterCreateColumn(new CreateColumnEvent(view, reportColumns));
		List<String> keys = new ArrayList<>();
		shownKeys(reportColumns, keys);
		DynamicObjectCollection rows = toRows(dataSet, columns);
		reportPlugin.processRowData("reportlistap", rows, queryParam);
		// The grid model keeps the rows as computed; only the printed ones have repeated cells blanked.
		((ReportList) view.getControl("reportlistap")).getReportModel().setData(toRows(dataSet, columns), queryParam);
		reportPlugin.afterQuery(queryParam);
		printRows(keys, rows);
		view.visible.clear();
	}

	/** The keys of the shown leaf columns, in order. */
	private void shownKeys(List<AbstractReportColumn> columns, List<String> keys) {
		for (AbstractReportColumn column : columns) {
			if (column.isHide() || Boolean.FALSE.equals(view.visible.get(column.getFieldKey()))) {
				continue;
			}
			if (column instanceof ReportColumnGroup group) {
				shownKeys(group.getChildren(), keys);
			} else {
				keys.add(column.getFieldKey());
			}
		}
	}

	/** Rows as the grid holds them: a column declared as basedata of an entity holds the referenced object. */
	private static DynamicObjectCollection toRows(DataSet dataSet, List<JSONObject> columns) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		if (dataSet == null) {
			return rows;
		}
		String[] names = dataSet.getRowMeta().getFieldNames();
		for (Row row : dataSet) {
			DynamicObject obj = new DynamicObject(null, new JSONObject(), new java.util.LinkedHashMap<>());
			for (String name : names) {
				obj.set(name, row.get(name));
			}
			for (JSONObject column : columns) {
				String entity = column.getString("entity");
				Object value = obj.get(column.getString("key"));
				if (value == null && "text".equals(column.getString("type"))) {
					obj.set(column.getString("key"), "");
				}
				if (entity != null && !"null".equals(entity) && value != null && !(value instanceof DynamicObject)) {
					obj.set(column.getString("key"), DynamicObject.load(entity, value));
				}
			}
			rows.add(obj);
		}
		return rows;
	}

	private void printRows(List<String> keys, DynamicObjectCollection rows) {
		out.println("  " + rows.size() + " row(s)");
		out.println("  " + String.join(" | ", keys));
		for (DynamicObject row : rows) {
			StringJoiner line = new StringJoiner(" | ");
			keys.forEach(key -> line.add(FormModel.display(row.get(key))));
			out.println("  " + line);
		}
	}
}
