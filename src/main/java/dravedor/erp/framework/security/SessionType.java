/*
 * Kind of session: an interactive user session or a service session.
 */
package dravedor.erp.framework.security;

public enum SessionType {
	User, Service
}
