/*
 * Routes session lookup, registration and removal to one of two built-in providers by session
 * type, with registered extension providers as fallbacks for user sessions. Service sessions are
 * identified by the "service_" id prefix. A daemon timer started in the constructor runs every
 * minute and, once the server reports started, kicks off user sessions idle longer than their
 * autoLogout. Resolving the current session tries the service, authentication and extension
 * providers in that order, then a WebSocket access token.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.WebSocketContextHolder;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.services.UserSessionService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javax.websocket.EndpointConfig;

public class UserSessionManagerImpl implements UserSessionManager {	
	private static Logger log = Logger.getLogger(UserSessionManagerImpl.class);	
	
	private UserSessionProvider authenticationUserSessionProvider = new AuthenticationUserSessionProviderImpl();
	private UserSessionProvider serviceUserSessionProvider = new ServiceUserSessionProviderImpl();
	private Timer checkExpireTimer;

	public UserSessionManagerImpl(){
		// A daemon timer, so it does not keep the JVM alive; it first runs at once, then every
		// 60,000 ms.
		checkExpireTimer = new Timer("Check UserSession Expired Timer", true);
		checkExpireTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try{
					// The check is skipped until the server is started, and it runs through
					// ServiceDispatcher as "admin". Any throwable is caught and logged, because an
					// exception escaping a TimerTask would stop the Timer thread and end all later
					// checks.
					if(ServerStat.getStat().isStarted()){
						ServiceDispatcher.runService("admin", () -> checkExpireSessions());
					}
				}catch(Throwable ex){
					log.warn("检查用户会话过期程序执行错误", ex);
				}
			}
			
		}, 0, 60 * 1000);
	}
	
	@Override
	public UserSession getSession(String sessionId) {
		if(sessionId == null) return null;
		
		// The prefix picks the provider: "service_x" is looked up only among service sessions, and
		// any other id among the authentication and then the extension providers.
		if(sessionId.startsWith("service_"))
			return getSession(SessionType.Service, sessionId);
		else
			return getSession(SessionType.User, sessionId);
	}

	@Override
	public UserSession getCurrentSession() {
		// The first non-null session wins, so a service session for the current request hides any
		// user session.
		UserSession userSession = serviceUserSessionProvider.getCurrentUserSession();
		if(userSession != null)
			return userSession;
		
		userSession = authenticationUserSessionProvider.getCurrentUserSession();
		if(userSession != null)
			return userSession;
		
		List<ExtensionUserSessionProvider> extensionSessionProvider = getExtensionUserSessionProviders();
		for(ExtensionUserSessionProvider userSessionProvider : extensionSessionProvider){
			// A failing extension provider is logged at debug level and skipped, so later
			// providers can still answer.
			try {
				userSession = userSessionProvider.getCurrentUserSession();
				if(userSession != null)
					return userSession;
			} catch (Exception e) {
				log.debug(String.format("获取当前用户会话错误：%s", userSessionProvider.getClass().getName()), e);
			}
		}
		
		//处理WebSocket请求
		EndpointConfig endpointConfig =	WebSocketContextHolder.getEndpointConfig();
		// When no usual source gives a session, a WebSocket connection is resolved by its
		// "X-Access-Token" user property, first with the authentication provider and then with the
		// extensions; service sessions are not consulted here.
		if(endpointConfig != null) {
			String accessToken = (String) endpointConfig.getUserProperties().get("X-Access-Token");
			userSession = authenticationUserSessionProvider.getUserSession(accessToken);
			if(userSession != null) return userSession;
			
			for(ExtensionUserSessionProvider userSessionProvider : extensionSessionProvider){
				try {
					userSession = userSessionProvider.getUserSession(accessToken);
					if(userSession != null)
						return userSession;
				} catch (Exception e) {
					log.debug(String.format("获取当前用户会话错误：%s", userSessionProvider.getClass().getName()), e);
				}
			}
		}
		
		return null;
	}
	
	@Override
	public void registerNewSession(UserSession session) {
		if(session == null)
			return;
		
		log.debug(String.format("注册新的UserSession：dataArea=%s, sessionType=%s，sessionId=%s，userId=%s", 
				session.getProperty("Dravedor_ERP_Data_Area"),
				session.getSessionType(),
				session.getUserSessionId(),
				session.getUserId()));
		
		// Types other than Service and User are rejected with an ERPException rather than silently
		// dropped.
		if(session.getSessionType() == SessionType.Service)
			serviceUserSessionProvider.addUserSession(session);
		else if(session.getSessionType() == SessionType.User)
			authenticationUserSessionProvider.addUserSession(session);
		else
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的会话类型：%s", session.getSessionType().name()));
	}

	@Override
	public boolean removeSession(UserSession session) {
		if(session == null){
			log.warn(String.format("注销UserSession：dataArea=%s, 但session为null", DataAreaHelper.getCurrentDataArea()));
			return false;
		}
		
		log.debug(String.format("注销UserSession：dataArea=%s, sessionType=%s，sessionId=%s，userId=%s", 
				DataAreaHelper.getCurrentDataArea(),
				session.getSessionType(),
				session.getUserSessionId(),
				session.getUserId()));
		
		// Returns true once the removal has been passed to the provider; the provider's void
		// method gives no sign of whether the id was present.
		if(session.getSessionType() == SessionType.Service){
			serviceUserSessionProvider.removeUserSession(session.getUserSessionId());
			return true;
		}else if(session.getSessionType() == SessionType.User){
			authenticationUserSessionProvider.removeUserSession(session.getUserSessionId());
			return true;
		}else
			throw new ERPException(ERPExceptionType.ERROR, String.format("暂不支持的会话类型：%s", session.getSessionType().name()));
	}

	@Override
	public Map<String, UserSession> getSessions(SessionType type) {
		if(type == SessionType.Service)
			return serviceUserSessionProvider.getUserSessions().stream().collect(Collectors.toMap(UserSession::getUserSessionId, userSession -> userSession));
		else if(type == SessionType.User)
			return authenticationUserSessionProvider.getUserSessions().stream().collect(Collectors.toMap(UserSession::getUserSessionId, userSession -> userSession));
		else
			return Collections.emptyMap();
	}
	
	//region private methods
	
	private UserSession getSession(SessionType sessionType, String sessionId) {
		if(sessionType == SessionType.Service)
			return serviceUserSessionProvider.getUserSession(sessionId);
		
		UserSession userSession = authenticationUserSessionProvider.getUserSession(sessionId);
		if(userSession != null)
			return userSession;
		
		List<ExtensionUserSessionProvider> extensionSessionProvider = ObjectContainer.getInstance(UserSessionProviderManager.class).getExtensionSessionProviders();
		for(ExtensionUserSessionProvider userSessionProvider : extensionSessionProvider){
			try {
				userSession = userSessionProvider.getUserSession(sessionId);
				if(userSession != null)
					return userSession;
			} catch (Exception e) {
				log.debug(String.format("获取指定用户会话错误：%s, %s", userSessionProvider.getClass().getName(), sessionId), e);
			}
		}
		
		return null;
	}
	
	private void checkExpireSessions(){
		long now = System.currentTimeMillis();
		
		authenticationUserSessionProvider.getUserSessions()
			.stream()
			.filter(userSession -> { 
				// A non-positive autoLogout disables expiry for that session.
				if (userSession.getAutoLogout() <= 0)
					return false;
				
				// autoLogout is in minutes: e.g. lastCallSuffix 1,000,000 ms and autoLogout 30
				// give 1,000,000 + 30*60*1000 = 2,800,000, and the session expires once now passes
				// that.
				long expireTime = userSession.getLastCallSuffix() + userSession.getAutoLogout() * 60l * 1000l;
				
				if (userSession.getAutoLogout() > 0 && expireTime < now)
					return true;
				
				return false; 
			})
			.map(UserSession::getUserSessionId).forEach(userSessionId -> {
				try{		
					ObjectContainer.getInstance(UserSessionService.class).kickOffSession(userSessionId);
				}catch(Throwable ex){
					log.warn(String.format("移出过期用户会话错误：%s", userSessionId), ex);
				}
			});
	}
	
	private List<ExtensionUserSessionProvider> getExtensionUserSessionProviders(){
		return ObjectContainer.getInstance(UserSessionProviderManager.class).getExtensionSessionProviders();
	}
	//endregion
}
