/*
 * Holds the policy name that labels service exceptions when they are handled.
 */
package dravedor.erp.framework.exception;

public class ExceptionConstants {
	public static final String SERVICE_EXCEPTION_POLICY = "ServiceExceptionPolicy";
}
