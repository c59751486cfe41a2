/*
 * Checks the product cost comparison report. It covers actual against standard unit cost per
 * product, per element and sub-element, and per subitem; the quantity and price split of the
 * material difference; and that the cost type is required both for querying and for the
 * calculation record picker.
 */
package kd.macc.aca.report.anal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.report.ReportRun;

class ProCostCmpAnalRptTest {

	@Test
	void queryComparesActualWithStandardUnitCostPerElement() throws Exception {
		// The three queries run on the same filter, each adding a level of detail.
		String out = ReportRun.run("aca_procostcmpanlrpt", "set:costtype=9902", "query", "set:showsubelement=true", "query",
				"set:viewsubitem=true", "query");
		assertTrue(out.contains("  filter: costaccount：CA01; currency：CNY; period：2026.02; costtype：CT01; 显示分项数据：是\n"), out);
		// The difference is actual minus standard: 100 − 95 = 5 for M001, and 150 − 140 = 10 for
		// M002.
		assertTrue(out.contains("  M001 | pcs | 100 | 95 | 5 | CNY\n  M002 | pcs | 150 | 140 | 10 | CNY"), out);
		// Per sub-element, 68 − 60 = 8 and 32 − 30 = 2. The subitem row after them is 200 / 6 =
		// 33.3333333333 against a standard of 0, so all of it is difference.
		assertTrue(out.contains("  M001 | pcs | E01 | 直接材料 | SE01 | 主材 | 68 | 60 | 8 | CNY\n"
				+ "   |  | E02 | 直接人工 | SE02 | 工资 | 32 | 30 | 2 | CNY"), out);
		// CO-002 的材料行带两个子项，其中 E03/SE04 的子项完工金额 200 / 完工数量 6
		assertTrue(out.contains("   |  | E03 | 制造费用 | SE04 | 水电 | 33.3333333333 | 0 | 33.3333333333 | CNY\n"), out);
	}

	@Test
	void materialDetailSplitsTheDifferenceIntoQuantityAndPrice() throws Exception {
		String out = ReportRun.run("aca_procostcmpanlrpt", "set:costtype=9902", "set:showmaterialdetail=true", "query");
		// The material detail option turns the sub-element view on by itself.
		assertTrue(out.contains("  showsubelement = true"), out);
		// 单耗 2 对标准 1.5，单价 34 对 40：量差 (2-1.5)*40=20，价差 (34-40)*2=-12，总差 68-60=8
		assertTrue(out.contains("  M001 | pcs | E01 | 直接材料 | SE01 | 主材 | M002 | 齿轮箱 | X-M002 | pcs | 2 | 34 | 50 | 68 | 1.5 | 40 | 37.5 | 60 | 20 | -12 | 8 | CNY"), out);
	}

	@Test
	void costTypeIsRequiredAndTheCalcRecordPickerNeedsIt() throws Exception {
		// The picker is clicked first without and then with a cost type. With no materials
		// selected, materialIds is passed as an empty list.
		String out = ReportRun.run("aca_procostcmpanlrpt", "query", "click:calcrecord", "set:costtype=9902", "click:calcrecord");
		assertTrue(out.contains("tip: 有必填内容未填写。\n  query not run"), out);
		assertTrue(out.contains("> click:calcrecord\ntip: 请选择“成本类型”。"), out);
		assertTrue(out.contains("open form: cad_stdcalcrecord_text {costTypeId=9902, materialIds=[]} Modal"), out);
	}
}
