/*
 * Runs the input-output report aca_inoutqueryrpt through ReportRun.run and checks its text output.
 * The main test queries two periods with and without a cost center filter, checks each row's
 * balances, and checks the operation log line the query writes. The other tests check that the
 * query and the cost account picker refuse to run while the fields they depend on are empty.
 */
package kd.macc.aca.report.inout;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class InputOutputRptTest {

	@Test
	void queryGivesInputOutputRowsPerPeriodAndWritesOpLog() throws Exception {
		// Index 2 of the split output is the second query, run after cost center 3001 is set. The
		// later checks on the whole output also match rows of the first query.
		String out = ReportRun.run("aca_inoutqueryrpt", "set:mulperiod=202601,202602", "query", "set:costcenterf=3001", "query");
		// 按成本中心过滤时仍取到盘点保存数
		assertTrue(out.split("> query")[2].contains("2026.02 | ORG-A |  | CC01 | CO-001 | 1 | CO-001 | M001 |  | 10 | 2 | 20 | 25 | 1 | 26 | 0 | 6 | 7 | 1 | u001"), out);
		assertTrue(out.contains("  mulperiod = 2026.02"), out);
		assertTrue(out.contains("3 row(s)"), out);
		// 期初10+期初调整2+投入20-完工25-完工调整1 = 6, 盘点7, 盘盈1
		assertTrue(out.contains("2026.02 | ORG-A |  | CC01 | CO-001 | 1 | CO-001 | M001 |  | 10 | 2 | 20 | 25 | 1 | 26 | 0 | 6 | 7 | 1 | u001"), out);
		// 期初4+1, 投入8 (未审核单据不取), 完工6, 期末调整1: 账存7, 未盘点则盘点数取8、完工盘点数取完工6
		assertTrue(out.contains("2026.02 | ORG-A |  | CC02 | CO-002 | 2 | CO-002 | M002 |  | 5 | 0 | 8 | 6 |  | 6 | 1 | 7 | 8 | 0 |"), out);
		// In 2026.01 the book quantity is 0 + 0 + 10 − 0 = 10, and the count column also shows 10,
		// so the difference is 0.
		assertTrue(out.contains("2026.01 | ORG-A |  | CC01 | CO-001 | 1 | CO-001 | M001 |  | 0 | 0 | 10 | 0 |  | 0 | 0 | 10 | 10 | 0 |"), out);
		// The query writes an operation log entry with the action, the report name, the form id
		// and org 100.
		assertTrue(out.contains("op log: 查询 | 投入产出查询 | form aca_inoutqueryrpt | org 100"), out);
	}

	@Test
	void queryWithoutCostAccountIsRefused() throws Exception {
		// Clearing the cost account also empties mulperiod, and the query is then refused with an
		// error naming the cost account field.
		String out = ReportRun.run("aca_inoutqueryrpt", "set:costaccount=", "query");
		assertTrue(out.contains("  mulperiod = \n"), out);
		assertTrue(out.contains("error: 请选择“成本账簿”。"), out);
	}

	@Test
	void costAccountPickerNeedsTheOrg() throws Exception {
		// With the org cleared, the cost account picker is cancelled with a tip.
		String out = ReportRun.run("aca_inoutqueryrpt", "set:org=", "f7:costaccount");
		assertTrue(out.contains("tip: 请先选择核算组织。\n  picker costaccount cancelled"), out);
	}
}
