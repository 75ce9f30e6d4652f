/*
 * Shared string constant for the Dravedor session id key.
 */
package dravedor.erp.framework.core;

public class ThreadConstants {
	public static final String DRAVEDOR_SESSION_ID = "Dravedor_Session_Id";
}
