/*
 * Checks the manufacturing fee calculation analysis report against the example data. It covers
 * calculated against allocated fee per cost object with its difference, the only-differences
 * filter at sub-element level, and the links that open the allocation bills behind a row.
 */
package kd.macc.aca.report.anal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class MfgcoCalcAnalRptTest {

	@Test
	void queryComparesCalculatedWithAllocatedManufacturingFee() throws Exception {
		String out = ReportRun.run("aca_mfgcocalcanalrpt", "query");
		// The difference is calculated minus allocated: 200 − 170 = 30 for CO-001, and 60 − 60 = 0
		// for CO-002.
		assertTrue(out.contains("  2026年2期 | CC01 | 一车间 | CO-001 | 电机成本对象 | 200 | 170 | 30 | CNY\n"
				+ "   | CC02 | 二车间 | CO-002 | 齿轮箱成本对象 | 60 | 60 | 0 | CNY"), out);
	}

	@Test
	void onlyDifferencesPerSubElementKeepsTheUnbalancedFee() throws Exception {
		// Only SE04 of CO-001 is unbalanced: 80 − 50 = 30, the whole difference of its cost object
		// row.
		String out = ReportRun.run("aca_mfgcocalcanalrpt", "set:showsubelement=true", "set:onlyshowdiff=true", "query");
		assertTrue(out.contains("  1 row(s)"), out);
		assertTrue(out.contains("  2026年2期 | CC01 | 一车间 | CO-001 | 电机成本对象 | E03 | 制造费用 | SE04 | 水电 | 80 | 50 | 30 | CNY"), out);
	}

	@Test
	void linksOpenTheAllocationBillsOfTheRow() throws Exception {
		// Each link step names a zero-based row and the clicked field. A cost center link opens
		// the bills of all its rows, 9601 and 9602.
		String out = ReportRun.run("aca_mfgcocalcanalrpt", "set:showsubelement=true", "query", "link:2:costobject",
				"link:0:subelement", "link:1:subelement", "link:0:costcenternumber");
		assertTrue(out.contains("> link:2:costobject\nopen form: bos_list of cad_mfgfeeallocco ids [9601] "), out);
		assertTrue(out.contains("> link:0:subelement\nopen form: bos_list of cad_mfgfeeallocco ids [9601] "), out);
		assertTrue(out.contains("> link:1:subelement\nopen form: bos_list of cad_mfgfeeallocco ids [9602] {costaccount=1001, org=100, otherFilter=entryentity.costobject = 4001 and"), out);
		assertTrue(out.contains("> link:0:costcenternumber\nopen form: bos_list of cad_mfgfeeallocco ids [9601, 9602] "), out);
	}
}
