/*
 * Tests SysDateTimeHelper parsing, adding time, the shared null timestamp and the current time. It
 * also checks that ThreadLocalManager values belong only to the thread that set them.
 */
package dravedor.erp.gotmodel.util;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;

import java.sql.Timestamp;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class SysDateTimeHelperTest {

	@Test
	void valueOfAddAndNull() {
		Timestamp timestamp = SysDateTimeHelper.valueOf("2026-01-31 10:00:00");
		// 90,000,000 ms is 25 hours, so 10:00 on Jan 31 becomes 11:00 on Feb 1, across the month
		// end.
		assertEquals(Timestamp.valueOf("2026-02-01 11:00:00"), SysDateTimeHelper.add(timestamp, 90_000_000L));
		// A date-only string parses to midnight.
		assertEquals(Timestamp.valueOf("2026-01-31 00:00:00"), SysDateTimeHelper.valueOf("2026-01-31"));
		assertEquals(Timestamp.valueOf("2026-01-31 10:00:00.25"), SysDateTimeHelper.valueOf("2026-01-31 10:00:00.25"));
		// A blank string returns the same null instance, not an equal copy.
		assertSame(SysDateTimeHelper.dateTimeNull(), SysDateTimeHelper.valueOf(" "));
		assertEquals(-1, SysDateTimeHelper.dateTimeNull().getTime());
		// The null sentinel has time -1 and rejects setTime with ERPException.
		assertThrows(ERPException.class, () -> SysDateTimeHelper.dateTimeNull().setTime(0));
		assertThrows(ERPException.class, () -> SysDateTimeHelper.valueOf("31/01/2026"));
		assertTrue(Math.abs(SysDateTimeHelper.dateTimeNow().getTime() - System.currentTimeMillis()) < 1000);
	}

	@Test
	void threadLocalsArePerThread() throws Exception {
		ThreadLocalManager.setProperty("key", "value");
		ThreadLocalManager.setDravedorSessionId("service_1");
		ThreadLocalManager.setTraceId("trace-1");
		assertEquals("value", ThreadLocalManager.getProperty("key"));
		assertEquals("service_1", ThreadLocalManager.getDravedorSessionId());
		assertEquals("trace-1", ThreadLocalManager.getTraceId());
		// The async supplier runs on a pool thread, which does not see the property set on this
		// thread.
		assertNull(CompletableFuture.supplyAsync(() -> ThreadLocalManager.getProperty("key")).get());
		ThreadLocalManager.removeDravedorSessionId();
		assertNull(ThreadLocalManager.getDravedorSessionId());
		// clear() also drops plain properties, not just the session id.
		ThreadLocalManager.clear();
		assertNull(ThreadLocalManager.getProperty("key"));
	}
}
