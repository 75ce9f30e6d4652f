package dravedor.erp.framework.core;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.TestServer;
import dravedor.erp.framework.data.DataAreaHelper;

import java.net.URI;
import java.util.Collections;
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
import javax.websocket.Session;

import org.junit.jupiter.api.Test;

class WebSocketModelTest {

	private static Session connect(String query, String headerToken, BlockingQueue<String> received) throws Exception {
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

	private static int openSockets() {
		return DataAreaHelper.getInstance(WebSocketManager.class).getWebSocketSet().size();
	}

	private static void awaitOpenSockets(int expected) throws InterruptedException {
		for (int i = 0; i < 100 && openSockets() != expected; i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, openSockets());
	}

	@Test
	void tokenHeartbeatBroadcastAndClose() throws Exception {
		int before = openSockets();
		BlockingQueue<String> first = new LinkedBlockingQueue<>();
		BlockingQueue<String> second = new LinkedBlockingQueue<>();
		BlockingQueue<String> anonymous = new LinkedBlockingQueue<>();
		Session byHeader = connect("", TestServer.login(), first);
		Session byQuery = connect("?X-Access-Token=" + TestServer.login(), null, second);
		Session withoutToken = connect("", null, anonymous);
		awaitOpenSockets(before + 2);

		byHeader.getBasicRemote().sendText("HeartBeat");
		assertEquals("HeartBeat", first.poll(5, TimeUnit.SECONDS));
		assertNull(second.poll(300, TimeUnit.MILLISECONDS));

		byQuery.getBasicRemote().sendText("hello");
		assertEquals("hello", first.poll(5, TimeUnit.SECONDS));
		assertEquals("hello", second.poll(5, TimeUnit.SECONDS));
		assertNull(anonymous.poll(300, TimeUnit.MILLISECONDS));

		byHeader.close();
		awaitOpenSockets(before + 1);
		byQuery.close();
		withoutToken.close();
		awaitOpenSockets(before);
	}
}
