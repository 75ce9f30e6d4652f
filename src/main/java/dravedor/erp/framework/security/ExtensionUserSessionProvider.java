/*
 * Contract through which a solution extension supplies user sessions, either the current one or
 * one looked up by session id.
 */
package dravedor.erp.framework.security;

/**
 * 方案扩展提供的用户会话
 */
public interface ExtensionUserSessionProvider {
	UserSession getCurrentUserSession();

	UserSession getUserSession(String sessionId);
}
