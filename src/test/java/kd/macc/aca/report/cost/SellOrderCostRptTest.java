/*
 * Checks the sales order cost report, which lists each tracked sales order line with the
 * production orders behind it. It covers the cost columns of a linked production order, one
 * balance row per auxiliary property of a submaterial, restriction to picked source bills, the
 * product picker's need for an order type, and required track numbers.
 */
package kd.macc.aca.report.cost;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class SellOrderCostRptTest {

	/**
	 * Sales org, two track numbers and order cost display, set before each test's own steps.
	 */
	private static final String[] FILTER = { "set:fsaleorg=102", "set:ftracknumber=8501,8502", "set:showordercost=true" };

	private static String[] steps(String... more) {
		// The filter steps come first, so each test's own steps run on a filled filter.
		String[] all = new String[FILTER.length + more.length];
		System.arraycopy(FILTER, 0, all, 0, FILTER.length);
		System.arraycopy(more, 0, all, FILTER.length, more.length);
		return all;
	}

	@Test
	void queryGivesSalesOrderCostWithItsProductionOrders() throws Exception {
		String out = ReportRun.run("aca_orderquery", steps("set:srcbilltype=PB", "query"));
		assertTrue(out.contains("| promat | probaseqty | inputqty | inputamt | finishqty | finishAmt | pdendqty | pdendamount\n"), out);
		// SO-001 is linked to MO-001. SO-002 has no production order of this type and shows blanks
		// on the order side.
		assertTrue(out.contains("  ORG-A2 | SO-001 | 1 | TN-001 | M001 | pcs | 10 | 2500 | ORG-A1 | MO-001 | 1 | B | M001 | 10 | 30 | 2900 | 25 | 2500 | 5 | 400"), out);
		assertTrue(out.contains("  ORG-A2 | SO-002 | 1 | TN-002 | M002 | pcs | 4 | 900 |  |"), out);
	}

	@Test
	void materialDetailGivesEachAuxiliaryPropertyOfASubmaterialItsOwnBalance() throws Exception {
		String out = ReportRun.run("aca_orderquery", steps("set:srcbilltype=PB", "set:showmaterialdetail=true", "query"));
		// M002 的两个辅助属性：期末余额 300 只属于原行，新辅助属性行为 0
		assertTrue(out.contains("   |  |  |  |  |  |  |  |  |  |  |  |  | 10 | E01 | SE01 | M002 | 60 | 2000 | 50 | 1700 | 0 | 300\n"), out);
		assertTrue(out.contains("   |  |  |  |  |  |  |  |  |  |  |  |  | 10 | E01 | SE01 | M002 | 0 | 0 | 0 | 0 | 0 | 0\n"), out);
	}

	@Test
	void pickedSourceBillsRestrictTheProductionOrders() throws Exception {
		// With PPB the source bill picker opens prop_mftorder. Picking a bill links SO-002 to
		// PMO-001 and leaves SO-001 without orders.
		String out = ReportRun.run("aca_orderquery", steps("set:srcbilltype=PPB", "f7:fmaterial", "click:srcbillid", "close:srcbillid=88011", "query"));
		assertTrue(out.contains("  picker fmaterial lists 1 row(s):\n    5002 M002 齿轮箱\n"), out);
		assertTrue(out.contains("open form: bos_listf7 of prop_mftorder {multiSelect=true}\n  list lists 1 row(s):\n    8801 PMO-001 null\n"), out);
		assertTrue(out.contains("  ORG-A2 | SO-002 | 1 | TN-002 | M002 | pcs | 4 | 900 | ORG-A1 | PMO-001 | 1 | B | M002 | 4 | 13 | 1700 | 6 | 900 | 8 | 950"), out);
		assertTrue(out.contains("  ORG-A2 | SO-001 | 1 | TN-001 | M001 | pcs | 10 | 2500 |  |"), out);
	}

	@Test
	void productPickerNeedsAnOrderTypeAndWithoutTrackNumbersListsTrackedOrders() throws Exception {
		// The first picker is refused for lack of an order type. With PB and no track numbers set,
		// it lists the material of the tracked orders.
		String out = ReportRun.run("aca_orderquery", "f7:fmaterial", "set:srcbilltype=PB", "f7:fmaterial");
		assertTrue(out.contains("tip: 请选择工单类型。\n  picker fmaterial cancelled"), out);
		assertTrue(out.contains("  picker fmaterial lists 1 row(s):\n    5001 M001 电机\n"), out);
	}

	@Test
	void queryNeedsTrackNumberAndOrgChangeClearsTheProductionOrg() throws Exception {
		// Changing the org clears the manufacturing org, and without track numbers the query is
		// refused.
		String out = ReportRun.run("aca_orderquery", "set:fmanuorg=101", "set:org=200", "query");
		assertTrue(out.contains("  fmanuorg = \n"), out);
		assertTrue(out.contains("tip: 请选择跟踪号。\n  query not run"), out);
	}
}
