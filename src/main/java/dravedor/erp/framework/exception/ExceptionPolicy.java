/*
 * Logs an exception at error level with its stack trace, prefixing the message with the policy
 * name; nothing is rethrown.
 */
package dravedor.erp.framework.exception;

import dravedor.erp.framework.logging.Logger;

/*
 *  异常处理策略：记录异常日志
 */
public class ExceptionPolicy {
	private static Logger log = Logger.getLogger(ExceptionPolicy.class);

	public static void handleException(Exception e, String policy) {
		log.error(String.format("%s处理异常：%s", policy, e.getMessage()), e);
	}
}
