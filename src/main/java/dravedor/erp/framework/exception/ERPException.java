/*
 * Unchecked exception for framework errors that also carries a severity, ERROR or WARN. Each
 * constructor without an explicit type uses ERROR; the cause-only form takes its message from the
 * cause, as RuntimeException does.
 */
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final ERPExceptionType exceptionType;

	public ERPException(String message) {
		this(ERPExceptionType.ERROR, message);
	}

	public ERPException(Throwable cause) {
		super(cause);
		this.exceptionType = ERPExceptionType.ERROR;
	}

	public ERPException(String message, Throwable cause) {
		this(ERPExceptionType.ERROR, message, cause);
	}

	public ERPException(ERPExceptionType exceptionType, String message) {
		super(message);
		this.exceptionType = exceptionType;
	}

	public ERPException(ERPExceptionType exceptionType, String message, Throwable cause) {
		super(message, cause);
		this.exceptionType = exceptionType;
	}

	public ERPExceptionType getExceptionType() {
		return exceptionType;
	}
}
