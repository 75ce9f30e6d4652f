package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.List;

/**
 * 用户会话存储数据持久层访问对象
 */
public interface UserSessionStoreDAO {

	/**
	 * 查询多个Session对象
	 * 
	 * @return Session对象清单
	 */
	public List<UserSession> queryList();

	/**
	 * 根据Session ID获取指定的Session对象
	 * 
	 * @param sessionId
	 *            Session ID
	 * @return Session对象
	 */
	public UserSession queryUnique(String sessionId);

	/**
	 * 插入一个Session对象
	 * 
	 * @param userSession
	 *            Session对象
	 */
	public void insert(UserSession userSession);

	/**
	 * 根据Session ID删除指定的Session对象
	 * 
	 * @param sessionId
	 *            Session ID
	 */
	public void delete(String sessionId);
}
