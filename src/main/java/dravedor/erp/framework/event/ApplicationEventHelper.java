/*
 * Keeps a global list of listeners and delivers each published event synchronously, in
 * registration order, to each listener whose declared event type accepts it.
 */
package dravedor.erp.framework.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.core.GenericTypeResolver;

/*
 *  应用程序事件：按登记顺序通知能接收该事件类型的监听器
 */
public class ApplicationEventHelper {
	/**
	 * Copy-on-write, so a listener added during publishing is not seen by the loop already
	 * running.
	 */
	private static final List<ApplicationListener<?>> listeners = new CopyOnWriteArrayList<>();

	public static void addApplicationListener(ApplicationListener<?> listener) {
		listeners.add(listener);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void publishApplicationEvent(Object event) {
		for (ApplicationListener listener : listeners) {
			// Null for lambdas and raw implementations, so such listeners are called anyway and
			// the catch below filters mismatches.
			Class<?> eventType = GenericTypeResolver.resolveTypeArgument(listener.getClass(), ApplicationListener.class);
			if (eventType == null || eventType.isInstance(event)) {
				try {
					listener.onApplicationEvent(event);
				} catch (ClassCastException e) {
					// 类型无法解析的监听器（如 lambda）不接收该事件
					if (e.getMessage() == null || !e.getMessage().contains(event.getClass().getName())) {
						throw e;
					}
				}
			}
		}
	}
}
