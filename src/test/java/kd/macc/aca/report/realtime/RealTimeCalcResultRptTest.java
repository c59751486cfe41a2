/*
 * Runs the real-time calculation result report aca_realtimecalcresultrpt through ReportRun.run and
 * checks its text output. The tests cover material detail rows with per-date total lines and
 * filtering by material or org. They also check that the stock-in bill link opens
 * aca_realtimefinishcostrpt with a filter, and a separate run of that report with the same filter
 * values must return the bill's rows. The last test shows that a production order number can
 * replace the period, and that the query is refused without both.
 */
package kd.macc.aca.report.realtime;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class RealTimeCalcResultRptTest {

	@Test
	void materialDetailGivesCostAndStockInRowsWithDateTotals() throws Exception {
		// Three queries run with material detail on: unfiltered, with fmaterial 5002, and with org
		// 200. The row count and the CO-003 line are checked against the whole output.
		String out = ReportRun.run("aca_realtimecalcresultrpt", "set:isshowmaterialdetail=true", "query", "set:fmaterial=5002", "query",
				"set:org=200", "query");
		assertTrue(out.contains("  12 row(s)"), out);
		assertTrue(out.contains("   |  | CO-003 | C |  | 2026-01-20 |"), out);
		// 2026-02-10 的成本明细合计行、2026-02-20 的入库合计行及其明细
		assertTrue(out.contains("  2026.02 | CC01 | CO-001 | C | 2026-02-02 | 2026-02-10 |  |  |  |  |  | M002 |  | M001 | 电机 | 0 | 900 | 0 | 2000 | 0 | 0 | 0 | 400"), out);
		// The 2026-02-20 date-total row must be directly followed by its stock-in detail row for
		// MI-001, which leaves the cost amount columns blank instead of showing 0.
		assertTrue(out.contains("   |  |  |  |  | 2026-02-20 |  |  |  |  |  |  |  | M001 |  | 0 | 0 | 0 | 0 | 0 | 2500 | 0 | 0\n"
				+ "   |  |  |  |  | 2026-02-20 | 2026-02-21 | MI-001 | 1 | E01 | SE01 |  |  | M001 | 电机 |  |  |  |  | 25 | 1700 |  | \n"), out);
		// 按物料过滤后，其他成本对象的入库明细不再混入
		String byMaterial = out.split("> query")[2];
		assertTrue(byMaterial.contains("  5 row(s)") && !byMaterial.contains("CO-001") && !byMaterial.contains("MI-001"), out);
	}

	@Test
	void stockInBillLinkOpensFinishCostReportWhoseQueryGivesTheBillRows() throws Exception {
		// link:5 follows the srcbillno of a stock-in detail row and opens
		// aca_realtimefinishcostrpt with a filter taken from that row. link:0 hits a row with no
		// link.
		String out = ReportRun.run("aca_realtimecalcresultrpt", "set:isshowmaterialdetail=true", "query", "link:5:srcbillno", "link:0:srcbillno");
		assertTrue(out.contains("open form: aca_realtimefinishcostrpt {} filter {costaccount=1001, currency=1, fmaterial=5001, fperiod=202602, mftbillno=MI-001, org=100}"), out);
		assertTrue(out.contains("> link:0:srcbillno\n  no link on srcbillno"), out);
		// A separate run sets the same six filter values that the link passed, to check that the
		// target report finds the bill's rows with them.
		String target = ReportRun.run("aca_realtimefinishcostrpt", "set:org=100", "set:costaccount=1001", "set:currency=1",
				"set:fperiod=202602", "set:fmaterial=5001", "set:mftbillno=MI-001", "query");
		assertTrue(target.contains("  2 row(s)\n"), target);
		// The two rows share period, cost center and material. The first carries the stock-in bill
		// details with 25 and 2500. The second shows only sub-element E01/SE01 and M002 with 40
		// and 1700.
		assertTrue(target.contains("  2026年2期 | CC01 | M001 | 2026-02-20 | MO-001 | 1 | ORG-A1 | MI-001 | 1 | WH01 | L2602 | pcs | 1 |  |  |  | 25 | 2500\n"
				+ "  2026年2期 | CC01 | M001 |  |  |  |  |  |  |  |  | pcs | 2 | E01 | SE01 | M002 | 40 | 1700"), target);
	}

	@Test
	void orderNumbersStandInForThePeriodAndWithoutBothTheQueryIsRefused() throws Exception {
		// Source bill type PB is chosen, and closing the probillno picker with 8701 fills
		// probillno with MO-001. The first query then runs with fperiod empty, and the second with
		// both fperiod and probillno empty.
		String out = ReportRun.run("aca_realtimecalcresultrpt", "set:srcbilltype=PB", "click:probillno", "close:probillno=8701",
				"set:fperiod=", "query", "set:probillno=", "query");
		assertTrue(out.contains("  probillno = MO-001"), out);
		// The summary row balances: quantity 10 + 20 − 25 = 5 and amount 900 + 2000 − 2500 = 400
		// at period end.
		assertTrue(out.contains("  1 row(s)\n  period | costcenter | costobject | producttype | bookdate | srcbillnorow | element | subelement | submatmodelnum | matresourcenumber | matresource | pdstartqty | pdstartamount | pdcurrqty | pdcurramount | currcomqty | currcomamount | pdendqty | pdendamount\n"
				+ "  2026.02 | CC01 | CO-001 | C | 2026-02-02 |  |  |  |  | M001 | 电机 | 10 | 900 | 20 | 2000 | 25 | 2500 | 5 | 400\n"), out);
		// 汇总视图带出实时核算结果的记账日期
		assertTrue(out.contains("  2026.02 | CC01 | CO-001 | C | 2026-02-02 |  |"), out);
		assertTrue(out.contains("tip: 请填写核算期间或工单编号。\n  query not run"), out);
	}
}
