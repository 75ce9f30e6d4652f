/*
 * Wraps ThreadLocalManager's property storage with one fixed key and the EndpointConfig type, so
 * callers need neither the key nor a cast.
 */
package dravedor.erp.framework.core;

import javax.websocket.EndpointConfig;

/*
 *  当前线程的WebSocket端点配置，保存在线程变量中，随ThreadLocalManager.clear()一并清除
 */
public class WebSocketContextHolder {
	private static final String ENDPOINT_CONFIG = "Dravedor_WebSocket_EndpointConfig";

	public static void setEndpointConfig(EndpointConfig endpointConfig) {
		ThreadLocalManager.setProperty(ENDPOINT_CONFIG, endpointConfig);
	}

	public static EndpointConfig getEndpointConfig() {
		return (EndpointConfig) ThreadLocalManager.getProperty(ENDPOINT_CONFIG);
	}
}
