/*
 * Exercises the user session manager on the running test server. It checks how a session id is
 * resolved across per-type stores, extension providers, a WebSocket endpoint's token and the
 * thread's own session id. It also checks that lambda listeners skip events of other types and
 * that the manager's timer evicts idle sessions. Sessions registered here are removed in finally
 * blocks and thread-local state is cleared, since the manager and store are shared with other
 * tests.
 */
package dravedor.erp.framework.security;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.TestServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.core.WebSocketContextHolder;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.event.UserSessionDestroyedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.sessionstore.UserSessionStore;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.websocket.server.ServerEndpointConfig;

import org.junit.jupiter.api.Test;

class UserSessionManagerImplTest {

	@Test
	void sessionsAreLookedUpByTypeThenExtensionsThenWebSocketToken() {
		TestServer.port();
		UserSessionManager manager = DataAreaHelper.getInstance(UserSessionManager.class);
		// The ids are chosen so that "service_user_lookup" shares text with both yet matches
		// neither, showing lookup is by exact id.
		UserSession service = new UserSession(SessionType.Service, "service_lookup", "admin");
		UserSession user = new UserSession(SessionType.User, "user_lookup", "admin");
		manager.registerNewSession(service);
		manager.registerNewSession(user);
		try {
			assertSame(service, manager.getSession("service_lookup"));
			assertSame(user, manager.getSession("user_lookup"));
			assertNull(manager.getSession("service_user_lookup"));
			// getSessions answers only the sessions of the given type.
			assertTrue(manager.getSessions(SessionType.Service).containsKey("service_lookup"));
			assertFalse(manager.getSessions(SessionType.Service).containsKey("user_lookup"));
			// The constructor itself rejects this Service session, and the exception carries the
			// WARN type.
			assertEquals(ERPExceptionType.WARN, assertThrows(ERPException.class,
					() -> new UserSession(SessionType.Service, "lookup", "admin")).getExceptionType());

			// an extension provider is asked after the built-in ones
			UserSession extension = new UserSession(SessionType.User, "ext_lookup", "guest");
			// The provider is registered on the shared provider manager and never removed; it
			// answers only for "ext_lookup", and as current session only while the thread property
			// ext_current is set.
			ObjectContainer.getInstance(UserSessionProviderManager.class).addExtendsionSessionProvider(new ExtensionUserSessionProvider() {
				public UserSession getCurrentUserSession() {
					return ThreadLocalManager.getProperty("ext_current") == null ? null : extension;
				}

				public UserSession getUserSession(String sessionId) {
					return "ext_lookup".equals(sessionId) ? extension : null;
				}
			});
			// This id is in no built-in store, so the manager falls back to the extension
			// provider.
			assertSame(extension, manager.getSession("ext_lookup"));
			ThreadLocalManager.setProperty("ext_current", true);
			assertSame(extension, manager.getCurrentSession());
			// Clearing turns the provider off again, so it cannot answer the WebSocket checks
			// below.
			ThreadLocalManager.clear();

			// a WebSocket's token, then the thread's service session before all
			ServerEndpointConfig config = ServerEndpointConfig.Builder.create(Object.class, "/ws").build();
			// The endpoint config's X-Access-Token user property carries a session id; with no
			// session id on the thread, the manager resolves the current session from it.
			config.getUserProperties().put("X-Access-Token", "user_lookup");
			WebSocketContextHolder.setEndpointConfig(config);
			assertSame(user, manager.getCurrentSession());
			// Once the thread has its own session id, it wins over the WebSocket token.
			ThreadLocalManager.setDravedorSessionId("service_lookup");
			assertSame(service, manager.getCurrentSession());
		} finally {
			// Clears the endpoint state too, so later tests on this thread inherit nothing.
			ThreadLocalManager.clear();
			manager.removeSession(service);
			manager.removeSession(user);
		}
		// After removal the id no longer resolves, and the extension provider does not answer for
		// it either.
		assertNull(manager.getSession("user_lookup"));
	}

	@Test
	void aLambdaListenerSkipsEventsOfAnotherType() {
		List<UserSessionDestroyedEvent> received = new CopyOnWriteArrayList<>();
		// The cast gives the method reference its generic target, and the helper must skip events
		// of other types: received::add never sees the SolutionUnLoadedEvent and nothing is
		// thrown.
		ApplicationEventHelper.addApplicationListener((ApplicationListener<UserSessionDestroyedEvent>) received::add);
		assertDoesNotThrow(() -> ApplicationEventHelper.publishApplicationEvent(new SolutionUnLoadedEvent("lambda")));
		UserSessionDestroyedEvent event = new UserSessionDestroyedEvent(new UserSession(SessionType.User, "lambda_session", "admin"));
		ApplicationEventHelper.publishApplicationEvent(event);
		// Only the destroyed event arrives, exactly once.
		assertEquals(Collections.singletonList(event), received);
	}

	@Test
	void theTimerKicksOffIdleSessions() throws Exception {
		TestServer.port();
		List<String> destroyed = new CopyOnWriteArrayList<>();
		ApplicationEventHelper.addApplicationListener(
				(ApplicationListener<UserSessionDestroyedEvent>) event -> destroyed.add(event.getUserSession().getUserSessionId()));
		UserSessionStore store = ObjectContainer.getInstance(UserSessionStore.class);
		UserSession idle = new UserSession(SessionType.User, "idle_session", "admin");
		// Idle gets a one-unit auto-logout and a last call two minutes (120000 ms) ago; kept has
		// the same last call but keeps the default auto-logout and must survive.
		idle.setAutoLogout(1);
		idle.setLastCallSuffix(System.currentTimeMillis() - 120_000);
		UserSession kept = new UserSession(SessionType.User, "kept_session", "admin");
		kept.setLastCallSuffix(System.currentTimeMillis() - 120_000);
		store.addUserSession(idle);
		store.addUserSession(kept);

		// Constructing a manager starts its timer; the instance is dropped and only the timer's
		// work is observed.
		new UserSessionManagerImpl();
		// Polls at most 100 times, 50 ms apart (about five seconds), and stops as soon as idle is
		// gone.
		for (int i = 0; i < 100 && store.getUserSession("idle_session") != null; i++) {
			Thread.sleep(50);
		}
		assertNull(store.getUserSession("idle_session"));
		// Eviction must also publish a destroyed event with the session's id.
		assertTrue(destroyed.contains("idle_session"));
		assertNotNull(store.getUserSession("kept_session"));
		// Kept is removed by hand, since it is still in the shared store.
		store.removeUserSession("kept_session");
	}
}
