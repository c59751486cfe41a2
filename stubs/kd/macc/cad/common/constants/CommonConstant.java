// Stand-in for the sibling module's constants: the cost type of the actual costs.
package kd.macc.cad.common.constants;

public class CommonConstant {

	public static final Long ACA_COST_TYPE_ID = 9901L;
}
