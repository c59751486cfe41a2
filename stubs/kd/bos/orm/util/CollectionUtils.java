// Stand-in for the platform's collection utilities.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
