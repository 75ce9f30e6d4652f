/*
 * Severity carried by an ERPException; constructors without a type use ERROR.
 */
package dravedor.erp.framework.exception;

public enum ERPExceptionType {
	ERROR, WARN
}
