/*
 * Authenticates against the SysUser and SysUserToken tables of the thread's current data area,
 * each check being one parameterized query on a new connection.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.LoginFailException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 以当前数据分区的SysUser、SysUserToken表认证用户
 */
public class AuthenticationManagerImpl implements AuthenticationManager {

	@Override
	public void login(String userId, String password) {
		// A match needs a row holding both the user id and the exact stored password value. No row
		// throws LoginFailException, while database errors throw a plain ERPException.
		if (queryUserId("SELECT UserId FROM SysUser WHERE UserId = ? AND Password = ?", userId, password) == null) {
			throw new LoginFailException(String.format("用户%s登录失败：用户名或密码错误", userId));
		}
	}

	@Override
	public String loginByToken(String token) {
		// The token's user id, or null when no row has it; unlike login it does not throw on
		// failure.
		return queryUserId("SELECT UserId FROM SysUserToken WHERE Token = ?", token);
	}

	private String queryUserId(String sql, String... parameters) {
		try (Connection connection = DataAreaHelper.getCurrentConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setString(i + 1, parameters[i]);
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				// Only the first column of the first row is read; further matches are ignored.
				return resultSet.next() ? resultSet.getString(1) : null;
			}
		} catch (SQLException e) {
			throw new ERPException("用户认证错误", e);
		}
	}
}
