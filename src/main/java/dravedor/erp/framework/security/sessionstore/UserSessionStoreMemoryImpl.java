/*
 * Holds user sessions in a ConcurrentHashMap inside this object, keyed by session ID, so sessions
 * are seen only by users of this instance and do not outlive it.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用户会话存储内存实现类
 */
public class UserSessionStoreMemoryImpl implements UserSessionStore {

	private Map<String, UserSession> sessionMap = new ConcurrentHashMap<>();

	@Override
	public UserSession getUserSession(String sessionId) {
		return sessionMap.get(sessionId);
	}

	@Override
	public List<UserSession> getUserSessions() {
		// Returns a read-only snapshot, which sessions added or removed later do not change.
		return Collections.unmodifiableList(new ArrayList<>(sessionMap.values()));
	}

	@Override
	public void addUserSession(UserSession userSession) {
		// Adding a session whose ID is already present replaces the earlier one.
		sessionMap.put(userSession.getUserSessionId(), userSession);
	}

	@Override
	public void removeUserSession(String sessionId) {
		// ConcurrentHashMap rejects null keys with NullPointerException, so a null ID is ignored
		// instead.
		if (sessionId == null) {
			return;
		}
		sessionMap.remove(sessionId);
	}
}
