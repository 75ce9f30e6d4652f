/*
 * Drives the data area service over HTTP: lists areas, creates a second one on its own in-memory
 * H2 database, logs in to it, then checks duplicate creation, disable and enable, and an unknown
 * area.
 */
package dravedor.erp.framework.services;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.TestServer;
import dravedor.erp.TestServer.Answer;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class DataAreaServiceTest {

	/**
	 * Posts a JSON argument array to /service/DataAreaService/<method> with no extra headers.
	 */
	private static Answer call(String method, String args) {
		return TestServer.post("/service/DataAreaService/" + method, args, Collections.emptyMap());
	}

	@Test
	void createDisableAndEnableADataArea() {
		// The body holds the XML as a JSON string, so its quotes appear escaped as \".
		assertTrue(call("getDataAreas", "[]").body.contains("<dataArea id=\\\"default\\\"><label>Default</label></dataArea>"));
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
		String create = "[\"second\",\"Second\",\"jdbc:h2:mem:erp_second;DB_CLOSE_DELAY=-1\",\"sa\",\"\"]";
		assertEquals(200, call("createDataArea", create).status);
		assertTrue(call("getDataAreas", "[]").body.contains("second"));
		// its own database got the schema and the seeded admin
		Answer login = TestServer.post("/service/UserSessionService/login", "[\"admin\",\"admin\",{},\"second\"]",
				Collections.singletonMap("X-Data-Area", "second"));
		assertEquals(200, login.status, login.body);

		Answer taken = call("createDataArea", create);
		assertEquals(500, taken.status);
		assertEquals("数据分区second已存在", taken.body);

		call("disableDataArea", "[\"second\"]");
		// getDataAreaCollection leaves out a disabled area until it is enabled again.
		assertFalse(call("getDataAreaCollection", "[]").body.contains("second"));
		call("enableDataArea", "[\"second\"]");
		assertTrue(call("getDataAreaCollection", "[]").body.contains("second"));
		assertEquals("数据分区third不存在", call("enableDataArea", "[\"third\"]").body);
	}
}
