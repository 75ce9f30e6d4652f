/*
 * Looks up a user's details by user id.
 */
package dravedor.erp.framework.security;

/**
 * 用户信息数据访问
 */
public interface UserDetailDAO {
	UserDetail loadUserById(String userId);
}
