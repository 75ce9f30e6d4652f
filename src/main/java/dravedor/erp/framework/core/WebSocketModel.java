/*
 * A server WebSocket endpoint at /websocket_erp; javax.websocket creates one instance per
 * connection. It registers logged-in connections with a WebSocketManager, echoes heartbeats and
 * rebroadcasts other messages to every registered connection. onOpen stores the endpoint config in
 * WebSocketContextHolder. Only when UserSession.current() returns a session does it record the
 * user ids and Session and add this instance to the manager. onClose finds the manager holding the
 * instance and removes it, and broadcasting goes through sendMessage.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * The configurator puts the handshake's access token into the endpoint's user properties before
 * onOpen runs.
 */
@ServerEndpoint(value="/websocket_erp", configurator = WebSocketHttpSessionConfigurator.class)
public class WebSocketModel {

	private static Logger log = Logger.getLogger(WebSocketModel.class);
	/**
	 * Stays null for a connection opened without a logged-in user; such an instance is never
	 * registered.
	 */
	private Session session;
	private String userId;
	private String userSessionId;

	public String getUserId() {
		return this.userId;
	}

	public String getUserSessionId() {
		return this.userSessionId;
	}

	@OnOpen
	public void onOpen(Session session, EndpointConfig config) {
		WebSocketContextHolder.setEndpointConfig(config);

		UserSession userSession = UserSession.current();
		// Without a user session, the instance is not registered and userSessionId stays null, so
		// only heartbeats get answered.
		if(userSession == null) {	// 用户未登录
			return ;
		}
		this.userId = userSession.getUserId();
		this.userSessionId = userSession.getUserSessionId();

		this.session = session;
		// Tomcat reads this property as the blocking-send timeout in milliseconds, here 5000.
		this.session.getUserProperties().put("org.apache.tomcat.websocket.BLOCKING_SEND_TIMEOUT", 5000L);

		DataAreaHelper.getInstance(WebSocketManager.class).addWebSocket(this);
	}

	@OnClose
	public void onClose() {
		WebSocketManager manager = null;
		// Looks up the WebSocketManager registered under each data area's name and stops at the
		// first whose set contains this instance.
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		for (DataArea dataArea: dataAreas) {
			manager = ObjectContainer.getInstance(WebSocketManager.class, dataArea.getName());
			if (manager != null && manager.getWebSocketSet().contains(this)) {
				break;
			}
		}

		if (manager != null) {
			manager.removeWebSocket(this);
		} else {
			// When no manager is found at all, a WARN ERPException is thrown before the holder is
			// cleared or anything is logged.
			throw new ERPException(ERPExceptionType.WARN, "WebSocketManager null onClose");
		}

		WebSocketContextHolder.setEndpointConfig(null);

		log.debug("连接close：" + this.userId + "," + this.userSessionId);
		log.debug("当前webSocket连接数：" + manager.getWebSocketSet().size());
	}

	@OnMessage
	public void onMessage(String message, Session session) {
		log.debug("来自客户端的消息:" + message);

		// A heartbeat is echoed only to the sender, even when no user is logged in. Locking this
		// instance keeps it from overlapping sendMessage, which locks the same object. A send
		// failure is only logged.
		if ("HeartBeat".equals(message)) {
			try {
				synchronized (this) {
					session.getBasicRemote().sendText(message);
				}
			} catch (Throwable t) {
				log.warn("响应客户端WebSocket心跳请求异常", t);
			}
			return;
		}

		if (this.userSessionId == null) {	// 用户未登录不群发
			return;
		}

		// 群发消息
		Set<WebSocketModel> webSocketSet = DataAreaHelper.getInstance(WebSocketManager.class).getWebSocketSet();
		for (WebSocketModel item: webSocketSet) {
			try {
				item.sendMessage(message);
			} catch (ERPException e) {
				log.warn("群发WebSocket消息异常：" + item.userId + "," + item.userSessionId, e);
			}
		}
	}

	@OnError
	public void onError(Session session, Throwable error) {
		// These two messages come from client disconnects and are dropped without being handled.
		if(error != null && error.getMessage() != null) {
			if(error.getMessage().contains("The client aborted the connection.")
					|| error.getMessage().contains("reading data from the APR/native socket")) {
				return;
			}
		}

		// Throwables that are not Exceptions, such as Errors, are wrapped so they fit
		// handleException.
		if(error instanceof Exception) {
			WebSocketModel.handleException((Exception)error);
		} else {
			WebSocketModel.handleException(new Exception(error));
		}
	}

	private static void handleException(Exception e) {
		try {
			// Runs the service exception policy and discards anything it throws, so nothing
			// escapes the error callback.
			ExceptionPolicy.handleException(e, ExceptionConstants.SERVICE_EXCEPTION_POLICY);
		} catch(Exception ex) {
		}
	}

	/**
	 * Synchronized so that sends on one connection never overlap when several broadcasts target
	 * it.
	 */
	public synchronized void sendMessage(String message) {
		log.debug("发送消息:" + message);

		try {
			// A closed session skips the message silently; an IOException from sending is rethrown
			// as an ERPException.
			if (this.session.isOpen()) {
				this.session.getBasicRemote().sendText(message);
			}
		} catch (IOException e) {
			throw new ERPException(e);
		}
	}
}
