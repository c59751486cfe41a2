/*
 * Drives the filter form of a sales-order cost report: it fills in a default accounting org, cost
 * account and currency, narrows each F7 picker by the user's permitted orgs or by filters already
 * chosen, and clears dependent fields when a parent filter changes. Picker filters chain from
 * sales org to sales orders, track numbers and sold materials, and from production org, work-order
 * type, track numbers and dates to work-order materials and entries. Chosen work-order entry ids
 * are kept in srcbillid as a semicolon-joined string, which beforeQuery parses into the query's
 * custom parameters. After the query, three show flags decide which columns are hidden, repeated
 * sales and work-order cells are blanked, and exports are gated by a permission check.
 */
package kd.macc.aca.report.cost;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Desc 销售订单成本分析-查询表单插件
 *
 */
public class SellOrderCostRpt extends AbstractReportFormPlugin {

    /**
     * Used only by afterQuery, which writes one operation log per report query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Keys of the three show flags. propertyChanged keeps them nested: showmaterialdetail on
     * forces showsubelement on, which forces showordercost on. afterCreateColumn reads them to
     * pick which column sets to hide.
     */
    private static final String SHOWORDER_COST = "showordercost";
    // 展开量：展开子件
    private static final String SHOWSUBELEMENT = "showsubelement";
    // 展开量：展开子件明细
    private static final String SHOWMATERIAL_DETAIL = "showmaterialdetail";

    // 工单相关列
    private List<String> orderCostHideColumns = Lists.newArrayList(
            "manuorg", "probillno", "prorowseq", "configcode", "tracknum", "bizstatus", "promat", "promatname", "modelnum",
            "proauxpty", "probaseunit", "probaseqty", "transmittime", "endworktime", "subelement", "submat", "submatname",
            "submatv", "subauxpty", "inputqty", "inputamt", "finishqty", "finishAmt", "pdendqty", "pdendamount", "procostgroup"
    );

    // 展开量：展开子件，隐藏展开子件相关列
    private List<String> subElementHideColumns = Lists.newArrayList(
            "element", "elementname", "subelement", "subelementname"
    );

    // 展开量：展开子件明细，隐藏展开子件明细相关列
    private List<String> subMatHideColumns = Lists.newArrayList(
            "submat", "submatname", "submatmodel", "submatauxpty"
    );

