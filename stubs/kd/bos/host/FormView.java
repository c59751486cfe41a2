// Stand-in for the platform's form view: controls by key, notifications and opened forms printed for the user.
package kd.bos.host;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;

public class FormView extends ReportView {

	final FormMeta meta;
	final FormModel model;
	final FormShowParameter showParameter;
	final PrintStream out;
	final ReportQueryParam queryParam = new ReportQueryParam();
	final Map<String, Boolean> visible = new HashMap<>();
	final Map<String, String> pageCache = new HashMap<>();
	FormShowParameter lastOpened;
	Runnable searchAction = () -> {
	};
	private final Map<String, Control> controls = new HashMap<>();

	FormView(FormMeta meta, FormShowParameter showParameter, PrintStream out) {
		this.meta = meta;
		this.model = new FormModel(meta);
		this.showParameter = showParameter;
		this.out = out;
	}

	@Override
	public FormModel getModel() {
		return model;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	@Override
	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getControl(String key) {
		return (T) controls.computeIfAbsent(key, k -> {
			String type = meta.fieldType(k);
			Control control = "commonfs".equals(k) ? new FilterGrid(meta.filterColumns()) : "reportlistap".equals(k) ? new ReportList() : "reportfilterap".equals(k) ? new ReportFilter() : "mulbasedata".equals(type) ? new MulBasedataEdit()
					: "basedata".equals(type) ? new BasedataEdit() : "combo".equals(type) ? new ComboEdit() : new TextEdit();
			control.setKey(k);
			control.setView(this);
			return control;
		});
	}

	@Override
	public void showTipNotification(String message) {
		// Notifications are only printed here as tip or error lines, while the platform's view
		// shows them to the user.
		out.println("tip: " + message);
	}

	@Override
	public void showErrorNotification(String message) {
		out.println("error: " + message);
	}

	@Override
	public void setVisible(Boolean show, String... keys) {
		// Visibility is only recorded here, for the runner to print and clear, while the
		// platform's view hides or shows the controls.
		for (String key : keys) {
			visible.put(key, show);
		}
	}

	/**
	 * setEnable and both updateView methods do nothing in this stub, whereas the platform's view
	 * enables or locks the controls and refreshes them.
	 */
	@Override
	public void setEnable(Boolean enable, String... keys) {
	}

	@Override
	public void updateView(String key) {
	}

	@Override
	public void updateView() {
	}

	/** The filter panel's search: the runner's query. */
	public void search() {
		searchAction.run();
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		// No form opens in this stub: the parameter is kept and described in a printed line, while
		// the platform opens the form.
		lastOpened = parameter;
		String target = parameter instanceof ListShowParameter list && list.getBillFormId() != null
				? parameter.getFormId() + " of " + list.getBillFormId() : parameter.getFormId();
		ShowType showType = parameter.getOpenStyle().getShowType();
		if (parameter instanceof ListShowParameter list && list.getLinkQueryPkIdCollection() != null) {
			target += " ids " + list.getLinkQueryPkIdCollection();
		}
		String filter = parameter instanceof ReportShowParameter report && report.getQueryParam() != null
				? " filter " + report.getQueryParam().getFilter() : "";
		out.println("open form: " + target + " " + new TreeMap<>(parameter.getCustomParams()) + filter
				+ (showType == null ? "" : " " + showType));
		if (parameter instanceof ListShowParameter list && list.getBillFormId() != null && list.getLinkQueryPkIdCollection() == null) {
			printList("list", list.getBillFormId(), list.getListFilterParameter().getQFilters());
		}
	}

	/** The rows a list of the entity offers under the filters, by id and number (a bill's number when it has none) and name. */
	void printList(String what, String entity, List<QFilter> filters) {
		DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,number,billno,name", filters.toArray(new QFilter[0]), "number");
		out.println("  " + what + " lists " + rows.size() + " row(s):");
		for (DynamicObject row : rows) {
			Object number = row.get("number") != null ? row.get("number") : row.get("billno");
			out.println("    " + row.get("id") + " " + number + " " + row.get("name"));
		}
	}

	@Override
	public ReportFilter getCustomFilterContainer() {
		return getControl("reportfilterap");
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			public String get(String key) {
				return pageCache.get(key);
			}

			public void put(String key, String value) {
				pageCache.put(key, value);
			}

			public void remove(String key) {
				pageCache.remove(key);
			}
		};
	}

	@Override
	public String getEntityId() {
		return meta.formId;
	}

}
