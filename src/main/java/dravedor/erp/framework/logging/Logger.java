/*
 * Thin wrapper over java.util.logging that maps debug, info, warn and error to FINE, INFO, WARNING
 * and SEVERE. Each getLogger call wraps the JUL logger of that name, so wrappers for one name
 * share its level and handlers.
 */
package dravedor.erp.framework.logging;

import java.util.logging.Level;

/*
 *  日志记录器，基于java.util.logging
 */
public class Logger {
	private final java.util.logging.Logger logger;

	private Logger(java.util.logging.Logger logger) {
		this.logger = logger;
	}

	public static Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String name) {
		return new Logger(java.util.logging.Logger.getLogger(name));
	}

	public void debug(String message) {
		log(Level.FINE, message, null);
	}

	public void debug(String message, Throwable t) {
		log(Level.FINE, message, t);
	}

	public void info(String message) {
		log(Level.INFO, message, null);
	}

	public void info(String message, Throwable t) {
		log(Level.INFO, message, t);
	}

	public void warn(String message) {
		log(Level.WARNING, message, null);
	}

	public void warn(String message, Throwable t) {
		log(Level.WARNING, message, t);
	}

	public void error(String message) {
		log(Level.SEVERE, message, null);
	}

	public void error(String message, Throwable t) {
		log(Level.SEVERE, message, t);
	}

	// 日志来源记为记录器名称
	private void log(Level level, String message, Throwable t) {
		// Passing the logger name as the source class stops JUL from inferring the caller, which
		// would be this wrapper; a null throwable logs the message alone.
		logger.logp(level, logger.getName(), null, message, t);
	}
}
