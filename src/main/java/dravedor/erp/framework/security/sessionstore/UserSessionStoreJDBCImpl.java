/*
 * Keeps user sessions through a UserSessionStoreDAO, running each DAO call as a task via
 * ServiceDispatcher with the "admin" argument and blocking on the result. Reads give way on
 * failure: a failed lookup is logged and returns null, and a failed listing returns an empty list.
 * Writes fail by wrapping the problem in an ERPException. The DAO is fetched from ObjectContainer
 * on each call rather than held in a field.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * 用户会话JDBC存储实现类
 */
public class UserSessionStoreJDBCImpl implements UserSessionStore {

	private static Logger log = Logger.getLogger(UserSessionStoreJDBCImpl.class);

	@Override
	public UserSession getUserSession(String sessionId) {
		try {
			// get() blocks the caller until the task ends, and any exception thrown inside it,
			// including a missing DAO, arrives here as ExecutionException.
			return ServiceDispatcher.supplyAsyncService("admin", () -> {
				return getUserSessionStoreDAO().queryUnique(sessionId);
			}).get();
		} catch (InterruptedException | ExecutionException e) {
			log.warn(String.format("查询用户会话错误：%s", sessionId), e);
			return null;
		}
	}

	@Override
	public List<UserSession> getUserSessions() {
		try {
			return ServiceDispatcher.supplyAsyncService("admin", () -> {
				return getUserSessionStoreDAO().queryList();
			}).get();
		} catch (InterruptedException | ExecutionException e) {
			log.warn("查询用户会话列表错误", e);
			return Collections.emptyList();
		}
	}

	@Override
	public void addUserSession(UserSession userSession) {
		try {
			ServiceDispatcher.runAsyncService("admin", () -> {
				getUserSessionStoreDAO().insert(userSession);
			}).get();
		} catch (InterruptedException e) {
			// An interrupt while waiting is reported as a save failure, with the interrupt
			// exception as its cause.
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("保存用户会话错误：userSessionId=%s，userId=%s ", userSession.getUserSessionId(), userSession.getUserId()), e);
		} catch (ExecutionException e) {
			// The ExecutionException wrapper is dropped, so the ERPException carries the DAO's own
			// failure as its cause.
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("保存用户会话错误：userSessionId=%s，userId=%s ", userSession.getUserSessionId(), userSession.getUserId()), e.getCause());
		}
	}

	@Override
	public void removeUserSession(String sessionId) {
		try {
			ServiceDispatcher.runAsyncService("admin", () -> {
				getUserSessionStoreDAO().delete(sessionId);
			}).get();
		} catch (InterruptedException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("移除用户会话错误：userSessionId=%s ", sessionId), e);
		} catch (ExecutionException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("移除用户会话错误：userSessionId=%s", sessionId), e.getCause());
		}
	}

	/**
	 * Looks up the DAO implementation at each use and fails with an ERPException naming the
	 * interface if none is registered.
	 */
	private UserSessionStoreDAO getUserSessionStoreDAO() {
		UserSessionStoreDAO sessionStoreDAO = ObjectContainer.getInstance(UserSessionStoreDAO.class);
		if (sessionStoreDAO == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s接口未找到对应实现", UserSessionStoreDAO.class.getName()));
		}
		return sessionStoreDAO;
	}
}
