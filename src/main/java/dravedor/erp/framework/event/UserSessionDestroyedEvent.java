/*
 * Immutable event carrying the user session that has been destroyed.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.security.UserSession;

public class UserSessionDestroyedEvent {
	private final UserSession userSession;

	public UserSessionDestroyedEvent(UserSession userSession) {
		this.userSession = userSession;
	}

	public UserSession getUserSession() {
		return userSession;
	}
}
