/*
 * Looks up a period's type, year and number, then collects the ids of the periods of the same type
 * and year whose number does not exceed it.
 */
package kd.macc.aca.algox.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间工具
 */
public class PeriodHelper {

	/** The periods of the period's year and period type, up to and including the period. */
	public static Set<Long> getCurPeriodYear(Long periodId) {
		Set<Long> ids = new HashSet<>();
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodtype,periodyear,periodnumber",
				new QFilter[] { new QFilter("id", "=", periodId) });
		// An unknown period id gives an empty set rather than an error.
		if (period == null) {
			return ids;
		}
		// For example, a period numbered 3 collects the periods of that type and year numbered 3
		// or lower.
		for (DynamicObject row : QueryServiceHelper.query("bd_period", "id", new QFilter[] {
				new QFilter("periodtype", "=", period.getLong("periodtype")),
				new QFilter("periodyear", "=", period.getLong("periodyear")),
				new QFilter("periodnumber", "<=", period.getLong("periodnumber")) })) {
			ids.add(row.getLong("id"));
		}
		return ids;
	}
}
