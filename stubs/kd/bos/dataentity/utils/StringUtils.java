// Stand-in for the platform's string utilities of the data entity layer.
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}
}
