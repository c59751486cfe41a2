/*
 * Runs the terminal WIP material check report aca_terminalwipmatrpt through ReportRun.run and
 * checks its text output. The tests cover check rows with blanked repeated cells, 小计 and 合计 lines,
 * and restriction by check bills picked through the billno list picker. One test checks that a
 * pick does not carry over into a separate run. Another checks that clearing the org clears picked
 * materials and blocks both the period picker and the query.
 */
package kd.macc.aca.report.wipcostcheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class TerminalWipMatCheckRptTest {

	@Test
	void queryGivesCheckRowsWithSubtotalsAndMergedCells() throws Exception {
		// The query runs before cost center 3001 is set. After it is set, the costobjectf picker
		// lists only CO-001.
		String out = ReportRun.run("aca_terminalwipmatrpt", "query", "set:costcenter=3001", "f7:costobjectf");
		assertTrue(out.contains("  picker costobjectf lists 1 row(s):\n    4001 CO-001 电机成本对象"), out);
		// Currency and period already show CNY and 2026.02 without any set: command.
		assertTrue(out.contains("  currency = CNY\n  period = 2026.02"), out);
		assertTrue(out.contains("8 row(s)"), out);
		// The first row fills every header column. The next entry of the same check bill blanks
		// those columns and shows only its own values. The cost center 小计 adds 12 + 3 = 15 and 120
		// + 45 = 165.
		assertTrue(out.contains("2026年2期 | 华东核算组织 | 主账簿 | PC01 | 电机利润中心 | CC01 | 一车间 | TWC-001 | 1 | M001 | pcs | 12 | 120 | CO-001 | M001 | 12\n"
				+ "   |  |  |  |  |  |  |  | 2 | M002 | pcs | 3 | 45 | CO-001 | M001 | 3\n"
				+ "   |  |  |  |  | 小计 |  |  |  |  |  | 15 | 165 |  |  | 15"), out);
		// The upper 小计 and the 合计 both show 20 and 240, which is 5 and 75 more than the CC01
		// subtotal of 15 and 165.
		assertTrue(out.contains("   |  | 小计 |  |  |  |  |  |  |  |  | 20 | 240 |  |  | 20\n"), out);
		assertTrue(out.contains("  合计 |  |  |  |  |  |  |  |  |  |  | 20 | 240 |  |  | 20"), out);
	}

	@Test
	void pickedCheckBillsRestrictTheQueryUntilTheBillNumberIsCleared() throws Exception {
		// The billno click opens the list picker of check bills for cost account 1001 with this
		// form as formBill. Closing it with 9002 fills billno with TWC-002.
		String out = ReportRun.run("aca_terminalwipmatrpt", "click:billno", "close:terminalwipmatcheck=9002", "query",
				"set:billno=", "query");
		assertTrue(out.contains("open form: bos_listf7 of aca_terminalwipmatcheck {costaccount=1001, formBill=aca_terminalwipmatrpt, "), out);
		String[] queries = out.split("> query");
		assertTrue(queries[0].contains("  billno = TWC-002"), out);
		// After the pick the query gives 5 rows without TWC-001. Once billno is cleared, the query
		// is back to 8 rows that include TWC-001.
		assertTrue(queries[1].contains("5 row(s)") && !queries[1].contains("TWC-001"), out);
		assertTrue(queries[2].contains("8 row(s)") && queries[2].contains("TWC-001"), out);
	}

	@Test
	void billsPickedOnAnotherFormDoNotRestrictThisOne() throws Exception {
		// The first run picks bill 9002, and its output is not checked. The second, separate run
		// only types TWC-001 into billno and still gets all 8 rows.
		ReportRun.run("aca_terminalwipmatrpt", "click:billno", "close:terminalwipmatcheck=9002");
		String out = ReportRun.run("aca_terminalwipmatrpt", "set:billno=TWC-001", "query");
		assertTrue(out.contains("8 row(s)"), out);
	}

	@Test
	void orgChangeClearsPickedMaterialsAndQueryNeedsTheOrg() throws Exception {
		// Clearing accountorg also empties the picked materials. The period picker is then
		// cancelled and the query is refused, so no row count line appears.
		String out = ReportRun.run("aca_terminalwipmatrpt", "set:materials=5001", "set:accountorg=", "f7:period", "query");
		assertTrue(out.contains("  materials = \n"), out);
		assertTrue(out.contains("tip: 请先选择核算组织。\n  picker period cancelled"), out);
		assertTrue(out.contains("tip: 请输入“核算组织”。\n  query not run"), out);
		assertFalse(out.contains("row(s)\n"), out);
	}
}
