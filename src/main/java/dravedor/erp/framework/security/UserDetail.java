/*
 * Immutable holder of a user's id, name and group names; the group list is kept as given, not
 * copied.
 */
package dravedor.erp.framework.security;

import java.util.List;

/**
 * 用户信息
 */
public class UserDetail {
	private final String userId;
	private final String userName;
	private final List<String> userGroups;

	public UserDetail(String userId, String userName, List<String> userGroups) {
		this.userId = userId;
		this.userName = userName;
		this.userGroups = userGroups;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public List<String> getUserGroups() {
		return userGroups;
	}
}
