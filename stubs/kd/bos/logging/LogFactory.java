// Stand-in for the platform's log factory: writes to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> cls) {
		Logger logger = Logger.getLogger(cls.getName());
		return new Log() {
			// Both levels log at FINE and drop the arguments; the platform logs errors as errors.
			public void info(String msg, Object... args) {
				logger.log(Level.FINE, msg);
			}

			public void error(String msg, Object... args) {
				logger.log(Level.FINE, msg);
			}
		};
	}
}
