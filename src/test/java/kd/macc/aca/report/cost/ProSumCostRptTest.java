/*
 * Checks the product cost summary report. It covers one amount column per element whose values add
 * up to the product amount, subitem amounts placed under their element or sub-element, the end
 * period and product pickers, and group level summing with its refusal when several groups are
 * picked.
 */
package kd.macc.aca.report.cost;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class ProSumCostRptTest {

	@Test
	void queryGivesProductCostWithOneColumnPerElement() throws Exception {
		String out = ReportRun.run("aca_prosumcostquery", "query");
		// The element columns add up to the amount: 1700 + 800 = 2500 for M001 and 600 + 300 = 900
		// for M002.
		assertTrue(out.contains("  period | profitcenternum | profitcentername | materialgroup | material | productname | unit | modelnum | qty | amount"
				+ " | entrycurrency | range1 | range2\n"
				+ "  2026.02 | PC01 | 电机利润中心 | 0101 | M001 | 电机 | pcs | X-M001 | 25 | 2500 | CNY | 1700 | 800\n"
				+ "   | PC01 | 电机利润中心 | 0102 | M002 | 齿轮箱 | pcs | X-M002 | 6 | 900 | CNY | 600 | 300"), out);
	}

	@Test
	void subitemViewPutsEachSubitemAmountUnderItsElementOrSubElement() throws Exception {
		// The same split is checked at the default element level and at level B, where the column
		// names change to range11, range21 and range32.
		String out = ReportRun.run("aca_prosumcostquery", "set:viewsubitem=true", "query", "set:elementlevel=B", "query");
		// M002 的材料行 600 分到其两个子项：E01/SE01 400，E03/SE04 200
		assertTrue(out.contains("| range1 | range2 | range3\n"
				+ "  2026.02 | PC01 | 电机利润中心 | 0101 | M001 | 电机 | pcs | X-M001 | 25 | 2500 | CNY | 1700 | 800 | 0\n"
				+ "   | PC01 | 电机利润中心 | 0102 | M002 | 齿轮箱 | pcs | X-M002 | 6 | 900 | CNY | 400 | 300 | 200"), out);
		assertTrue(out.contains("| range11 | range21 | range32\n  2026.02 | PC01 | 电机利润中心 | 0101 | M001 | 电机 | pcs | X-M001 | 25 | 2500 | CNY | 1700 | 800 | 0\n"
				+ "   | PC01 | 电机利润中心 | 0102 | M002 | 齿轮箱 | pcs | X-M002 | 6 | 900 | CNY | 400 | 300 | 200"), out);
	}

	@Test
	void endPeriodPickerStartsAtTheStartPeriod() throws Exception {
		// The end period picker lists only the start period and later ones, two in all.
		String out = ReportRun.run("aca_prosumcostquery", "f7:endperiod");
		assertTrue(out.contains("  picker endperiod lists 2 row(s):\n    202602 2026.02 2026年2期\n    202603 2026.03 2026年3期\n"), out);
	}

	@Test
	void productPickerWithoutAStandardListsTheOrgsMaterials() throws Exception {
		String out = ReportRun.run("aca_prosumcostquery", "set:materialgrpstd=", "f7:products");
		assertTrue(out.contains("  picker products lists 2 row(s):\n    5001 M001 电机\n    5002 M002 齿轮箱\n"), out);
	}

	@Test
	void groupLevelSumsProductsIntoTheirUpperGroupUnlessSeveralGroupsArePicked() throws Exception {
		// Level 1 sums both products into group 01: 25 + 6 = 31, 2500 + 900 = 3400, 1700 + 600 =
		// 2300 and 800 + 300 = 1100. Picking two groups then refuses level 2 and resets it to 0.
		String out = ReportRun.run("aca_prosumcostquery", "set:elementlevel=B", "set:level=1", "query",
				"set:mulmaterialgroup=8802,8803", "set:level=2");
		assertTrue(out.contains("| range11 | range21\n  2026.02 | PC01 | 电机利润中心 | 01 |  |  |  |  | 31 | 3400 | CNY | 2300 | 1100"), out);
		assertTrue(out.contains("tip: 物料分类多选时，不允许录入分类级次。\n  level = 0"), out);
	}
}
