// Stand-in for the sibling module's period helper: lookups over bd_period.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodHelper {

	/** The current period of the cost account (cal_sysctrlentity), or null. */
	public static DynamicObject getCurrentPeriod(Long costAccountId) {
		DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
				new QFilter[] { new QFilter("entry.costaccount", "=", costAccountId) });
		return row == null ? null : DynamicObject.load("bd_period", row.getLong("currentperiod"));
	}

	/** The latest non-adjustment period of the same period type that ends before this one begins, or null. */
	public static DynamicObject getPreviousPeriod(Long periodId) {
		DynamicObject period = DynamicObject.load("bd_period", periodId);
		if (period == null) {
			return null;
		}
		DynamicObjectCollection before = QueryServiceHelper.query("bd_period", "id", new QFilter[] {
				new QFilter("periodtype", "=", period.getLong("periodtype")),
				new QFilter("isadjustperiod", "=", Boolean.FALSE),
				new QFilter("enddate", "<", period.getDate("begindate")) }, "enddate desc");
		return before.isEmpty() ? null : DynamicObject.load("bd_period", before.get(0).getLong("id"));
	}
}
