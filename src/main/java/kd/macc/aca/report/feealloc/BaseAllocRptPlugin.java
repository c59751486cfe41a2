/*
 * Keeps the org, cost account and period filters of the fee allocation reports in step. On a new
 * form and on reset it fills in the user's current org when that org has function 10. A changed
 * org looks up that org's cost account for the running app, and a changed cost account sets both
 * begin and end period to the current period for the org and account. A missing org clears the
 * cost account, and a missing org or cost account clears both periods.
 */
package kd.macc.aca.report.feealloc;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.cad.common.helper.CalcRptHelper;

/**
 * 费用分配报表基类：核算组织、成本账簿、期间的默认值与联动
 */
public class BaseAllocRptPlugin extends AbstractReportFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultOrg();
    }

    /**
     * An org change picks the org's default cost account, a cost account change its current period
     * as begin and end period.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
        case "org":
            // Only the first change in the set is read. A cleared org yields 0, which is then
            // written as an empty cost account.
            DynamicObject org = (DynamicObject) e.getChangeSet()[0].getNewValue();
            Long costAccountId = org == null ? 0L
                    : AcaCostAccountHelper.getCostAccountByAccoutOrg(org.getLong("id"), getView().getFormShowParameter().getAppId());
            // A 0 from the helper is treated as no cost account, so the field is cleared rather
            // than set to id 0.
            getModel().setValue("costaccount", costAccountId == 0L ? null : costAccountId);
            break;
        case "costaccount":
            setPeriods();
            break;
        default:
            break;
        }
    }

    /**
     * 重置：恢复默认核算组织、成本账簿和期间
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only the reset operation restores the defaults; other operations leave the filter as the
        // user set it.
        if ("reset".equals(e.getOperateKey())) {
            setDefaultOrg();
        }
    }

    /** The user's current org, when it is an accounting org ("10"). */
    private void setDefaultOrg() {
        long orgId = RequestContext.get().getOrgId();
        // When the user's org lacks this function, org is left as it was.
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "10")) {
            getModel().setValue("org", orgId);
        }
    }

    private void setPeriods() {
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costAccount = getModel().getDataEntity().getDynamicObject("costaccount");
        // Both periods get the same current period, so the default range covers exactly one
        // period.
        Long period = org == null || costAccount == null ? null
                : CalcRptHelper.getCurrPeriod(org.getLong("id"), costAccount.getLong("id"));
        getModel().setValue("beginperiod", period);
        getModel().setValue("endperiod", period);
    }
}
