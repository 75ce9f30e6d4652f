/*
 * Tracks WebSocket connections in a copy-on-write set. Iteration runs on a snapshot and does not
 * throw when connections are added or removed meanwhile.
 */
package dravedor.erp.framework.core;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/*
 *  数据分区的WebSocket连接管理
 */
public class WebSocketManager {
	private final Set<WebSocketModel> webSocketSet = new CopyOnWriteArraySet<>();

	public void addWebSocket(WebSocketModel webSocket) {
		webSocketSet.add(webSocket);
	}

	public void removeWebSocket(WebSocketModel webSocket) {
		webSocketSet.remove(webSocket);
	}

	public Set<WebSocketModel> getWebSocketSet() {
		// A read-only view of the live set, not a copy.
		return Collections.unmodifiableSet(webSocketSet);
	}
}
