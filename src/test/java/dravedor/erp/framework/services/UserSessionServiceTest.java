/*
 * Calls the user session service over HTTP on the test server, and in-process for code login. It
 * covers password login writing a login log row and setting an X-Access-Token cookie, and reading
 * the current session by cookie or by header. It also covers logout publishing a destroyed event
 * and expiring the cookie, kick-off, refused logins, token login keeping client parameters, and
 * code login needing a bound request. count and execute run SQL on the current data area's
 * connection.
 */
package dravedor.erp.framework.services;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.TestServer;
import dravedor.erp.TestServer.Answer;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.UserSessionDestroyedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class UserSessionServiceTest {
	private static final String LOGIN = "/service/UserSessionService/login";
	private static final String CURRENT = "/service/UserSessionService/getCurrentUserSession";

	/**
	 * Passes the token as a header instead of a cookie.
	 */
	private static Map<String, String> token(String token) {
		return Collections.singletonMap("X-Access-Token", token);
	}

	/**
	 * Reads the first column of the first row, so it suits one-row queries such as COUNT(*); all
	 * three resources are closed afterwards.
	 */
	private static int count(String sql) throws Exception {
		try (Connection connection = DataAreaHelper.getCurrentConnection(); Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(sql)) {
			resultSet.next();
			return resultSet.getInt(1);
		}
	}

	private static void execute(String sql) throws Exception {
		try (Connection connection = DataAreaHelper.getCurrentConnection(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	@Test
	void loginCurrentSessionLogoutAndKickOff() throws Exception {
		TestServer.port();
		// The count is taken before logging in so that rows from earlier logins do not matter.
		int logRows = count("SELECT COUNT(*) FROM SysUserLoginLog WHERE UserId = 'admin'");
		Answer login = TestServer.post(LOGIN, "[\"admin\",\"admin\",{\"browserInfo\":\"test\"},\"default\"]", Collections.emptyMap());
		assertEquals(200, login.status);
		assertTrue(login.cookie.startsWith("X-Access-Token="));
		// The token is the cookie value up to the first ';', so "X-Access-Token=abc; Path=/" gives
		// "abc".
		String token = login.cookie.substring("X-Access-Token=".length(), login.cookie.indexOf(';'));
		assertEquals(logRows + 1, count("SELECT COUNT(*) FROM SysUserLoginLog WHERE UserId = 'admin'"));

		// by cookie and by header
		JSONObject current = JSONObject.parseObject(TestServer.post(CURRENT, "[]", Collections.singletonMap("Cookie", "X-Access-Token=" + token)).body);
		assertEquals("admin", current.getString("userId"));
		assertEquals("[\"admin\"]", current.getJSONArray("userGroups").toJSONString());
		assertEquals(token, JSONObject.parseObject(TestServer.post(CURRENT, "[]", token(token)).body).getString("userSessionId"));

		List<String> destroyed = new CopyOnWriteArrayList<>();
		// Registered after login, so only logout's destruction is recorded; the listener stays
		// registered.
		ApplicationEventHelper.addApplicationListener(
				(ApplicationListener<UserSessionDestroyedEvent>) event -> destroyed.add(event.getUserSession().getUserSessionId()));
		Answer logout = TestServer.post("/service/UserSessionService/logout", "[]", Collections.singletonMap("Cookie", "X-Access-Token=" + token));
		// Max-Age=0 tells the client to delete the cookie.
		assertTrue(logout.cookie.contains("Max-Age=0"), logout.cookie);
		assertEquals(Collections.singletonList(token), destroyed);
		// An ended session yields an empty JSON object, not an error.
		assertEquals("{}", TestServer.post(CURRENT, "[]", token(token)).body);

		String other = TestServer.login();
		// Kick-off names the session by id and sends no token.
		TestServer.post("/service/UserSessionService/kickOffSession", "[\"" + other + "\"]", Collections.emptyMap());
		assertEquals("{}", TestServer.post(CURRENT, "[]", token(other)).body);
	}

	@Test
	void wrongPasswordAndUnknownTokenAreRefused() {
		// A wrong password gives status 500, the message in the body and no cookie.
		Answer wrong = TestServer.post(LOGIN, "[\"admin\",\"nope\",{},\"default\"]", Collections.emptyMap());
		assertEquals(500, wrong.status);
		assertTrue(wrong.body.contains("用户名或密码错误"), wrong.body);
		assertNull(wrong.cookie);
		// This token is not in SysUserToken, so no user id is found and the call fails with
		// exactly this message.
		Answer unknown = TestServer.post("/service/UserSessionService/loginByToken", "[\"no-such-token\",{},\"default\"]", Collections.emptyMap());
		assertEquals(500, unknown.status);
		assertEquals("UserId不允许为空", unknown.body);
	}

	@Test
	void loginByTokenKeepsClientParameters() throws Exception {
		TestServer.port();
		// MERGE with KEY(Token) updates an existing row, so reruns do not hit a duplicate key.
		execute("MERGE INTO SysUserToken (Token, UserId) KEY(Token) VALUES ('token-1', 'admin')");
		Answer login = TestServer.post("/service/UserSessionService/loginByToken", "[\"token-1\",{\"clientParameters\":\"a=1\"},\"default\"]", Collections.emptyMap());
		assertEquals(200, login.status, login.body);
		String token = login.cookie.substring("X-Access-Token=".length(), login.cookie.indexOf(';'));
		// The clientParameters value from the second argument must end up as a property of the
		// stored session.
		assertEquals("a=1", ObjectContainer.getInstance(dravedor.erp.framework.security.sessionstore.UserSessionStore.class)
				.getUserSession(token).getProperty("clientParameters"));
	}

	@Test
	void loginByCodeNeedsARequest() {
		TestServer.port();
		UserSessionService service = ObjectContainer.getInstance(UserSessionService.class);
		try {
			// With no request bound to HttpContext, code login fails even though the resolver
			// returns a user.
			assertThrows(ERPException.class, () -> service.loginByCode("code-7", code -> "admin"));
			// The proxy request returns 0 for int methods and null for every other method; a null
			// from an int method would fail when unboxed.
			HttpContext.bind((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null), null);
			// The resolver maps only "code-7" to admin.
			service.loginByCode("code-7", code -> "code-7".equals(code) ? "admin" : null);
			assertEquals("admin", UserSession.current().getUserId());
			// A resolver that returns null refuses the login.
			assertThrows(ERPException.class, () -> service.loginByCode("code-8", code -> null));
		} finally {
			// Unbinding and clearing keep the fake request and the new session from leaking to
			// other tests on this thread.
			HttpContext.unbind();
			ThreadLocalManager.clear();
		}
	}
}
