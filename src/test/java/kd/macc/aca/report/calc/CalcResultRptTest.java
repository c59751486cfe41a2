/*
 * Checks the calculation result report. It covers cost object rows with cost center subtotals and
 * a grand total, the split by element and sub-element over several periods, unit price on material
 * rows, showing the manufacturing org for an org with several factories, and the cost object link
 * to the process cost report.
 */
package kd.macc.aca.report.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class CalcResultRptTest {

	@Test
	void queryGivesCostObjectRowsWithCostCenterSubtotalsAndTotal() throws Exception {
		// The first query runs without subitems and the second with them. The five-row block comes
		// from the first, where CO-002's current amount is 1200 rather than the 1260 of the
		// subitem view.
		String out = ReportRun.run("aca_calcresultnew", "query", "set:viewsubitem=true", "query");
		// 显示分项数据：CO-002 的材料行以其两个子项（E01/SE01、E03/SE04）及子项金额列示
		assertTrue(out.contains("  CC02 | CC02 | CO-002 | CO-002 | M002 | M002 |  |  |  |  | pcs | 5 | 500 | 8 | 1260 | 6 | 150 | 900 | 7 | 800\n"
				+ "   |  |  |  |  |  | E01 | E01 | SE01 | SE01 |  | 0 | 250 | 8 | 550 | 6 | 66.6667 | 400 | 0 | 400\n"), out);
		// Subitem unit costs divide the subitem amount by the row's completed quantity of 6: 400 /
		// 6 = 66.6667 and 200 / 6 = 33.3333.
		assertTrue(out.contains("   |  |  |  |  |  | E03 | E03 | SE04 | SE04 |  | 0 | 100 | 8 | 250 | 6 | 33.3333 | 200 | 0 | 150\n"), out);
		// The grand total adds the subtotals (10 + 5 = 15, 2500 + 900 = 3400). Its unit cost is
		// recomputed, 3400 / 31 = 109.6774, not added.
		assertTrue(out.contains("  5 row(s)\n"
				+ "  costcenternumber | costcenter | costobjectnumber | costobject | materialnumber | material | unit | pdstartqty | pdstartamount | pdcurrqty | pdcurramount | currcomqty | currcomunitcost | currcomamount | pdendqty | pdendamount\n"
				+ "  CC01 | CC01 | CO-001 | CO-001 | M001 | M001 | pcs | 10 | 900 | 20 | 2000 | 25 | 100 | 2500 | 5 | 400\n"
				+ "  CC01 |  |  |  |  |  |  | 10 | 900 | 20 | 2000 | 25 | 100 | 2500 | 5 | 400\n"
				+ "  CC02 | CC02 | CO-002 | CO-002 | M002 | M002 | pcs | 5 | 500 | 8 | 1200 | 6 | 150 | 900 | 7 | 800\n"
				+ "  CC02 |  |  |  |  |  |  | 5 | 500 | 8 | 1200 | 6 | 150 | 900 | 7 | 800\n"
				+ "   |  |  |  |  |  |  | 15 | 1400 | 28 | 3200 | 31 | 109.6774 | 3400 | 12 | 1200\n"), out);
	}

	@Test
	void elementColumnsSplitEachCostObjectOverThePickedPeriods() throws Exception {
		String out = ReportRun.run("aca_calcresultnew", "set:fperiod=202601,202602",
				"set:showkeycols=costcenter,costobject,element,subelement", "query");
		// Element unit cost divides by the cost object's completed quantity, not by E01's own 50:
		// E01 1700 / 25 = 68 and E02 800 / 25 = 32.
		assertTrue(out.contains("  CC01 | CC01 | CO-001 | CO-001 |  |  |  |  | 0 | 0 | 30 | 3100 | 25 | 100 | 2500 | 5 | 400\n"
				+ "   |  |  |  | E01 | E01 | SE01 | SE01 | 0 | 0 | 60 | 2000 | 50 | 68 | 1700 | 0 | 300\n"
				+ "   |  |  |  | E02 | E02 | SE02 | SE02 | 0 | 0 | 0 | 900 | 0 | 32 | 800 | 0 | 100\n"), out);
		// 不显示分项数据时，带两个子项的材料行只计一次
		assertTrue(out.contains("   |  |  |  | E01 | E01 | SE01 | SE01 | 0 | 0 | 13 | 1150 | 6 | 100 | 600 | 0 | 550\n"), out);
		assertTrue(out.contains("  12 row(s)"), out);
	}

	@Test
	void materialRowAfterALabourRowWithQuantityStillGetsItsUnitPrice() throws Exception {
		// Only quantity, price and amount of current input are shown, so the expected row ends
		// with 8, 45 and 360.
		String out = ReportRun.run("aca_calcresultnew", "set:org=200", "set:fperiod=202603",
				"set:showkeycols=costcenter,costobject,element,subelement", "set:showqtycols=pdcurrqty,pdcurrprice,pdcurramount", "query");
		// 人工行（非材料子要素）在材料行之前，材料行单价仍为 360/8
		assertTrue(out.contains("   |  |  |  | E01 | E01 | SE01 | SE01 | 8 | 45 | 360\n"), out);
	}

	@Test
	void switchingToAnOrgWithSeveralFactoriesShowsTheManufacturingOrg() throws Exception {
		String out = ReportRun.run("aca_calcresultnew", "set:org=300");
		// Only output after the org change is searched, so a manufacturing org shown earlier does
		// not count.
		assertTrue(out.split("> set:org=300")[1].contains("  fmanuorg shown\n"), out);
	}

	@Test
	void costObjectLinkOpensProcessCostReportOrTellsWhyNot() throws Exception {
		String out = ReportRun.run("aca_calcresultnew", "query", "link:0:costobject", "link:2:costobject",
				"set:showkeycols=", "query");
		assertTrue(out.contains("open form: aca_processcostcalrpt {costAccount=1001, costObject=4001, hyper=true, org=100, periods=[202602]}"), out);
		assertTrue(out.contains("tip: 成本核算对象CO-002不存在对应的工序结构。"), out);
		assertTrue(out.contains("tip: 请选择汇总依据。\n  query not run"), out);
	}
}
