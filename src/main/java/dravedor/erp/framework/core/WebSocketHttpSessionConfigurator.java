/*
 * During the WebSocket handshake, copies the caller's access token into the endpoint config's user
 * properties. It takes the token from the X-Access-Token header when present, otherwise from the
 * request parameter of the same name.
 */
package dravedor.erp.framework.core;

import java.util.List;
import java.util.Map;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/*
 *	WebSocket配置器
 *	握手时从请求头或请求参数中取访问token
 */
public class WebSocketHttpSessionConfigurator extends ServerEndpointConfig.Configurator {

	/*
	 * 	在每次WebSocket连接建立时都会被执行，在这里把访问token放入WebSocket会话的UserProperties
	 */
	@Override
	public void modifyHandshake(ServerEndpointConfig serverEndpointConfig, HandshakeRequest request,
			HandshakeResponse response) {
		// With no config, no request or no user-property map, nothing is copied.
		if (serverEndpointConfig == null || request == null) {
			return;
		}

		Map<String, Object> userProperties = serverEndpointConfig.getUserProperties();
		if(userProperties == null) {
			return;
		}

		// 赋值给WebSocket会话的UserProperties
		Map<String, List<String>> headers = request.getHeaders();
		// Only the first header value is used; a header with an empty value list falls through to
		// the parameter check, and a header hit returns so any parameter is ignored.
		if (headers != null && headers.containsKey("X-Access-Token")
				&& !headers.get("X-Access-Token").isEmpty()) {
			userProperties.put("X-Access-Token", headers.get("X-Access-Token").get(0));
			return;
		}

		Map<String, List<String>> parameters = request.getParameterMap();
		// If neither source carries the token, any value already stored under that key is left as
		// it was.
		if(parameters != null && parameters.containsKey("X-Access-Token")
				&& !parameters.get("X-Access-Token").isEmpty()) {
			userProperties.put("X-Access-Token", parameters.get("X-Access-Token").get(0));
			return;
		}
	}
}
