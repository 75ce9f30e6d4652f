package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.List;

/**
 * 用户会话存储接口
 */
public interface UserSessionStore {

	/**
	 * 获取指定的用户会话对象
	 * 
	 * @param sessionId
	 *            用户会话ID
	 * @return 用户会话对象；如果不存在，则返回null
	 */
	public UserSession getUserSession(String sessionId);

	/**
	 * 获取存储的用户会话清单
	 * 
	 * @return 用户会话清单
	 */
	public List<UserSession> getUserSessions();

	/**
	 * 添加用户会话对象
	 * 
	 * @param userSession
	 *            要添加的用户会话对象
	 */
	public void addUserSession(UserSession userSession);

	/**
	 * 移除用户会话对象
	 * 
	 * @param sessionId
	 *            用户会话ID
	 */
	public void removeUserSession(String sessionId);
}
