/*
 * Static registry of implementation instances, keyed by type and an optional name, so components
 * can find each other without holding references. ErpServer fills it during boot.
 */
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 *  对象容器：按类型（及名称）登记实现实例
 */
public final class ObjectContainer {
	private static final Map<String, Object> instances = new ConcurrentHashMap<>();

	private ObjectContainer() {
	}

	public static <T> T getInstance(Class<T> type) {
		return getInstance(type, null);
	}

	public static <T> T getInstance(Class<T> type, String name) {
		// Returns null when nothing is registered under that key.
		return type.cast(instances.get(getKey(type, name)));
	}

	public static <T> void register(Class<T> type, T instance) {
		register(type, null, instance);
	}

	public static <T> void register(Class<T> type, String name, T instance) {
		// 登记为空即移除
		if (instance == null) {
			instances.remove(getKey(type, name));
		} else {
			instances.put(getKey(type, name), instance);
		}
	}

	private static String getKey(Class<?> type, String name) {
		// Example: DataAreaFactory.class with no name gives the full class name; with name "x" it
		// gives that name plus "#x", so named and unnamed entries stay apart.
		return name == null ? type.getName() : type.getName() + "#" + name;
	}
}
