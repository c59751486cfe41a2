/*
 * Form plugin for the report of manufacturing fee allocated to product cost objects. It limits the
 * benefiting cost center picker to cost centers of the chosen accounting org. Clicking an
 * allocation bill number in the report list opens that bill read-only in a modal form. It freezes
 * the org column and hides the product type column unless product grouping is selected. After a
 * reset operation it clears both period fields.
 */
package kd.macc.aca.report.feealloc;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;

/**
 * Desc 制造费用分配到(产品成本对象-汇总)报表
 **/
public class MfgFeeAllocCostObjectRptPlugin extends BaseAllocRptPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    public void initialize() {
        super.initialize();
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are attached here so beforeF7Select and hyperLinkClick in this class receive
        // events from the benefcostcenter field and the report list.
        BasedataEdit benefcostcenterInput = this.getControl("benefcostcenter");
        benefcostcenterInput.addBeforeF7SelectListener(this);

        ReportList control = this.getControl("reportlistap");
        control.addHyperClickListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();

        // Only the benefcostcenter picker is filtered; other fields fall through unchanged.
        switch (fieldName) {
            case "benefcostcenter":
                filterBenefcostcenter(evt);
                break;
        }
    }

    private void filterBenefcostcenter(BeforeF7SelectEvent evt) {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // Without an org the picker cannot be filtered, so the user is told to pick one and the F7
        // is cancelled.
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MfgFeeAllocCostObjectRptPlugin_0", "macc-aca-report"));
            evt.setCancel(true);
        } else {
            ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            // Adds the cost center filter for the org's id, with the remaining helper arguments
            // left null, to the picker's existing filters.
            QFilter qfId = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, null, null);
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(qfId);
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        ReportList rptList = (ReportList)hyperLinkClickEvent.getSource();
        DynamicObject row = rptList.getReportModel().getRowData(hyperLinkClickEvent.getRowIndex());
        String allocbillno = row.getString("allocbillno");
        // Rows whose bill number is the empty string have no bill to open.
        if ("".equals(allocbillno)) {
            return;
        }
        DynamicObject org = row.getDynamicObject("orgnum");
        // The bill is looked up by both the row's org and the bill number; if nothing matches, no
        // form is opened.
        QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
        QFilter allocbillnoQF = new QFilter("billno", "=", allocbillno);
        DynamicObjectCollection allocbill = QueryServiceHelper.query("aca_mfgfeeallocco", "id", new QFilter[]{orgQF,allocbillnoQF});
        if (allocbill.isEmpty()) {
            return;
        }
        // The first match's id opens aca_mfgfeeallocco in view status as a modal dialog.
        Long allocbillId = allocbill.get(0).getLong("id");
        BaseShowParameter bsp = new BaseShowParameter();
        bsp.setFormId("aca_mfgfeeallocco");
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setPkId(allocbillId);
        bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
        rptList.getView().showForm(bsp);
    }

    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        List<String> hideFields = Collections.singletonList("producttype");
        List<String> freezeFields = Collections.singletonList("orgnum");
        // The product type column stays visible only when the report is grouped by product.
        boolean isProductGroup = this.getModel().getDataEntity().getBoolean("isproductgroup");

        for (AbstractReportColumn column : cols) {
            ReportColumn reportColumn = (ReportColumn)column;
            String key = reportColumn.getFieldKey();
            if (freezeFields.contains(key)) {
                reportColumn.setFreeze(true);
            }

            if (!isProductGroup && hideFields.contains(key)) {
                reportColumn.setHide(true);
            }
        }

        // The report list is refreshed so the freeze and hide settings applied above take effect.
        this.getView().updateView("reportlistap");
        super.afterCreateColumn(e);
    }

    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        switch (key) {
            case "reset":
                // After the base reset handling, both period fields are cleared.
                this.getModel().setValue("beginperiod", null);
                this.getModel().setValue("endperiod", null);
                break;
        }
    }
}
