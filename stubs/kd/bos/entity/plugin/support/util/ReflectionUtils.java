// Stand-in for the platform's reflection utilities.
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Method;

public class ReflectionUtils {

	/** A method of the class or its superclasses by name, or null. */
	public static Method findMethod(Class<?> cls, String name) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					return m;
				}
			}
		}
		return null;
	}
}
