// Stand-in for the sibling module's process-costing modes of a cost account.
package kd.macc.cad.common.enums;

public enum ProcessCostModeEnum {
	none, process, costcenter
}
