package dravedor.erp.framework.security;

import java.util.List;

/**
 * A built-in session store for one session type. UserSessionManagerImpl holds one for User and one
 * for Service.
 */
interface UserSessionProvider {
	/**
	 * 根据会话标识获取会话数据
	 * @param sessionId 会话标识
	 * @return 会话数据
	 */
	UserSession getUserSession(String sessionId);
	
	/**
	 * 获取当前会话数据
	 * @return 当前会话数据
	 */
	UserSession getCurrentUserSession();
	
	/**
	 * 获取当前会话数据列表
	 * @return 当前会话数据列表
	 */
	List<UserSession> getUserSessions();
	
	/**
	 * 添加会话
	 * @param session 会话数据
	 */
	void addUserSession(UserSession session);
	
	/**
	 * 根据会话标识，注销会话
	 * @param sessionId 会话标识
	 */
	void removeUserSession(String sessionId);
}
