/*
 * Checks that the userSessionStore setting picks the JDBC or the Redis session store. It also
 * checks that an HTTP login stores its session there and that a later request carrying the token
 * finds it.
 */
package dravedor.erp.framework.core;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.TestServer;
import dravedor.erp.framework.security.sessionstore.UserSessionStore;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreJDBCImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreRedisImpl;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ErpServerTest {

	/** A login over HTTP lands in the store that setting userSessionStore picks. */
	private static void loginWithStore(String setting, Class<?> storeClass) {
		TestServer.port();
		// Keeps the store registered at boot so the finally block can put it back for other tests.
		UserSessionStore memory = ObjectContainer.getInstance(UserSessionStore.class);
		System.setProperty("userSessionStore", setting);
		try {
			UserSessionStore store = ErpServer.createUserSessionStore(ObjectContainer.getInstance(DravedorEnvironment.class));
			assertEquals(storeClass, store.getClass());
			// Registered before logging in so the login writes its session to this store.
			ObjectContainer.register(UserSessionStore.class, store);
			String token = TestServer.login();
			assertEquals("admin", store.getUserSession(token).getUserId());
			String current = TestServer.post("/service/UserSessionService/getCurrentUserSession", "[]",
					Collections.singletonMap("X-Access-Token", token)).body;
			assertTrue(current.contains("\"userSessionId\":\"" + token + "\""), current);
			// Removed so the session does not stay in the store after the test.
			store.removeUserSession(token);
		} finally {
			System.clearProperty("userSessionStore");
			ObjectContainer.register(UserSessionStore.class, memory);
		}
	}

	@Test
	void jdbcSessionStore() {
		loginWithStore("jdbc", UserSessionStoreJDBCImpl.class);
	}

	@Test
	void redisSessionStore() {
		loginWithStore("redis", UserSessionStoreRedisImpl.class);
	}
}