    /**
     * Routes clicks on the work-order type and entry fields to click(), and attaches a before-F7
     * handler to each picker so its list is narrowed by the user's permitted orgs or by values
     * already chosen on this form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // click() acts only on the srcbillid key, so a click on this combo passes through without
        // action.
        ComboEdit srcBillTypeControl = getControl("srcbilltype");
        srcBillTypeControl.addClickListener(this);

        // Clicking this text field opens a multi-select work-order list in click(); the chosen
        // entry ids come back through closedCallBack.
        TextEdit numberText = this.getView().getControl("srcbillid");
        numberText.addClickListener(this);

        // 核算组织
        BasedataEdit org = getControl("org");
        // Accounting-org picker: the user's permitted org ids are narrowed by
        // OrgUnitServiceHelper.filterOrgDuty with duty code "10". The id filter is added when
        // either list is non-empty; when both are empty the picker opens with no id filter.
        org.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            if (!CollectionUtils.isEmpty(permOrgIds) || !CollectionUtils.isEmpty(orgIds)) {
                qFilters.add(new QFilter("id", "in", orgIds));
            }

        });

        // 成本账簿
        BasedataEdit costAccount = getControl("costaccount");
        // getCostAccountFilter returns null only when no accounting org is chosen, after it has
        // already shown its tip, so here the picker is just cancelled.
        costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter costAccountFilter = getCostAccountFilter();
            if (costAccountFilter == null) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(costAccountFilter);
        });

        // 销售组织
        BasedataEdit saleOrg = getControl("fsaleorg");
        // Same permission narrowing as the accounting-org picker, but with duty code "03".
        saleOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "03");
            if (!CollectionUtils.isEmpty(permOrgIds) || !CollectionUtils.isEmpty(orgIds)) {
                qFilters.add(new QFilter("id", "in", orgIds));
            }
        });

        // 售单跟踪号
        BasedataEdit trackNumber = getControl("ftracknumber");
        // Track-number picker needs a sales org; its list is limited to track numbers found on
        // sales-order entries by filterTrackNumber, which also honours any chosen sales orders and
        // the sales date range. When that query finds nothing, no id filter is added and the list
        // is not narrowed.
        trackNumber.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            DynamicObject saleOrgDy = (DynamicObject) getModel().getValue("fsaleorg");
            if (!CadEmptyUtils.isEmpty(saleOrgDy)) {
                List<Long> saleTrackNumbers = filterTrackNumber(saleOrgDy.getLong("id"));
                if (!CadEmptyUtils.isEmpty(saleTrackNumbers)) {
                    qFilters.add(new QFilter("id", "in", saleTrackNumbers));
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择“销售组织”。", "SellOrderCostRpt_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        });

        // 销售订单号
        BasedataEdit saleBillNo = getControl("fsalebillno");
        // Sales-order picker is limited to the chosen sales org's orders from
        // filterSaleBillNoBySaleOrg; without a sales org the tip is shown and the picker is
        // cancelled.
        saleBillNo.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            DynamicObject saleOrgDy = (DynamicObject) getModel().getValue("fsaleorg");
            if (!CadEmptyUtils.isEmpty(saleOrgDy)) {
                Set<Long> ids = filterSaleBillNoBySaleOrg(saleOrgDy.getLong("id"));
                if (!CadEmptyUtils.isEmpty(ids)) {
                    qFilters.add(new QFilter("id", "in", ids));
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择“销售组织”。", "SellOrderCostRpt_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        });

        // 销售产品
        BasedataEdit saleMat = getControl("fsalemat");
        // Sold-material picker: the ids from filterSaleMat are material master ids, so they are
        // matched on masterid rather than id.
        saleMat.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            DynamicObject saleOrgDy = (DynamicObject) getModel().getValue("fsaleorg");
            if (saleOrgDy == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择“销售组织”。", "SellOrderCostRpt_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                // May be empty; filterSaleMat then searches every qualifying order of the sales
                // org.
                DynamicObjectCollection fSaleBillNos = (DynamicObjectCollection) getModel().getValue("fsalebillno");
                List<Long> ids = filterSaleMat(saleOrgDy, fSaleBillNos);
                if (!CadEmptyUtils.isEmpty(ids)) {
                    qFilters.add(new QFilter("masterid", "in", ids));
                }
            }
        });

        // 生产组织
        BasedataEdit manuOrg = getControl("fmanuorg");
        // Production-org picker with duty code "04", the same code filterProBillMaterial and
        // getSrcBillQFilter use when no production org is chosen.
        manuOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "04");
            if (!CollectionUtils.isEmpty(permOrgIds) || !CollectionUtils.isEmpty(orgIds)) {
                qFilters.add(new QFilter("id", "in", orgIds));
            }
        });

        // 生产产品
        BasedataEdit fMaterial = getControl("fmaterial");
        // Production-material picker: the work-order type decides which entity
        // filterProBillMaterial reads. srcBillName is worked out before the empty check and is
        // used only as a format argument in the no-result tip.
        fMaterial.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String srcBillType = this.getModel().getDataEntity().getString("srcbilltype");
            String srcBillName = "";
            if ("PB".equals(srcBillType)) {
                srcBillName = ResManager.loadKDString("生产", "SellOrderCostRpt_13", "macc-aca-report", new Object[0]);
            } else if ("PPB".equals(srcBillType)) {
                srcBillName = ResManager.loadKDString("流程生产", "SellOrderCostRpt_14", "macc-aca-report", new Object[0]);
            }

            if (CadEmptyUtils.isEmpty(srcBillType)) {
                getView().showTipNotification(ResManager.loadKDString("请选择工单类型。", "SellOrderCostRpt_11",
                        "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // Null or empty means no work-order entry matched the current filters, so the picker
            // is cancelled rather than opened unfiltered.
            Set<Long> matIds = filterProBillMaterial();
            if (!CadEmptyUtils.isEmpty(matIds)) {
                qFilters.add(new QFilter("id", "in", matIds));
            } else {
                getView().showTipNotification(String.format(ResManager.loadKDString("未查询到生产工单。", "SellOrderCostRpt_2",
                		"macc-aca-report", new Object[0]), srcBillName));
                beforeF7SelectEvent.setCancel(true);
            }
        });

    }

    /**
     * Opens the work-order list for srcbillid only after an accounting org, at least one track
     * number and a work-order type are set; each missing value shows its own tip and stops. The
     * list is multi-select, limited to billstatus "C" and by getSrcBillQFilter, and its close
     * callback carries the action id "srcbillid" that closedCallBack matches.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if ("srcbillid".equals(fieldKey)) {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。", "SellOrderCostRpt_7", "macc-aca-report", new Object[0]));
                return;
            }

            DynamicObjectCollection ftracknumbers = (DynamicObjectCollection) this.getModel().getValue("ftracknumber");
            if (ftracknumbers == null || ftracknumbers.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择“跟踪号”。", "SellOrderCostRpt_1", "macc-aca-report", new Object[0]));
                return;
            }

            String srcBillType = this.getModel().getDataEntity().getString("srcbilltype");
            if (CadEmptyUtils.isEmpty(srcBillType)) {
                getView().showTipNotification(ResManager.loadKDString("请选择工单类型。", "SellOrderCostRpt_11",
                		"macc-aca-report", new Object[0]));
                return;
            }
            String srcBillEntity = "";
            // "PB" reads pom_mftorder and "PPB" reads prop_mftorder; the same mapping is repeated
            // in filterProBillMaterial and beforeQuery, so a new type has to be added in all three
            // places.
            if ("PB".equals(srcBillType)) {
                srcBillEntity = "pom_mftorder";
            } else if ("PPB".equals(srcBillType)) {
                srcBillEntity = "prop_mftorder";
            }

            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(srcBillEntity, true, 0);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "srcbillid"));

            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(getSrcBillQFilter());
            this.getView().showForm(listShowParameter);

        }
    }

    /**
     * Joins the entry primary keys of the selected rows with ";" and stores the string in
     * srcbillid. For rows with entry keys 11, 12 and 13 the index check skips the separator after
     * the last row, giving "11;12;13". When the return data is null or not a row collection, the
     * field keeps its old value.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("srcbillid".equals(e.getActionId())) {
            StringBuffer str = new StringBuffer();
            if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
                int index = 0;
                for (Iterator<ListSelectedRow> rowIterator = col.iterator(); rowIterator.hasNext(); ++index) {
                    ListSelectedRow row = rowIterator.next();
                    str.append(row.getEntryPrimaryKeyValue());
                    if (index + 1 < col.size()) {
                        str.append(";");
                    }
                }

                this.getModel().setValue("srcbillid", str);
            }
        }

    }

    /**
     * Returns the material ids of work-order entries matching the production filters, plus any
     * chosen entry ids, from the entity picked by the work-order type. Returns null when nothing
     * matches, which the fmaterial picker treats as no work orders found.
     */
    private Set<Long> filterProBillMaterial() {
        String srcBillType = this.getModel().getDataEntity().getString("srcbilltype");
        String srcBillEntity = "";
        if ("PB".equals(srcBillType)) {
            srcBillEntity = "pom_mftorder";
        } else if ("PPB".equals(srcBillType)) {
            srcBillEntity = "prop_mftorder";
        }
        List<Long> manuOrgIds = null;
        DynamicObject fmanuOrg = (DynamicObject) getModel().getValue("fmanuorg");
        // With no production org chosen, the user's permitted orgs with duty code "04" are used;
        // if both lists are empty, manuOrgIds stays null and no org condition is added.
        if (CadEmptyUtils.isEmpty(fmanuOrg)) {
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "04");
            if (!CollectionUtils.isEmpty(permOrgIds) || !CollectionUtils.isEmpty(orgIds)) {
                manuOrgIds = orgIds;
            }
        } else {
            // A chosen production org replaces the permission list with just its own id.
            manuOrgIds = Lists.newArrayList(fmanuOrg.getLong("id"));
        }
        QFilter qFilter = new QFilter("treeentryentity.taskstatus", "!=", "A");
        // With track numbers chosen, entries must carry one of them, read from each multi-select
        // row's fbasedataid; otherwise any entry with a non-zero track number qualifies.
        if (!CadEmptyUtils.isEmpty(getModel().getValue("ftracknumber"))) {
            DynamicObjectCollection trackNumbers = (DynamicObjectCollection) getModel().getValue("ftracknumber");
            Set trackNumIds = trackNumbers.stream().map(trackNumber -> trackNumber.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
            qFilter.and("treeentryentity.tracknumber", "in", trackNumIds);
        } else {
            qFilter.and("treeentryentity.tracknumber", "!=", 0L);
        }

        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            qFilter.and("org", "in", manuOrgIds);
        }

