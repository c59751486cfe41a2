/*
 * Checks the process cost calculation report. It covers process rows per cost object with cost
 * object and total rows, filling the filter and querying when opened with parameters from the
 * calculation result report, and refusal for an account without process costing.
 */
package kd.macc.aca.report.cost;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class ProcessCostAcaCalRptTest {

	@Test
	void queryGivesProcessRowsWithCostObjectAndTotalRows() throws Exception {
		String out = ReportRun.run("aca_processcostcalrpt", "f7:startperiod", "f7:fcostcenter", "query");
		assertTrue(out.contains("  picker startperiod lists 3 row(s):"), out);
		assertTrue(out.contains("  picker fcostcenter lists 2 row(s):\n    3001 CC01 一车间\n    3002 CC02 二车间"), out);
		// The ten rows are process rows, cost object rows and the total. The total row matches the
		// calculation result report's grand total: 15, 1400, 28, 3200 and 31.
		assertTrue(out.contains("  10 row(s)"), out);
		// 工序10、20 的投入、转移与入库，成本对象行数量取计算结果
		assertTrue(out.contains("  2026.02 | CC01 | CC01 | CO-001 | CO-001 | CC01 | 10 | PR4001 | 1 | CC01 | WC01 | WC01 | 10 | 600 | 0 | 0 | 20 | 1400 | 0 | 1400 | 25 | 1700 |"), out);
		assertTrue(out.contains("  2026.02 | CC01 |  | CO-001 |  | CC01 | 20 | PR4001 | 2 | CC01 | WC02 | WC02 | 0 | 300 | 0 | 0 | 0 | 600 | 25 | 2300 |"), out);
		assertTrue(out.contains("  2026.02 | CC01 |  | CO-001 |  |  |   |   | 0 |   |   |  | 10 | 900 | 0 | 0 | 20 | 2000 |"), out);
		assertTrue(out.contains("\n   |  |  |  |  |  |  |  |  |  |  |  | 15 | 1400 | 0 | 0 | 28 | 3200 | 31 |"), out);
	}

	@Test
	void openedFromCalculationResultFillsTheFilterAndQueries() throws Exception {
		// The param steps match what the calculation result report's cost object link passes, so
		// no query step is needed.
		String out = ReportRun.run("aca_processcostcalrpt", "param:hyper=true", "param:org=100", "param:costAccount=1001",
				"param:costObject=4002", "param:periods=[202601]");
		assertTrue(out.contains("  2026.01 | CC02 | CC02 | CO-002 | CO-002 | CC02 | 10 | PR4002 | 1 | CC02 | WC01 | WC01 | 0 | 0 | 0 | 0 | 5 | 350 |"), out);
		assertTrue(out.contains("  6 row(s)"), out);
	}

	@Test
	void accountWithoutProcessCostingIsRefused() throws Exception {
		String out = ReportRun.run("aca_processcostcalrpt", "set:org=200", "query");
		assertTrue(out.contains("tip: \"成本中心参与在产分摊\" 或 \"核算工序成本\"未启用，不能查询此报表。\n  query not run"), out);
	}
}
