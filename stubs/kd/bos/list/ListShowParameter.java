// Stand-in for the platform's parameters of a list (picker) form.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

	private String billFormId;
	private LinkQueryPkIdCollection linkQueryPkIdCollection;

	public ListShowParameter() {
		setFormId("bos_list");
	}
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	/**
	 * These setters ignore their argument in this stub, while the platform's list parameter keeps
	 * each option for the opened list.
	 */
	public void setLookUp(boolean lookUp) {
	}

	public void setMultiSelect(boolean multiSelect) {
		setCustomParam("multiSelect", multiSelect);
	}

	public void setShowUsed(boolean showUsed) {
	}

	public void setShowTitle(boolean showTitle) {
	}

	public void setShowQuickFilter(boolean showQuickFilter) {
	}

	public void setIsolationOrg(boolean isolationOrg) {
	}

	public void setF7ClickByFilter(boolean f7ClickByFilter) {
	}

	public void setShowFilter(boolean showFilter) {
	}

	public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
		return linkQueryPkIdCollection;
	}

	public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
		this.linkQueryPkIdCollection = linkQueryPkIdCollection;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}
}
