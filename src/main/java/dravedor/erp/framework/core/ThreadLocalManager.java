/*
 * Keeps a map of named values per thread, created lazily on first access, with typed helpers for
 * the session id and the trace id. Every accessor goes through getData, so a thread only ever sees
 * its own values.
 */
package dravedor.erp.framework.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ThreadLocalManager {
	
	private static final ThreadLocal<Map<String, Object>> threadLocal = new ThreadLocal<>();
	
	private static Map<String, Object> getData(){
		Map<String, Object> map = threadLocal.get();
		if (map == null){
			// The map is created once per thread and stored, so later calls on that thread reuse
			// it.
			map = Collections.synchronizedMap(new HashMap<String, Object>());
			threadLocal.set(map);
		}
		return map;
	}
	
	public static Object getProperty(String key){
		Map<String, Object> map = getData();
		return map.get(key);
	}
	
	public static void setProperty(String key, Object value){
		Map<String, Object> map = getData();
		map.put(key, value);
	}
	
	public static void removeProperty(String key){
		Map<String, Object> map = getData();
		map.remove(key);
	}
	
	public static void clear(){
		// Replaces the thread's map with a new empty one, so after clear the thread still holds a
		// map, and all earlier keys are gone.
		threadLocal.set(Collections.synchronizedMap(new HashMap<String, Object>()));
	}
	
	public static void setDravedorSessionId(String dravedorSessionId){
		setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, dravedorSessionId);
	}
	
	public static void removeDravedorSessionId(){
		removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
	}
	
	public static String getDravedorSessionId(){
		return (String)getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
	}
	
	public static void setTraceId(String traceId){
		// The trace id uses a literal key, while the session id uses the ThreadConstants key.
		setProperty("Dravedor_Trace_Id", traceId);
	}
	
	public static String getTraceId(){
		return (String)getProperty("Dravedor_Trace_Id");
	}

}
