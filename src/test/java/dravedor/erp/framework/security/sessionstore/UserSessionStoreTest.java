package dravedor.erp.framework.security.sessionstore;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.TestServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class UserSessionStoreTest {

	/**
	 * Lists the id of every stored session, including any left by other tests, so callers check
	 * containment only.
	 */
	private static List<String> ids(UserSessionStore store) {
		return store.getUserSessions().stream().map(UserSession::getUserSessionId).collect(Collectors.toList());
	}

	/** add two, get one, list both, remove one */
	private static void addGetListRemove(UserSessionStore store) {
		// A random prefix keeps these ids apart from sessions left in shared stores such as the
		// database or Redis.
		String prefix = "test_" + UUID.randomUUID() + "_";
		UserSession first = new UserSession(SessionType.User, prefix + "1", "admin");
		// Only the first session gets a group; the read-back then checks its user id.
		first.addUserGroup("admin");
		store.addUserSession(first);
		store.addUserSession(new UserSession(SessionType.User, prefix + "2", "guest"));
		try {
			assertEquals("admin", store.getUserSession(prefix + "1").getUserId());
			assertTrue(ids(store).containsAll(java.util.Arrays.asList(prefix + "1", prefix + "2")));
		} finally {
			store.removeUserSession(prefix + "1");
			store.removeUserSession(prefix + "2");
		}
		// After removal the session must be gone from the full listing as well.
		assertFalse(ids(store).contains(prefix + "1"));
	}

	@Test
	void memoryStore() {
		addGetListRemove(new UserSessionStoreMemoryImpl());
	}

	@Test
	void jdbcStore() {
		TestServer.port();
		// The DAO is registered before the store is built, and only once the test server is up.
		ObjectContainer.register(UserSessionStoreDAO.class, new UserSessionStoreDAOImpl());
		UserSessionStoreJDBCImpl store = new UserSessionStoreJDBCImpl();
		addGetListRemove(store);
		// An unknown id gives null rather than an exception.
		assertNull(store.getUserSession("no_such_session"));
		UserSession session = new UserSession(SessionType.User, "jdbc_twice", "admin");
		store.addUserSession(session);
		try {
			// A second add of the same id is refused instead of overwriting.
			assertThrows(ERPException.class, () -> store.addUserSession(session));
		} finally {
			store.removeUserSession("jdbc_twice");
		}
	}

	/**
	 * INFO stats holds a line like "total_connections_received:42" ending in a carriage return;
	 * the number between the colon and the \r is parsed.
	 */
	private static long connectionsReceived(Jedis jedis) {
		String stats = jedis.info("stats");
		int start = stats.indexOf("total_connections_received:") + "total_connections_received:".length();
		return Long.parseLong(stats.substring(start, stats.indexOf('\r', start)));
	}

	@Test
	void redisStoreRefusesASecondAddAndKeepsItsConnections() {
		UserSessionStoreRedisImpl store = new UserSessionStoreRedisImpl("127.0.0.1", 6379, null);
		addGetListRemove(store);
		UserSession session = new UserSession(SessionType.User, "test_" + UUID.randomUUID(), "admin");
		store.addUserSession(session);
		try {
			assertThrows(ERPException.class, () -> store.addUserSession(session));
		} finally {
			store.removeUserSession(session.getUserSessionId());
		}
		// pooled: reads reuse the connection taken before
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			long before = connectionsReceived(jedis);
			for (int i = 0; i < 5; i++) {
				store.getUserSessions();
			}
			// Five listings that open fewer than five new connections show that the store reuses
			// pooled connections.
			assertTrue(connectionsReceived(jedis) - before < 5);
		}
	}

	@Test
	void serializerRoundTrip() {
		UserSession session = new UserSession(SessionType.User, "round_trip", "admin");
		session.setUserName("Admin");
		session.addUserGroup("admin");
		session.addUserGroup("sales");
		// Every field set here is compared after the round trip, including the timing fields and
		// the property map.
		session.setProperty("Dravedor_ERP_Data_Area", "default");
		session.setAutoLogout(30);
		session.setLastCallPrefix(1000);
		session.setLastCallSuffix(2000);
		UserSessionRedisSerializer serializer = new UserSessionRedisSerializer();
		UserSession copy = serializer.deserialize(serializer.serialize(session));
		assertEquals("Admin", copy.getUserName());
		assertEquals(session.getUserGroups(), copy.getUserGroups());
		assertEquals(session.getPropertys(), copy.getPropertys());
		assertEquals(session.getLoginDate(), copy.getLoginDate());
		assertEquals(1000, copy.getLastCallPrefix());
		assertEquals(2000, copy.getLastCallSuffix());
		assertEquals(30, copy.getAutoLogout());
		// Deserializing null gives null.
		assertNull(serializer.deserialize(null));
	}
}