        Date proStartDate = (Date) getModel().getValue("prostartdate");
        Date proEndDate = (Date) getModel().getValue("proenddate");
        // The date range is applied only when both dates are set, and both ends are inclusive.
        if (proStartDate != null && proEndDate != null) {
            qFilter.and("billdate", ">=", proStartDate);
            qFilter.and("billdate", "<=", proEndDate);
        }

        String srcBillIdStr = getModel().getDataEntity().getString("srcbillid");
        if (!CadEmptyUtils.isEmpty(srcBillIdStr)) {
            // The string is the one built by closedCallBack; any part that is not a number makes
            // Long.parseLong throw NumberFormatException.
            List<Long> srcBillIds = Arrays.stream(srcBillIdStr.split(";")).map(Long::parseLong).collect(Collectors.toList());
            qFilter.and("treeentryentity.id", "in", srcBillIds);
        }

        // One row comes back per matching entry; collecting to a Set drops repeated materials, so
        // entries with materials 7, 7 and 9 give {7, 9}.
        DynamicObjectCollection proBills = QueryServiceHelper.query(srcBillEntity, "treeentryentity.material", new QFilter[]{qFilter});
        if (!CadEmptyUtils.isEmpty(proBills)) {
            return proBills.stream().map((proBill) -> {
                return proBill.getLong("treeentryentity.material");
            }).collect(Collectors.toSet());
        } else {
            return null;
        }
    }

    /**
     * Builds the filter for the work-order list opened in click(): task status not "A", track
     * numbers, production orgs and an inclusive bill-date range, each added only when its value is
     * present. Unlike filterProBillMaterial, it does not limit by chosen entry ids.
     */
    private QFilter getSrcBillQFilter() {
        List<Long> manuOrgIds = null;
        DynamicObject fmanuOrg = (DynamicObject) getModel().getValue("fmanuorg");
        if (CadEmptyUtils.isEmpty(fmanuOrg)) {
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "04");
            if (!CollectionUtils.isEmpty(permOrgIds) || !CollectionUtils.isEmpty(orgIds)) {
                manuOrgIds = orgIds;
            }
        } else {
            manuOrgIds = Lists.newArrayList(fmanuOrg.getLong("id"));
        }

        QFilter qFilter = new QFilter("treeentryentity.taskstatus", "!=", "A");

        Object ftracknumber = getModel().getValue("ftracknumber");
        // The non-zero track-number condition is used only when the field value is null; an empty
        // collection adds no track-number condition.
        if (ftracknumber != null) {
            DynamicObjectCollection trackNumbers = (DynamicObjectCollection) getModel().getValue("ftracknumber");
            if (trackNumbers != null && trackNumbers.size() > 0) {
                Set trackNumIds = trackNumbers.stream().map(trackNumber -> trackNumber.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
                qFilter.and("treeentryentity.tracknumber", "in", trackNumIds);
            }
        } else {
            qFilter.and("treeentryentity.tracknumber", "!=", 0L);
        }

        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            qFilter.and("org", "in", manuOrgIds);
        }

        Date proStartDate = (Date) getModel().getValue("prostartdate");
        Date proEndDate = (Date) getModel().getValue("proenddate");
        if (proStartDate != null && proEndDate != null) {
            qFilter.and("billdate", ">=", proStartDate);
            qFilter.and("billdate", "<=", proEndDate);
        }

        return qFilter;

    }

    /**
     * Returns the material master ids on entries of the sales org's orders that have billstatus
     * "C" and a non-zero track number, limited to the chosen orders when any are set. Returns null
     * when nothing matches; repeated materials stay in the List.
     */
    private List<Long> filterSaleMat(DynamicObject saleOrgDy, DynamicObjectCollection fSaleBillNos) {
        QFilter qFilter = new QFilter("org", "=", saleOrgDy.getLong("id"));
        if (!CadEmptyUtils.isEmpty(fSaleBillNos)) {
            qFilter.and("id", "in", fSaleBillNos.stream().map(saleBill -> saleBill.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
        }
        qFilter.and("billstatus", "=", "C");
        qFilter.and("billentry.tracknumber", "!=", 0L);
        DynamicObjectCollection saleList = QueryServiceHelper.query("sm_salorder",
                "billentry.materialmasterid",
                new QFilter[]{qFilter});

        if (!CadEmptyUtils.isEmpty(saleList)) {
            return saleList.stream().map(sale -> sale.getLong("billentry.materialmasterid")).collect(Collectors.toList());
        } else {
            return null;
        }

    }

    /**
     * Returns ids of the sales org's orders with billstatus "C" and an entry with a non-zero track
     * number. The query yields one row per matching entry, so the Set keeps each order once;
     * returns null when none match.
     */
    private Set<Long> filterSaleBillNoBySaleOrg(Long saleOrg) {
        DynamicObjectCollection saleList = QueryServiceHelper.query("sm_salorder",
                "id",
                new QFilter[]{
                        new QFilter("org", "=", saleOrg),
                        new QFilter("billentry.tracknumber", "!=", 0L),
                        new QFilter("billstatus", "=", "C"),

                });

        if (!CadEmptyUtils.isEmpty(saleList)) {
            return saleList.stream().map(sale -> sale.getLong("id")).collect(Collectors.toSet());
        } else {
            return null;
        }
    }

    /**
     * Returns the track numbers of matching sales-order entries of the given sales org, narrowed
     * by any chosen sales orders and by the sales date range. Returns null when nothing matches.
     */
    private List<Long> filterTrackNumber(Long saleOrg) {
        QFilter qFilter = new QFilter("org", "=", saleOrg);
        qFilter.and("billentry.tracknumber", "!=", 0L);
        qFilter.and("billstatus", "=", "C");
        DynamicObjectCollection fSaleBillNos = (DynamicObjectCollection) getModel().getValue("fsalebillno");
        if (!CadEmptyUtils.isEmpty(fSaleBillNos)) {
            qFilter.and("id", "in", fSaleBillNos.stream().map(saleBill -> saleBill.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
        }
        Date saleStartDate = (Date) getModel().getValue("salestartdate");
        Date saleEndDate = (Date) getModel().getValue("saleenddate");
        // The sales range is half-open: bizdate must be on or after the start and strictly before
        // the end, unlike the inclusive bill-date range used for work orders.
        if (saleStartDate != null && saleEndDate != null) {
            qFilter.and("bizdate", ">=", saleStartDate);
            qFilter.and("bizdate", "<", saleEndDate);
        }
        DynamicObjectCollection saleList = QueryServiceHelper.query("sm_salorder",
                "billentry.tracknumber",
                new QFilter[]{qFilter});
        if (!CadEmptyUtils.isEmpty(saleList)) {
            return saleList.stream().map(sale -> sale.getLong("billentry.tracknumber")).collect(Collectors.toList());
        } else {
            return null;
        }
    }

    /**
     *  界面加载完成后，自动设置默认值：核算组织、币别、成本帐簿
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Order matters: setCostAccount reads the org that setOrg may have just set, and
        // setCurrency reads the cost account, so a different order would leave later defaults
        // empty on first load. An existing cost account is kept; only an empty one gets a default.
        super.afterBindData(e);
        setOrg();

        // 成本账簿
        Object costaccount = this.getModel().getValue("costaccount");
        if (costaccount == null) {
            setCostAccount();
        }
        setCurrency();
    }

    /**
     * Keeps dependent fields consistent: a new parent value clears the filters that were narrowed
     * by the old one, and the three show flags stay nested. The type combo is fetched here so the
     * order-cost flag can switch whether a work-order type is required.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ComboEdit srcBillTypeControl = getControl("srcbilltype");
        switch (propertyName) {
            // A new accounting org picks a new default cost account and clears the production org.
            case "org":
                // 核算组织变化，修改成本帐簿
                setCostAccount();
                this.getModel().setValue("fmanuorg", null);
                break;
            case "costaccount":
                // 成本账簿变化，带出币别
                setCurrency();
                break;
            case SHOWORDER_COST:
                // Turning order cost off also turns both expansion flags off and drops the
                // required mark on work-order type; verifyQuery likewise asks for a type only
                // while this flag is on.
                Boolean showOrderCost = (Boolean) this.getModel().getValue(SHOWORDER_COST);
                if (!showOrderCost) {
                    this.getModel().setValue(SHOWSUBELEMENT, false);
                    this.getModel().setValue(SHOWMATERIAL_DETAIL, false);
                    this.getView().updateView(SHOWSUBELEMENT);
                    this.getView().updateView(SHOWMATERIAL_DETAIL);
                    srcBillTypeControl.setMustInput(false);
                } else {
                    srcBillTypeControl.setMustInput(true);
                }
                break;
            // Sales orders, sold materials and track numbers were all narrowed by the old sales
            // org, so they are cleared.
            case "fsaleorg":
                this.getModel().setValue("fsalebillno", null);
                this.getModel().setValue("fsalemat", null);
                this.getModel().setValue("ftracknumber", null);
                break;
            case SHOWMATERIAL_DETAIL:
                Boolean showMaterialDetail = (Boolean) this.getModel().getValue(SHOWMATERIAL_DETAIL);
                // Material detail needs sub-element and order cost, so both are switched on;
                // switching detail off leaves them unchanged.
                if (showMaterialDetail) {
                    this.getModel().setValue(SHOWSUBELEMENT, true);
                    this.getModel().setValue(SHOWORDER_COST, true);
                    this.getView().updateView(SHOWSUBELEMENT);
                    this.getView().updateView(SHOWORDER_COST);
                }
                break;
            case SHOWSUBELEMENT:
                Boolean showSubElement = (Boolean) this.getModel().getValue(SHOWSUBELEMENT);
                // Sub-element on forces order cost on; sub-element off forces material detail off,
                // so detail is never shown without sub-elements.
                if (showSubElement) {
                    this.getModel().setValue(SHOWORDER_COST, true);
                    this.getView().updateView(SHOWORDER_COST);
                } else {
                    this.getModel().setValue(SHOWMATERIAL_DETAIL, false);
                    this.getView().updateView(SHOWMATERIAL_DETAIL);
                }
                break;
            // Material, work-order type and entry ids were all chosen under the old production
            // org, so they are cleared.
            case "fmanuorg":
                this.getModel().setValue("fmaterial", null);
                this.getModel().setValue("srcbilltype", null);
                this.getModel().setValue("srcbillid", null);
                break;
            // Entry ids and material belong to the previous work-order entity, so they are
            // cleared.
            case "srcbilltype":
                this.getModel().setValue("srcbillid", null);
                this.getModel().setValue("fmaterial", null);
                break;
            default:
        }
    }

    /**
     * Adds two custom parameters to the query: srcBillEntity, the work-order entity for the chosen
     * type (an empty string when no type matches), and srcbillid, the entry ids parsed from the
     * semicolon-joined field. For example "11;12" gives [11, 12], while an empty field gives an
     * empty list rather than null.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        String srcBillType = this.getModel().getDataEntity().getString("srcbilltype");
        String srcBillEntity = "";
        if ("PB".equals(srcBillType)) {
            srcBillEntity = "pom_mftorder";
        } else if ("PPB".equals(srcBillType)) {
            srcBillEntity = "prop_mftorder";
        }
        queryParam.getCustomParam().put("srcBillEntity", srcBillEntity);

        // 从数据模型读取工单分录ID，以分号分隔
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String srcbillid = dataEntity.getString("srcbillid");
        List<Long> srcBillIds = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(srcbillid)) {
            srcBillIds.addAll(Arrays.stream(srcbillid.split(";")).map(Long::parseLong).collect(Collectors.toList()));
        }
        queryParam.getCustomParam().put("srcbillid", srcBillIds);
    }

    /**
     * Checks the filter values in this order: accounting org, cost account, track number, sales
     * org; it stops at the first missing one with its tip and returns false. The work-order type
     * is checked only when showordercost is on.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        Object org = CalcRptHelper.getFilterItemValue(filterInfo, "org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SellOrderCostRpt_3", "macc-aca-report", new Object[0]));
            return false;
        }
        Object costAccount = CalcRptHelper.getFilterItemValue(filterInfo, "costaccount");
        if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "SellOrderCostRpt_4", "macc-aca-report", new Object[0]));
            return false;
        }
        Object trackNumber = CalcRptHelper.getFilterItemValue(filterInfo, "ftracknumber");
        if (trackNumber == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择跟踪号。", "SellOrderCostRpt_5", "macc-aca-report", new Object[0]));
            return false;
        }
        Object saleOrg = CalcRptHelper.getFilterItemValue(filterInfo, "fsaleorg");
        if (saleOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SellOrderCostRpt_6", "macc-aca-report", new Object[0]));
            return false;
        }

        // These two are read from the model rather than from the filter info used above.
        Boolean showOrderCost = (Boolean) this.getModel().getValue(SHOWORDER_COST);
        String srcBillType = this.getModel().getDataEntity().getString("srcbilltype");
        if (showOrderCost) {
            if (CadEmptyUtils.isEmpty(srcBillType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择工单类型。", "SellOrderCostRpt_11",
                		"macc-aca-report", new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * Defaults the accounting org to the request's current org, but only when the field is empty
     * and that org passes OrgUnitServiceHelper.checkOrgFunction with code "10"; otherwise nothing
     * changes.
     */
    private void setOrg() {
        IDataModel model = this.getModel();
        // value有可能没有赋
        Object org = this.getModel().getValue("org");
        if (org != null) {
            return;
        }
        IReportView view = this.getView();
        Long orgId = RequestContext.get().getOrgId();
        boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
        if (!isAccounting) {
            return;
        }
        model.setValue("org", orgId);
        view.updateView("org");
    }

    /**
     * Looks up the currency through the cost account's calpolicy: its id is used to read the
     * currency column of the matching cal_bd_calpolicy row. A missing cost account, calpolicy or
     * lookup row clears the currency instead.
     */
    private void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 成本账簿
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            getModel().setValue("currency", null);
            return;
        }

        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            getModel().setValue("currency", null);
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null) {
            getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        getModel().setValue("currency", currency);
        getView().updateView("currency");
    }

    /**
     * Builds the cost-account picker filter from CostAccountHelper.getOrgStdCostAccount for the
     * chosen org and app "aca". Returns null after showing a tip when no org is chosen, and the
     * picker handler turns that into a cancel.
     */
    private QFilter getCostAccountFilter() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (CadEmptyUtils.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。", "SellOrderCostRpt_7", "macc-aca-report", new Object[0]));
            return null;
        }
        List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgStdCostAccount((Long)org.getPkValue(), "aca");
        return new QFilter("id", "in", orgUseCostAccountIds);

    }

    /**
     * Sets the default cost account for the chosen org; getCostAccountByAccoutOrg returns 0 when
     * there is none, and that is stored as an empty field. Without an org nothing changes.
     */
    private void setCostAccount() {
        // 核算组织
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }

        Long mainBookId = getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"), "aca");
        if (mainBookId != 0L) {
            getModel().setValue("costaccount", mainBookId);
        } else {
            getModel().setValue("costaccount", null);
        }
        getView().updateView("costaccount");
    }

    /**
     * Picks a default from the org's usable accounts: none gives 0, exactly one is returned as is,
     * and with several only the main account is returned, and only if it is in the list. Example:
     * accounts [5, 8] with main 8 give 8; with main 9, or no main account, the result is 0.
     */
    private Long getCostAccountByAccoutOrg(Long accountOrgId, String appnum) {
        List<Long> useStdCostAccountIds = CostAccountHelper.getOrgUseStdCostAccount(accountOrgId, "aca");
        if (useStdCostAccountIds.size() == 0) {
            return 0L;
        } else if (useStdCostAccountIds.size() == 1) {
            return useStdCostAccountIds.get(0);
        } else {
            Long mainCostAccountId = CostAccountHelper.getMainCostAccount(accountOrgId, appnum);
            if (CadEmptyUtils.isEmpty(mainCostAccountId)) {
                return 0L;
            }
            // Linear scan that ends either by running out of ids, returning 0, or at the first id
            // equal to the main account.
            Iterator<Long> costAccountIterator = useStdCostAccountIds.iterator();

            Long costAccount;
            do {
                if (!costAccountIterator.hasNext()) {
                    return 0L;
                }

                costAccount = costAccountIterator.next();
            } while(!costAccount.equals(mainCostAccountId));

            return costAccount;
        }
    }

    /**
     * Hides columns after they are built: order-cost columns when showordercost is off,
     * sub-element columns when showsubelement is off, and material-detail columns when
     * showmaterialdetail is off. A key in several lists is hidden if any matching flag is off.
     * Top-level groups whose key is in the order-cost list are removed entirely instead of hidden.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        List<AbstractReportColumn> showColumns = event.getColumns();
        // The flags are read from the data entity when the columns are created, so they follow the
        // form's state at query time.
        boolean showOrderCost = this.getModel().getDataEntity().getBoolean(SHOWORDER_COST);
        boolean showSubElement = this.getModel().getDataEntity().getBoolean(SHOWSUBELEMENT);
        boolean showMaterialDetail = this.getModel().getDataEntity().getBoolean(SHOWMATERIAL_DETAIL);
        for (Iterator<AbstractReportColumn> iterator = showColumns.iterator(); iterator.hasNext();) {
            Object obj = iterator.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                if (!showOrderCost && orderCostHideColumns.contains(key)) {
                    reportColumn.setHide(true);
                }
                if (!showSubElement && subElementHideColumns.contains(key)) {
                    reportColumn.setHide(true);
                }
                if (!showMaterialDetail && subMatHideColumns.contains(key)) {
                    reportColumn.setHide(true);
                }

            } else if (obj instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) obj;
                String groupFieldKey = reportColumnGroup.getFieldKey();
                // iterator.remove drops the group while the list is being walked, without a
                // ConcurrentModificationException.
                if (!showOrderCost && orderCostHideColumns.contains(groupFieldKey)) {
                    iterator.remove();
                    continue;
                } else {
                    // Only direct children are checked; a nested group inside a group is skipped
                    // by the instanceof test.
                    List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
                    for (int index = 0; index < reportColumns.size(); ++index) {
                        Object column = reportColumns.get(index);
                        if (!(column instanceof ReportColumn)) {
                            continue;
                        }
                        ReportColumn col = (ReportColumn) column;
                        String key = col.getFieldKey();
                        if (!showOrderCost && orderCostHideColumns.contains(key)) {
                            col.setHide(true);
                        }
                        if (!showSubElement && subElementHideColumns.contains(key)) {
                            col.setHide(true);
                        }
                        if (!showMaterialDetail && subMatHideColumns.contains(key)) {
                            col.setHide(true);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Blanks repeated cells so each work-order entry and each sales-order line shows its values
	 * once. The first pass clears work-order fields on rows repeating a sales bill, row seq,
	 * work-order bill and entry seq; the second clears sales fields on rows repeating a sales bill
	 * and row seq. Example rows (S1,1,P1,1), (S1,1,P1,1), (S1,1,P2,1): row 2 loses its work-order
	 * fields, then rows 2 and 3 lose their sales fields.
	 */
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		List<String> compareList = Lists.newArrayList();
		for(DynamicObject row : rowData) {
			String saleBillNo = row.getString("salebillno");
			String rowSeq = row.getString("rowseq");
			String proBillNo = row.getString("probillno");
			String prorowSeq = row.getString("prorowseq");
			String key = saleBillNo.concat("-").concat(rowSeq).concat("-").concat(proBillNo).concat("-").concat(prorowSeq);
			if(compareList.contains(key)) {
				clearRowData(row, Lists.newArrayList("manuorg", "probillno", "prorowseq", "configcode", "tracknum", "bizstatus", "promat", "hiddenpromat", "proauxpty", "transmittime", "endworktime"));
			}else {
				compareList.add(key);
			}
		}
		
		// The list is emptied so the second pass starts with no keys. This pass must run second:
		// it clears salebillno and rowseq, which the first pass needs for its key, while the first
		// pass never clears them.
		compareList.clear();
		for(DynamicObject row : rowData) {
			String saleBillNo = row.getString("salebillno");
			String rowSeq = row.getString("rowseq");
			String key = saleBillNo.concat("-").concat(rowSeq);
			if(compareList.contains(key)) {
				clearRowData(row, Lists.newArrayList("saleorg", "salebillno", "rowseq", "configuredcode", "tracknumber", "salemat", "hiddenmaterial", "auxpty", "unit", "qty", "baseunit", "baseqty", "ordercost"));
			}else {
				compareList.add(key);
			}
		}
	}

	/**
	 * Sets each named field of the row to null in place.
	 */
	private void clearRowData(DynamicObject row, List<String> clearRowName) {
		for(String rowName : clearRowName) {
			row.set(rowName, null);
		}
	}

	/**
     * 查询后写操作日志
     * @param queryParam 查询参数
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // 记录操作日志
        String opType = ResManager.loadKDString("查询", "SellOrderCostRpt_8", "macc-aca-report", new Object[0]);
        String checkType = ResManager.loadKDString("销售订单成本分析查询(MTO)", "SellOrderCostRpt_9",
        		"macc-aca-report", new Object[0]);
        // Writes one operation log per query under the form key aca_orderquery, with the current
        // model and the localized operation and check labels.
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "aca_orderquery", getModel());
    }

    /**
     * 执行操作之前校验：“导出”、“明细导出excel”时，判断该用户是否有“销售订单成本分析查询”的“导出”权限
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // When neither the model nor the query filter has an org, the method returns before any
        // permission check, so no operation is cancelled here.
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            org = getQueryParam().getFilter().getDynamicObject("org");
        }
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        // Only the two export operations are checked, against the chosen accounting org, else the
        // queried one. Without permission an error is shown and the export is cancelled.
        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
            // Checks permission item "47150e89000000ac" on aca_orderquery for the org's id.
            if (!PermItemCheckHelper.isPerm("aca_orderquery", "47150e89000000ac", Long.valueOf(org.getLong("id")))) {
                getView().showErrorNotification(ResManager.loadKDString("无“销售订单成本分析查询”的“导出”权限，请联系管理员。", "SellOrderCostRpt_10",
                		"macc-aca-report", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }
}
