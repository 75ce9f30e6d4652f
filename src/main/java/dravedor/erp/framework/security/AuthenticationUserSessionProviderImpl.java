/*
 * Supplies logged-in users' sessions from the UserSessionStore looked up by type alone on each
 * call, so one store serves every data area. The current session is found by an access token taken
 * from the thread, the request header or a cookie, in that order, and the token is used as the
 * session id.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.security.sessionstore.UserSessionStore;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 登录用户会话，保存在各数据分区共用的会话存储中；当前会话由访问令牌确定
 */
class AuthenticationUserSessionProviderImpl implements UserSessionProvider {

	@Override
	public UserSession getUserSession(String sessionId) {
		return sessionId == null ? null : getUserSessionStore().getUserSession(sessionId);
	}

	@Override
	public UserSession getCurrentUserSession() {
		// 访问令牌依次取线程变量、请求头、Cookie
		String accessToken = (String) ThreadLocalManager.getProperty("X-Access-Token");
		HttpServletRequest request = HttpContext.current().getRequest();
		// Header and cookies are read only when the thread value is blank and a request exists;
		// outside a request, no thread token means no session.
		if (StringUtils.isBlank(accessToken) && request != null) {
			accessToken = request.getHeader("X-Access-Token");
			if (StringUtils.isBlank(accessToken) && request.getCookies() != null) {
				// When several cookies carry the name, the last one wins because the loop does not
				// stop early.
				for (Cookie cookie : request.getCookies()) {
					if ("X-Access-Token".equals(cookie.getName())) {
						accessToken = cookie.getValue();
					}
				}
			}
		}
		return StringUtils.isBlank(accessToken) ? null : getUserSession(accessToken);
	}

	@Override
	public List<UserSession> getUserSessions() {
		return getUserSessionStore().getUserSessions();
	}

	@Override
	public void addUserSession(UserSession session) {
		getUserSessionStore().addUserSession(session);
	}

	@Override
	public void removeUserSession(String sessionId) {
		getUserSessionStore().removeUserSession(sessionId);
	}

	private UserSessionStore getUserSessionStore() {
		return ObjectContainer.getInstance(UserSessionStore.class);
	}
}
