/*
 * Checks the product cost behaviour analysis report over a two-period range. It covers actual
 * against standard cost per sub-element and period, summing by material group, the profit center
 * filter on accounts of different types, the export check after the accounts are cleared, and
 * refusal of mixed account types.
 */
package kd.macc.aca.report.cost;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class ProCostBehaviorAnalRptTest {

	/**
	 * Start and end period steps shared by the tests.
	 */
	private static final String[] RANGE = { "set:startperiod=202601", "set:endperiod=202602" };

	@Test
	void queryGivesActualAgainstStandardCostPerSubElementAndPeriod() throws Exception {
		// Unit costs are amount over the completed quantity of 25: 1700 / 25 = 68 actual and 1500
		// / 25 = 60 standard. The differences are 200 and 8.
		String out = ReportRun.run("aca_procostbehavioranal", "set:costaccounts=1001", "f7:startperiod", RANGE[0], RANGE[1],
				"set:costtype=9902", "query");
		assertTrue(out.contains("  picker startperiod lists 3 row(s):"), out);
		assertTrue(out.contains("  6 row(s)"), out);
		assertTrue(out.contains("  2026.02 | 0101 |  | 电机 | X-M001 |  | 25 | E01 | SE01 | 001 | 1700 | 68 | 1500 | 60 | 200 | 8 | CNY\n"
				+ "   |  |  | 电机 | X-M001 |  |  | E02 | SE02 | 002 | 800 | 32 | 750 | 30 | 50 | 2 | CNY"), out);
	}

	@Test
	void onlyMaterialTypeSumsTheProductsOfEachMaterialGroup() throws Exception {
		String out = ReportRun.run("aca_procostbehavioranal", "set:costaccounts=1001", RANGE[0], RANGE[1], "set:costtype=9902",
				"set:materialgrpstd=8810", "set:onlymaterialtype=true", "query");
		// Group Y01 sums both products, with quantity 25 + 6 = 31, and divides the summed amounts
		// by it: 2300 / 31 = 74.1935483871 and 2040 / 31 = 65.8064516129.
		assertTrue(out.contains("  2026.02 | Y01 | 31 | E01 | SE01 | 001 | 2300 | 74.1935483871 | 2040 | 65.8064516129 | 260 | 8.3870967742 | CNY\n"
				+ "   |  |  | E02 | SE02 | 002 | 1100 | 35.4838709677 | 1050 | 33.8709677419 | 50 | 1.6129032258 | CNY"), out);
	}

	@Test
	void profitCentersRestrictOnlyTheProfitCenterAccount() throws Exception {
		String out = ReportRun.run("aca_procostbehavioranal", "set:costaccounts=1001", RANGE[0], RANGE[1],
				"set:mulprofitcenter=8002", "query", "set:costaccounts=2001", "set:startperiod=202601", "query");
		// Splitting at each query step separates the output of each query. For the first account
		// the profit center filter leaves no rows; for the second account its row survives the
		// same filter, at 260 / 4 = 65.
		String[] queries = out.split("> query");
		assertTrue(queries[1].contains("  0 row(s)"), out);
		assertTrue(queries[2].contains("  2026.01 | 0101 | M001 | 电机 | X-M001 | pcs | 4 | E01 | SE01 | 001 | 260 | 65 | CNY"), out);
	}

	@Test
	void exportAfterClearingTheAccountsIsCheckedAgainstTheQueriedAccounts() throws Exception {
		// The export is checked against the accounts of the last query, not the cleared field, and
		// is refused here with a permission error.
		String out = ReportRun.run("aca_procostbehavioranal", "set:costaccounts=1001", RANGE[0], RANGE[1], "query",
				"set:costaccounts=", "op:exportexcel");
		assertTrue(out.contains("> op:exportexcel\nerror: 无引出权限，请联系管理员。\n  operation exportexcel cancelled"), out);
	}

	@Test
	void accountsOfDifferentTypesAreRefused() throws Exception {
		String out = ReportRun.run("aca_procostbehavioranal", "set:costaccounts=1001,2001", "query");
		assertTrue(out.contains("tip: 成本账簿的账簿类型不一致，请重新选择。\n  query not run"), out);
	}
}
