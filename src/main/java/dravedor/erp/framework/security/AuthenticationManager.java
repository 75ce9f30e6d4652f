/*
 * Authenticates a user by password, or maps a token to a user id.
 */
package dravedor.erp.framework.security;

/**
 * 用户认证
 */
public interface AuthenticationManager {
	void login(String userId, String password);

	String loginByToken(String token);
}
