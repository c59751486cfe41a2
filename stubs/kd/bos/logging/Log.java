// Stand-in for the platform's logger.
package kd.bos.logging;

/**
 * Only info and error exist here; the platform's logger also has debug and warn.
 */
public interface Log {

	void info(String msg, Object... args);

	void error(String msg, Object... args);
}
