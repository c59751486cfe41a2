// Stand-in for the sibling module's calculation-report helper: filter values, currency and current period.
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CalcRptHelper {

	/** Whether every listed filter item has a value. */
	public static boolean verifyMustInput(ReportQueryParam queryParam, List<String> props) {
		return props.stream().allMatch(p -> !CadEmptyUtils.isEmpty(getFilterItemValue(queryParam.getFilter(), p)));
	}

	/** A basedata value as its primary key, a collection as the list of keys, others as they are; null when unset. */
	public static Object getFilterItemValue(FilterInfo filterInfo, String propName) {
		FilterItemInfo item = filterInfo.getFilterItem(propName);
		Object value = item == null ? null : item.getValue();
		if (value instanceof DynamicObject obj) {
			return obj.getPkValue();
		}
		if (value instanceof DynamicObjectCollection rows) {
			return rows.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
		}
		return value;
	}

	/** The currency of the cost account's calculation policy, or null. */
	public static Long getCurrency(DynamicObject costAccount) {
		DynamicObject calpolicy = costAccount.getDynamicObject("calpolicy");
		DynamicObject currency = calpolicy == null ? null : calpolicy.getDynamicObject("currency");
		return currency == null ? null : currency.getLong("id");
	}

	/** The current period of the org's cost account, 0 when none. */
	public static Long getCurrPeriod(long orgId, long costAccountId) {
		DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
				new QFilter[] { new QFilter("org", "=", orgId), new QFilter("entry.costaccount", "=", costAccountId) });
		return row == null ? 0L : row.getLong("currentperiod");
	}
}
