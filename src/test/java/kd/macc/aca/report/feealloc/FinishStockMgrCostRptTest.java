/*
 * Runs the finished stock-in cost report aca_finishstockcostrpt through ReportRun.run and checks
 * its text output. The tests cover a query over two periods with per-row amounts and a 合计 row, and
 * opening the form with a custom parameter that fills the filter and searches. They also cover
 * export permission per org and the period picker refusing to open without a cost account.
 */
package kd.macc.aca.report.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class FinishStockMgrCostRptTest {

	@Test
	void queryGivesStockInCostRowsWithDerivedPriceAndTotal() throws Exception {
		// Both periods are selected, so rows of 2026年1期 and 2026年2期 both appear. Each amount is
		// quantity times price (3 × 90 = 270, 6 × 150 = 900), and the 合计 row sums the amounts to
		// 3670 and keeps the currency.
		String out = ReportRun.run("aca_finishstockcostrpt", "set:fperiod=202601,202602", "query");
		assertTrue(out.contains("4 row(s)"), out);
		assertTrue(out.contains("  2026年1期 | PC01 | CC01 | M001 | MO-001 | 1 |  |  |  |  |  |  |  | 3 | 90 | 270 | CNY"), out);
		assertTrue(out.contains("  2026年2期 | PC01 | CC02 | M002 | PMO-001 | 2 | ORG-A1 | MI-002 | 2 | 2026-02-21 | WH01 | L2603 | pcs | 6 | 150 | 900 | CNY"), out);
		assertTrue(out.contains("  合计 |  |  |  |  |   |  |  |   |  |  |  |  |  |  | 3670 | CNY"), out);
	}

	@Test
	void openedWithCustomParamFillsTheFilterAndSearches() throws Exception {
		// No query command is given, so these rows can only come from opening the form with the
		// custparam (orgId 100, costAccountId 1001). The row is 25 × 100 = 2500 and the total is
		// 3400.
		String out = ReportRun.run("aca_finishstockcostrpt", "param:custparam={\"orgId\":100,\"costAccountId\":1001}");
		assertTrue(out.contains("  2026年2期 | PC01 | CC01 | M001 | MO-001 | 1 | ORG-A1 | MI-001 | 1 | 2026-02-20 | WH01 | L2602 | pcs | 25 | 100 | 2500 | CNY\n"), out);
		assertTrue(out.contains("  合计 |  |  |  |  |   |  |  |   |  |  |  |  |  |  | 3400 | CNY\n"), out);
	}

	@Test
	void exportIsRefusedWithoutThePermissionItemOfTheOrg() throws Exception {
		// Export runs twice, first with the starting org and then after org 200 is set. The output
		// must hold one cancellation with the permission error and one completed export, and the
		// assertions do not tie either result to an org.
		String out = ReportRun.run("aca_finishstockcostrpt", "op:exportexcel", "set:org=200", "op:exportexcel");
		assertTrue(out.contains("error: 无“完工入库成本查询”的“引出”权限，请联系管理员。\n  operation exportexcel cancelled"), out);
		assertTrue(out.contains("  operation exportexcel done"), out);
	}

	@Test
	void missingCostAccountCancelsThePeriodPicker() throws Exception {
		// With the cost account cleared, opening the fperiod picker is cancelled with a tip.
		String out = ReportRun.run("aca_finishstockcostrpt", "set:costaccount=", "f7:fperiod");
		assertTrue(out.contains("tip: 请先选择成本账簿。\n  picker fperiod cancelled"), out);
	}
}
