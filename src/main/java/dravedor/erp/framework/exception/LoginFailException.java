/*
 * ERPException raised for a failed login; ERROR by default, or WARN when a type is given.
 */
package dravedor.erp.framework.exception;

public class LoginFailException extends ERPException {
	private static final long serialVersionUID = 1L;

	public LoginFailException(String message) {
		super(message);
	}

	public LoginFailException(ERPExceptionType exceptionType, String message) {
		super(exceptionType, message);
	}
}
