/*
 * Tests the server websocket model. Real clients connect with a token in a header, in the query
 * string, or with none, and the test checks which of them are counted, where a heartbeat and
 * ordinary text are delivered, and that closing removes sockets. Further cases check that a
 * broadcast continues past a receiver whose send fails, and that a socket in a data area created
 * during the test is removed from that area's manager.
 */
package dravedor.erp.framework.core;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.TestServer;
import dravedor.erp.framework.data.DataAreaHelper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpointConfig;

import org.junit.jupiter.api.Test;

class WebSocketModelTest {

	private static Session connect(String query, String headerToken, BlockingQueue<String> received) throws Exception {
		// The configurator adds the token header to the opening handshake only when a token is
		// given.
		ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
			@Override
			public void beforeRequest(Map<String, List<String>> headers) {
				if (headerToken != null) {
					headers.put("X-Access-Token", Collections.singletonList(headerToken));
				}
			}
		}).build();
		return ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig endpointConfig) {
				session.addMessageHandler(String.class, (MessageHandler.Whole<String>) received::add);
			}
		}, config, new URI("ws://localhost:" + TestServer.port() + "/websocket_erp" + query));
	}

	/** A server side socket opened with the token on this thread; its session records each text sent, or fails with sent null. */
	private static WebSocketModel open(String token, List<String> sent) {
		// Each call on this proxy records its first argument as sent text, or throws IOException
		// when sent is null.
		RemoteEndpoint.Basic remote = (RemoteEndpoint.Basic) Proxy.newProxyInstance(WebSocketModelTest.class.getClassLoader(),
				new Class<?>[] { RemoteEndpoint.Basic.class }, (proxy, method, args) -> {
					if (sent == null) {
						throw new IOException("Broken pipe");
					}
					sent.add((String) args[0]);
					return null;
				});
		Map<String, Object> properties = new HashMap<>();
		// Answers isOpen with true, getBasicRemote with the remote above and getUserProperties
		// with one shared map; every other method gets null.
		Session session = (Session) Proxy.newProxyInstance(WebSocketModelTest.class.getClassLoader(), new Class<?>[] { Session.class },
				(proxy, method, args) -> "isOpen".equals(method.getName()) ? Boolean.TRUE
						: "getBasicRemote".equals(method.getName()) ? remote : "getUserProperties".equals(method.getName()) ? properties : null);
		ServerEndpointConfig config = ServerEndpointConfig.Builder.create(WebSocketModel.class, "/websocket_erp").build();
		config.getUserProperties().put("X-Access-Token", token);
		WebSocketModel model = new WebSocketModel();
		model.onOpen(session, config);
		return model;
	}

	private static int openSockets() {
		return DataAreaHelper.getInstance(WebSocketManager.class).getWebSocketSet().size();
	}

	private static void awaitOpenSockets(int expected) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, because real connections open and
		// close on server threads. The final assert reports the count if it never matches.
		for (int i = 0; i < 100 && openSockets() != expected; i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, openSockets());
	}

	@Test
	void tokenHeartbeatBroadcastAndClose() throws Exception {
		TestServer.port();
		int before = openSockets();
		BlockingQueue<String> first = new LinkedBlockingQueue<>();
		BlockingQueue<String> second = new LinkedBlockingQueue<>();
		BlockingQueue<String> anonymous = new LinkedBlockingQueue<>();
		Session byHeader = connect("", TestServer.login(), first);
		Session byQuery = connect("?X-Access-Token=" + TestServer.login(), null, second);
		Session withoutToken = connect("", null, anonymous);
		// Three clients connect but only two are counted, so the socket without a token is not
		// registered.
		awaitOpenSockets(before + 2);

		byHeader.getBasicRemote().sendText("HeartBeat");
		assertEquals("HeartBeat", first.poll(5, TimeUnit.SECONDS));
		// Nothing arrives within 300 ms, so the heartbeat was echoed only to its sender.
		assertNull(second.poll(300, TimeUnit.MILLISECONDS));

		byQuery.getBasicRemote().sendText("hello");
		assertEquals("hello", first.poll(5, TimeUnit.SECONDS));
		assertEquals("hello", second.poll(5, TimeUnit.SECONDS));
		// Text from a tokened socket reaches both tokened sockets but not the anonymous one.
		assertNull(anonymous.poll(300, TimeUnit.MILLISECONDS));
		withoutToken.getBasicRemote().sendText("anonymous");
		// Text from the anonymous socket is not delivered to the first tokened socket.
		assertNull(first.poll(300, TimeUnit.MILLISECONDS));

		byHeader.close();
		awaitOpenSockets(before + 1);
		byQuery.close();
		withoutToken.close();
		awaitOpenSockets(before);
	}

	@Test
	void aFailingReceiverDoesNotStopTheBroadcast() {
		String token = TestServer.login();
		List<String> sent = new ArrayList<>();
		try {
			WebSocketModel failing = open(token, null);
			WebSocketModel receiving = open(token, sent);
			receiving.onMessage("hello", null);
			// Even with one socket whose sends throw, the recording socket still receives the
			// text.
			assertEquals(Collections.singletonList("hello"), sent);
			failing.onClose();
			receiving.onClose();
		} finally {
			// Clears the thread-local state set by login and open so later tests on this thread do
			// not inherit it.
			ThreadLocalManager.clear();
		}
	}

	@Test
	void closeRemovesASocketOfALaterDataArea() {
		// Creates a second data area on its own in-memory H2 database through the service, then
		// logs in to it with the X-Data-Area header.
		TestServer.post("/service/DataAreaService/createDataArea", "[\"ws_area\",\"WebSocket\",\"jdbc:h2:mem:erp_ws;DB_CLOSE_DELAY=-1\",\"sa\",\"\"]",
				Collections.emptyMap());
		String cookie = TestServer.post("/service/UserSessionService/login", "[\"admin\",\"admin\",{},\"ws_area\"]",
				Collections.singletonMap("X-Data-Area", "ws_area")).cookie;
		WebSocketManager manager = ObjectContainer.getInstance(WebSocketManager.class, "ws_area");
		try {
			// Set on this thread before open so the socket registers under ws_area, as the next
			// assert checks.
			DataAreaHelper.setCurrentDataArea("ws_area");
			WebSocketModel model = open(cookie.substring("X-Access-Token=".length(), cookie.indexOf(';')), new ArrayList<>());
			assertTrue(manager.getWebSocketSet().contains(model));
			// Closing removes the socket from the manager of the area it was opened in.
			model.onClose();
			assertFalse(manager.getWebSocketSet().contains(model));
		} finally {
			ThreadLocalManager.clear();
		}
	}
}
