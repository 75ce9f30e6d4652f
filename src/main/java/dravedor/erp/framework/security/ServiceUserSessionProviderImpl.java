/*
 * Keeps service sessions in an in-memory store owned by this instance, so sessions added through
 * one instance are not seen by another. The current session is the one whose id the thread holds
 * in ThreadLocalManager; a thread without an id gets null.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.security.sessionstore.UserSessionStore;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreMemoryImpl;

import java.util.List;

/**
 * 服务会话，保存在自身的内存存储中；当前会话由线程的会话标识确定
 */
class ServiceUserSessionProviderImpl implements UserSessionProvider {
	private final UserSessionStore userSessionStore = new UserSessionStoreMemoryImpl();

	@Override
	public UserSession getUserSession(String sessionId) {
		return sessionId == null ? null : userSessionStore.getUserSession(sessionId);
	}

	@Override
	public UserSession getCurrentUserSession() {
		return getUserSession(ThreadLocalManager.getDravedorSessionId());
	}

	@Override
	public List<UserSession> getUserSessions() {
		return userSessionStore.getUserSessions();
	}

	@Override
	public void addUserSession(UserSession session) {
		userSessionStore.addUserSession(session);
	}

	@Override
	public void removeUserSession(String sessionId) {
		userSessionStore.removeUserSession(sessionId);
	}
}
