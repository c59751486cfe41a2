// Stand-in for the platform's multi-language text service: gives the default (plain) text.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resId, String system, Object... args) {
		return args.length == 0 ? text : String.format(text, args);
	}
}
