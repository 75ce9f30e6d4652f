/*
 * Runs code as a given user: it registers a temporary Service session, points the thread's session
 * id at it, and restores the caller's id afterwards. The async variants do the same on an executor
 * thread, carrying the caller's data area across.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.util.ExecutorServiceUtils;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/*
 *  以指定用户的服务会话执行服务
 */
public class ServiceDispatcher {

	public static void runService(String userId, Runnable runnable) {
		UserSessionManager userSessionManager = DataAreaHelper.getInstance(UserSessionManager.class);
		// Each run gets a unique id: "service_" followed by a random UUID.
		UserSession serviceSession = new UserSession(SessionType.Service, "service_" + UUID.randomUUID().toString(), userId);
		// Saved before the switch so nested calls restore the outer session id, even when it is
		// null.
		String callerSessionId = ThreadLocalManager.getDravedorSessionId();
		userSessionManager.registerNewSession(serviceSession);
		ThreadLocalManager.setDravedorSessionId(serviceSession.getUserSessionId());
		try {
			runnable.run();
		} finally {
			// Runs even when the runnable throws, so the temporary session never outlives the
			// call.
			userSessionManager.removeSession(serviceSession);
			ThreadLocalManager.setDravedorSessionId(callerSessionId);
		}
	}

	public static <T> CompletableFuture<T> supplyAsyncService(String userId, Supplier<T> supplier) {
		// 在线程池中沿用调用方的数据分区
		String dataArea = DataAreaHelper.getCurrentDataArea();
		return CompletableFuture.supplyAsync(() -> {
			try {
				DataAreaHelper.setCurrentDataArea(dataArea);
				// Carries the supplier's value out of the Runnable passed to runService. An
				// exception from the supplier completes the future exceptionally instead.
				AtomicReference<T> result = new AtomicReference<>();
				runService(userId, () -> result.set(supplier.get()));
				return result.get();
			} finally {
				// Clears the pool thread's variables, including the data area set above, before
				// the thread is reused.
				ThreadLocalManager.clear();
			}
		}, task -> ExecutorServiceUtils.submit(Executors.callable(task)));
	}

	public static CompletableFuture<Void> runAsyncService(String userId, Runnable runnable) {
		return supplyAsyncService(userId, () -> {
			runnable.run();
			return null;
		});
	}
}
