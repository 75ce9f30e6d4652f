/*
 * Process-wide cache keyed by a class and a string. All callers share one static concurrent map;
 * ServiceServlet reads the compressed GOT bytes from it under GOTManager and "GOTBytes".
 */
package dravedor.erp.framework.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 *  全局缓存，按类型与键存放
 */
public class CacheHelper {
	private static final Map<String, Object> globalCache = new ConcurrentHashMap<>();

	public static void putGlobalCache(Class<?> type, String key, Object value) {
		// ConcurrentHashMap rejects null values, so putting null throws NullPointerException
		// instead of clearing the entry; use removeGlobalCache to clear one.
		globalCache.put(getCacheKey(type, key), value);
	}

	public static Object getGlobalCache(Class<?> type, String key) {
		return globalCache.get(getCacheKey(type, key));
	}

	public static void removeGlobalCache(Class<?> type, String key) {
		globalCache.remove(getCacheKey(type, key));
	}

	private static String getCacheKey(Class<?> type, String key) {
		// Example: GOTManager.class with key "GOTBytes" gives
		// "dravedor.erp.gotmodel.gotnode.GOTManager:GOTBytes", so the same key under two classes
		// maps to two entries.
		return type.getName() + ":" + key;
	}
}
