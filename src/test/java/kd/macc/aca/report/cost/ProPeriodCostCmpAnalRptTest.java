/*
 * Checks the period cost comparison report per product and per element between a current and a
 * compare period. It also checks that the org picker lists only permitted accounting orgs.
 */
package kd.macc.aca.report.cost;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class ProPeriodCostCmpAnalRptTest {

	@Test
	void queryComparesUnitCostOfTheTwoPeriodsPerElement() throws Exception {
		String out = ReportRun.run("aca_properiodcostcmpanal", "set:org=200", "set:curperiod=202602", "set:cmpperiod=202601",
				"query", "set:iselementdetail=true", "query");
		// Quantities are 5 and 4, unit costs 110 and 100, difference 10. The element rows 70 + 40
		// and 65 + 35 add up to the same unit costs.
		assertTrue(out.contains("  0101 | M001 | 电机 | X-M001 | pcs | 5 | 4 | 110 | 100 | 10 | CNY"), out);
		assertTrue(out.contains("  0101 | M001 | 电机 | X-M001 | pcs | E01 | 直接材料 | SE01 | 主材 | 5 | 4 | 70 | 65 | 5 | CNY\n"
				+ "   |  | 电机 | X-M001 |  | E02 | 直接人工 | SE02 | 工资 | 5 | 4 | 40 | 35 | 5 | CNY"), out);
	}

	@Test
	void orgPickerListsOnlyThePermittedAccountingOrgs() throws Exception {
		String out = ReportRun.run("aca_properiodcostcmpanal", "f7:org");
		assertTrue(out.contains("  picker org lists 2 row(s):\n    100 ORG-A 华东核算组织\n    200 ORG-B 华南核算组织\n"), out);
	}
}
