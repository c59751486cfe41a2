// Stand-in for the platform's service factory: the operation log service prints one line.
package kd.bos.service;

import kd.bos.log.api.ILogService;

public class ServiceFactory {

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> cls) {
		// Only the log service exists here, printing each entry, while the platform serves many
		// interfaces.
		if (cls == ILogService.class) {
			return (T) (ILogService) info -> System.out.println(info);
		}
		throw new IllegalArgumentException("no service " + cls.getName());
	}
}
