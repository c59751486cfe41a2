/*
 * Runs the cost-sum report form aca_costsumquerynew through ReportRun.run, which takes a form id
 * and a list of command strings and returns the run's text output. Each test checks that output
 * with substring assertions. The query test splits the output at every '> query' marker so that
 * each query's rows and totals can be checked on their own while report content and periods
 * change. The other tests cover export after the org is cleared, the material picker with no group
 * standard, and the period order check.
 */
package kd.macc.aca.report.costsum;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class CostSumRptTest {

	@Test
	void queryGivesOneDynamicColumnPerSubElementAndMaterialWithGroupTotals() throws Exception {
		String out = ReportRun.run("aca_costsumquerynew", "f7:commonfs.costcenter.number", "set:reportcontent=D", "query", "set:showcount=1", "query",
				"set:reportcontent=E", "query", "set:reportcontent=F", "query", "set:reportcontent=I", "query",
				"set:endperiod=202603", "set:startperiod=202603", "query");
		// Splitting on '> query' puts everything before the first query in index 0 and the output
		// of the n-th query in index n, so queries[6] is the 202603 query.
		String[] queries = out.split("> query");
		assertTrue(queries[0].contains("  commonfs columns: costcenter.number, costobject.number, material.number\n"), out);
		assertTrue(queries[0].contains("  picker costcenter.number lists 2 row(s):\n    3001 CC01 一车间\n    3002 CC02 二车间\n"), out);
		// In the first data row price 100 is amount 2000 over baseqty 20, and the sub-element
		// amounts 1400 and 600 add up to that row's amount of 2000. A 小计 subtotal line for the
		// group follows the row.
		assertTrue(queries[1].contains("| baseqty | amount | price | range115001qty | range115001amount | range115002qty | range115002amount | range210qty | range210amount | range310amount | range320amount\n"
				+ "  0101 | 电机类 | CC01 | PC01 | PC01 | CO-001 | M001 | 电机 | X-M001 | 0 | 0 | C | pcs | A | 20 | 2000 | 100 | 0 | 0 | 40 | 1400 | 0 | 600 | 120 | 80\n"
				+ "  0101 | 小计 |"), out);
		// The total row leaves the text columns and price blank and sums the numbers: 800 + 1400 +
		// 1000 = 3200 across the 115001, 115002 and 210 amount columns.
		assertTrue(queries[1].contains("   | 合计 |  |  |  |  |  |  |  |  |  |  |  |  | 28 | 3200 |  | 8 | 800 | 40 | 1400 | 0 | 1000 | 180 | 80"), out);
		// 材料、人工只显示金额最大的一列，其余计入“其他”；费用类子要素各自成列
		assertTrue(queries[2].contains("| range115002qty | range115002amount | rangeotheramount | range310amount | range320amount\n"), out);
		// With showcount=1 the 1400 column stays and 800 (115001) plus 1000 (210) fold into
		// rangeotheramount = 1800, while the 310 and 320 columns are unchanged.
		assertTrue(queries[2].contains("   | 合计 |  |  |  |  |  |  |  |  |  |  |  |  | 28 | 3200 |  | 40 | 1400 | 1800 | 180 | 80"), out);
		// 内容 E、F（累计生产）与 I（累计完工）取计算结果分录的对应字段
		assertTrue(queries[3].contains("   | 合计 |  |  |  |  |  |  |  |  |  |  |  |  | 43 | 4600 |  | 60 | 2000 | 2600 | 180 | 80"), out);
		// F is expected to give the same 43 and 4600 totals as E; only the first two numbers are
		// checked.
		assertTrue(queries[4].contains("   | 合计 |  |  |  |  |  |  |  |  |  |  |  |  | 43 | 4600 |"), out);
		assertTrue(queries[5].contains("   | 合计 |  |  |  |  |  |  |  |  |  |  |  |  | 31 | 3400 |"), out);
		// 无数据时不出合计行
		assertTrue(queries[6].contains("  0 row(s)") && !queries[6].contains("合计"), out);
	}

	@Test
	void exportAfterClearingTheOrgIsCheckedAgainstTheQueriedOrg() throws Exception {
		// The org is cleared after a query has run, and the export that follows must be cancelled
		// with the no-permission error for this form.
		String out = ReportRun.run("aca_costsumquerynew", "query", "set:org=", "op:exportexcel");
		assertTrue(out.contains("error: 无“成本计算单（横表）”的“引出”权限，请联系管理员。\n  operation exportexcel cancelled"), out);
	}

	@Test
	void materialPickerWithoutAStandardListsTheOrgsMaterials() throws Exception {
		// Clearing materialgrpstd first means the mulmaterial picker opens with no group standard,
		// and it must then list both materials 5001 and 5002.
		String out = ReportRun.run("aca_costsumquerynew", "set:materialgrpstd=", "f7:mulmaterial");
		assertTrue(out.contains("  picker mulmaterial lists 2 row(s):\n    5001 M001 电机\n    5002 M002 齿轮箱\n"), out);
	}

	@Test
	void periodsMustBeInOrder() throws Exception {
		String out = ReportRun.run("aca_costsumquerynew", "set:startperiod=202602", "set:endperiod=202601", "query");
		// The tip is expected twice: once when endperiod is set, after which the output still
		// shows 2026.01 as the field value, and again on query, which is then not run.
		assertTrue(out.contains("tip: 结束期间要大于等于开始期间。\n  endperiod = 2026.01"), out);
		assertTrue(out.contains("tip: 结束期间要大于等于开始期间。\n  query not run"), out);
	}
}
