/*
 * Immutable event pairing a newly created user session with its client information; the map is
 * kept by reference, so later changes to it are visible to readers.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.security.UserSession;

import java.util.Map;

public class UserSessionCreatedEvent {
	private final UserSession userSession;
	private final Map<String, Object> clientInfo;

	public UserSessionCreatedEvent(UserSession userSession, Map<String, Object> clientInfo) {
		this.userSession = userSession;
		this.clientInfo = clientInfo;
	}

	public UserSession getUserSession() {
		return userSession;
	}

	public Map<String, Object> getClientInfo() {
		return clientInfo;
	}
}
