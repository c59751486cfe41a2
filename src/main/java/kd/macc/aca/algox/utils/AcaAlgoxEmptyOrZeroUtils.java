/*
 * Gives this module one emptiness check, passing each value straight to CadEmptyUtils.
 */
package kd.macc.aca.algox.utils;

import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 空值或零值判断
 */
public class AcaAlgoxEmptyOrZeroUtils {

	/** Null, a zero number, blank text and empty collections, maps or arrays are empty. */
	public static boolean isEmpty(Object value) {
		return CadEmptyUtils.isEmpty(value);
	}
}
