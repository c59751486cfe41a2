/*
 * Runs the manufacturing fee allocation report aca_mfgfeealloccorpt through ReportRun.run and
 * checks its text output. One test compares rows listed per allocation bill with rows grouped by
 * product. The other checks that the bill-number link opens the allocation bill only where a bill
 * number is shown.
 */
package kd.macc.aca.report.feealloc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class MfgFeeAllocCostObjectRptTest {

	@Test
	void queryGivesAllocationRowsPerBillOrPerProduct() throws Exception {
		// queries[1] is the per-bill query and queries[2] the one run after isproductgroup=true.
		String out = ReportRun.run("aca_mfgfeealloccorpt", "query", "set:isproductgroup=true", "query");
		String[] queries = out.split("> query");
		assertTrue(queries[1].contains("orgnum | period | allocbillno | benefcostcenter | costobject | material | allocamount\n"
				+ "  ORG-A | 2026.02 | MFA-001 | CC01 | CO-001 | M001 | 300\n"
				+ "  ORG-A | 2026.02 | MFA-001 | CC02 | CO-002 | M002 | 200\n"
				+ "  ORG-A | 2026.02 | MFA-002 | CC01 | CO-001 | M001 | 50\n"), out);
		// Grouped by product, the CC01/M001 rows of MFA-001 and MFA-002 give one row of 300 + 50 =
		// 350. Period, bill number and cost object are blank in it, and a producttype column is
		// added.
		assertTrue(queries[2].contains("| producttype | allocamount\n  ORG-A |  |  | CC01 |  | M001 | C | 350\n"), out);
	}

	@Test
	void billNumberLinkOpensTheAllocationBillReadOnly() throws Exception {
		// The first link is on row 2 of the per-bill result and must open the allocation bill as a
		// modal in view state with pkId 9502. The second link is on row 0 of the grouped result,
		// where the bill number is blank.
		String out = ReportRun.run("aca_mfgfeealloccorpt", "query", "link:2:allocbillno", "set:isproductgroup=true",
				"query", "link:0:allocbillno");
		assertTrue(out.contains("> link:2:allocbillno\nopen form: aca_mfgfeeallocco {billStatus=view, pkId=9502} Modal"), out);
		// Only the output after the second link is checked, and it must open no form.
		assertFalse(out.split("> link:0:allocbillno")[1].contains("open form"), out);
	}
}
