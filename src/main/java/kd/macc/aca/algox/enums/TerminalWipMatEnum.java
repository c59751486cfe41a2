/*
 * Lists the two ways work-in-process material is counted for allocation, by quantity or by amount,
 * each with its stored code.
 */
package kd.macc.aca.algox.enums;

/**
 * 在产材料盘点分配类型
 */
public enum TerminalWipMatEnum {

	/** 按数量盘点 */
	CHECKTYPE_QTY("1"),
	/** 按金额盘点 */
	CHECKTYPE_AMOUNT("2");

	private final String value;

	TerminalWipMatEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
