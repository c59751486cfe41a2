/*
 * Checks the unit cost comparison report between a base and a compare period, per product and per
 * sub-element. It also checks the allowed range of the group level.
 */
package kd.macc.aca.report.cost;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class ProUnitCostComRptTest {

	@Test
	void queryComparesBaseAndCompareUnitCostPerProductAndSubElement() throws Exception {
		String out = ReportRun.run("aca_prounitcostcomquery", "set:org=200", "set:baseperiod=202601", "set:cmpperiod=202602",
				"query", "set:isshowsubelement=true", "query");
		// The difference rate is the difference over the base unit cost, in percent: 10 / 100
		// gives 10, 5 / 65 gives 7.6923076923, and 5 / 35 gives 14.2857142857.
		assertTrue(out.contains("| basefinqty | cmpfinqty | baseunitcost | cmpunitcost | diffunitcost | diffrate\n"
				+ "  0101 | M001 | 电机 |  |  | 4 | 5 | 100 | 110 | 10 | 10\n"), out);
		assertTrue(out.contains("  0101 | M001 | 电机 | E01 | 直接材料 | SE01 | 主材 | 4 | 5 | 65 | 70 | 5 | 7.6923076923\n"
				+ "  0101 | M001 | 电机 | E02 | 直接人工 | SE02 | 工资 | 4 | 5 | 35 | 40 | 5 | 14.2857142857\n"), out);
	}

	@Test
	void queryNeedsALevelFromOneToTwenty() throws Exception {
		String out = ReportRun.run("aca_prounitcostcomquery", "set:onlymaterialtype=true", "set:level=0", "query");
		assertTrue(out.contains("tip: 分类级次超出数值范围：0<级次≤20。\n  query not run"), out);
	}
}
