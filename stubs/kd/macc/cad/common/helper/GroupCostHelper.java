// Stand-in for the sibling module's group-cost helper: group cost accounts (cal_bd_costaccount: iseliminprice,
// isgroup, parent) and their member orgs and leaf accounts.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;

public class GroupCostHelper {

	public static boolean isEliminPrice(Long costAccountId) {
		JSONObject account = DataStore.get().find("cal_bd_costaccount", costAccountId);
		return account != null && account.getBooleanValue("iseliminprice");
	}

	public static boolean isGroupCostAccount(Long costAccountId) {
		JSONObject account = DataStore.get().find("cal_bd_costaccount", costAccountId);
		return account != null && account.getBooleanValue("isgroup");
	}

	/** For each of the orgs, its cost accounts that use elimination prices. */
	public static java.util.Map<Long, List<Long>> getEliminPriceOrgs(java.util.Set<Long> orgIds) {
		java.util.Map<Long, List<Long>> accounts = new java.util.HashMap<>();
		for (JSONObject account : DataStore.get().rows("cal_bd_costaccount")) {
			if (orgIds.contains(account.getLong("calorg")) && account.getBooleanValue("iseliminprice")) {
				accounts.computeIfAbsent(account.getLong("calorg"), k -> new ArrayList<>()).add(account.getLong("id"));
			}
		}
		return accounts;
	}

	/** A cost account that is not a group cost account. */
	public static boolean isCommonCostAccount(Long costAccountId) {
		return !isGroupCostAccount(costAccountId);
	}

	/** The cost accounts that hang under a group cost account. */
	public static List<Long> getGroupCostAccountLeafList(Long costAccountId) {
		List<Long> leaves = new ArrayList<>();
		for (JSONObject account : DataStore.get().rows("cal_bd_costaccount")) {
			if (costAccountId.equals(account.getLong("parent"))) {
				leaves.add(account.getLong("id"));
			}
		}
		return leaves;
	}

	/** The orgs of the leaf cost accounts of a group cost account. */
	public static List<Long> getGroupCropOrgIds(Long orgId, Long costAccountId) {
		List<Long> orgs = new ArrayList<>();
		for (Long leaf : getGroupCostAccountLeafList(costAccountId)) {
			Long org = DataStore.get().find("cal_bd_costaccount", leaf).getLong("calorg");
			if (org != null && !orgs.contains(org)) {
				orgs.add(org);
			}
		}
		return orgs;
	}

	/**
	 * The org and cost-account condition for an entity: for a group cost account with elimination
	 * price, the member orgs and leaf accounts; else the org (and the account or none).
	 */
	public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entityName) {
		String orgField = "cad_plannedoutputbill".equals(entityName) ? "accountorg" : "org";
		String accountField = "cad_factnedoutputbill".equals(entityName) ? "collcostaccount"
				: "cad_costobject".equals(entityName) ? null : "costaccount";
		List<Long> orgs = new ArrayList<>();
		orgs.add(orgId);
		List<Long> accounts = new ArrayList<>();
		accounts.add(0L);
		accounts.add(costAccountId);
		if (isEliminPrice(costAccountId) && isGroupCostAccount(costAccountId)) {
			orgs.addAll(getGroupCropOrgIds(orgId, costAccountId));
			accounts.addAll(getGroupCostAccountLeafList(costAccountId));
		}
		QFilter filter = new QFilter(orgField, "in", orgs);
		if (accountField != null) {
			filter.and(accountField, "in", accounts);
		}
		return filter;
	}

	/** The org and cost-account condition for the orgs of the given cost accounts. */
	public static QFilter getGroupOrgCostaccountQFilter(List<Long> costAccountIds, String entityName) {
		QFilter filter = null;
		for (Long costAccountId : costAccountIds) {
			Long orgId = DataStore.get().find("cal_bd_costaccount", costAccountId).getLong("calorg");
			QFilter one = getGroupOrgCostaccountQFilter(orgId, costAccountId, entityName);
			filter = filter == null ? one : filter.or(one);
		}
		return filter;
	}

	/** The cost centers of the org, or of the member orgs for a group cost account. */
	public static QFilter getCostCenterFilter(Long orgId, Long costAccountId, String appId, String entityId) {
		List<Long> orgs = new ArrayList<>();
		orgs.add(orgId);
		if (isGroupCostAccount(costAccountId)) {
			orgs.addAll(getGroupCropOrgIds(orgId, costAccountId));
		}
		return new QFilter("accountorg", "in", orgs).and("enable", "=", Boolean.TRUE);
	}
}
