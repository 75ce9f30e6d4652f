/*
 * One static cached thread pool shared by all callers: idle threads are reused and new ones are
 * created without a fixed limit.
 */
package dravedor.erp.framework.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/*
 *  共享的缓存线程池（守护线程）
 */
public class ExecutorServiceUtils {
	private static final ExecutorService executorService = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Dravedor Service Thread");
		// Daemon threads do not keep the JVM running, so unfinished tasks may be cut off at exit.
		thread.setDaemon(true);
		return thread;
	});

	public static <T> Future<T> submit(Callable<T> task) {
		return executorService.submit(task);
	}
}
