// Stand-in for the sibling module's period helper: lookups over bd_period.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodHelper {

	/** The ids of the non-adjustment periods of the start period's type from its begin date to the end period's. */
	public static List<Object> getStart2EndAllPeriodIds(DynamicObject startPeriod, DynamicObject endPeriod) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("bd_period", "id", new QFilter[] {
				new QFilter("periodtype", "=", startPeriod.getLong("periodtype")),
				new QFilter("isadjustperiod", "=", Boolean.FALSE),
				new QFilter("begindate", ">=", startPeriod.getDate("begindate")),
				new QFilter("begindate", "<=", endPeriod.getDate("begindate")) }, "begindate")) {
			ids.add(row.getLong("id"));
		}
		return ids;
	}

	/** The start period of the cost account (cal_sysctrlentity), or null. */
	public static DynamicObject getStartPeriod(long costAccountId) {
		DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.startperiod startperiod",
				new QFilter[] { new QFilter("entry.costaccount", "=", costAccountId) });
		return row == null ? null : DynamicObject.load("bd_period", row.getLong("startperiod"));
	}

	/** Periods compared by begin date: negative, zero or positive. */
	public static int compare2period(DynamicObject period1, DynamicObject period2) {
		return period1.getDate("begindate").compareTo(period2.getDate("begindate"));
	}

	/** The current period of the cost account (cal_sysctrlentity), or null. */
	public static DynamicObject getCurrentPeriod(Long costAccountId) {
		DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
				new QFilter[] { new QFilter("entry.costaccount", "=", costAccountId) });
		return row == null ? null : DynamicObject.load("bd_period", row.getLong("currentperiod"));
	}

	/** The latest non-adjustment period of the same period type that ends before this one begins, or null. */
	public static DynamicObject getPreviousPeriod(Object periodId) {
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
