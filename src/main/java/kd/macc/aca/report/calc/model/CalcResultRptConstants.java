/*
 * Holds shared column-name lists and field mappings for the cost calculation report as static
 * constants, and fills two lookup maps once, at class load.
 */
package kd.macc.aca.report.calc.model;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 成本计算单相关代码常量
 *
 */
public class CalcResultRptConstants {
    public static final List<String> ELEMENT_FIELDS = Arrays.asList("element","subelement");

    /**
     * The sum-row sort adds no value-based sort entry for any key listed here.
     */
    public static final List<String> ADD_NUM_FIELDS = Arrays.asList("profitcenter","costcenter","material","costobject","productgroup","submaterial","element","subelement");

    public static final List<String> SUBITEM_FIELDS = Arrays.asList("element", "elementnumber","subelement","subelementnumber",
            "pdstartamount", "startadjamt", "pdcurramount", "pdsumamount", "yearpdsumamount", "pdendamount", "endadjamt", "currcomamount", "totalcomamount",
            "yeartotalcomamount");

    public static final List<String> MAT_RELA_FIELDS = Arrays.asList("materialnumber", "modelnum", "unit");

    public static final List<String> SUBMAT_RELA_FIELDS = Arrays.asList("submaterialnumber", "submatmodelnum", "submatunit");

    public static final List<String> MAT_FIELDS = Arrays.asList("mat_number", "mat_modelnum", "mat_baseunit");

    /**
     * Filled in the static block below. This map and SUBMAT_TOSOURCEFIELD_MAP send their report
     * columns to the same three mat_ source fields named in MAT_FIELDS.
     */
    public static final Map<String, String> MAT_TOSOURCEFIELD_MAP = Maps.newHashMapWithExpectedSize(10);

    public static final Map<String, String> SUBMAT_TOSOURCEFIELD_MAP = Maps.newHashMapWithExpectedSize(10);

	public static final List<String> QTY_FIELDS = Arrays.asList("pdstartqty","startadjqty","pdcurrqty","yearpdsumqty","pdendqty","endadjqty","currcomqty","yeartotalcomqty");

    static {

        MAT_TOSOURCEFIELD_MAP.put("materialnumber", "mat_number");
        MAT_TOSOURCEFIELD_MAP.put("modelnum", "mat_modelnum");
        MAT_TOSOURCEFIELD_MAP.put("unit", "mat_baseunit");

        SUBMAT_TOSOURCEFIELD_MAP.put("submaterialnumber", "mat_number");
        SUBMAT_TOSOURCEFIELD_MAP.put("submatmodelnum", "mat_modelnum");
        SUBMAT_TOSOURCEFIELD_MAP.put("submatunit", "mat_baseunit");

    }
}
