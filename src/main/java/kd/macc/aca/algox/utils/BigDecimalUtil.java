/*
 * Turns a null amount or quantity into zero so arithmetic needs no null check.
 */
package kd.macc.aca.algox.utils;

import java.math.BigDecimal;

/**
 * 金额、数量工具
 */
public class BigDecimalUtil {

	public static BigDecimal getOrZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
