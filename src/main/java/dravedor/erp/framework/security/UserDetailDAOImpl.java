/*
 * Reads one user from the SysUser table of the thread's current data area; null when no row
 * matches, and SQL errors become ERPException naming the user.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * 从当前数据分区的SysUser表读取用户信息，用户组以逗号分隔
 */
public class UserDetailDAOImpl implements UserDetailDAO {

	@Override
	public UserDetail loadUserById(String userId) {
		try (Connection connection = DataAreaHelper.getCurrentConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT UserId, UserName, UserGroups FROM SysUser WHERE UserId = ?")) {
			statement.setString(1, userId);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (!resultSet.next()) {
					return null;
				}
				// UserGroups is split on commas and each piece stripped, and a null column gives
				// an empty list: " admin,,sales " gives [admin, sales]. The result is a fixed-size
				// list.
				return new UserDetail(resultSet.getString(1), resultSet.getString(2),
						Arrays.asList(StringUtils.stripAll(StringUtils.split(StringUtils.defaultString(resultSet.getString(3)), ","))));
			}
		} catch (SQLException e) {
			throw new ERPException(String.format("读取用户%s错误", userId), e);
		}
	}
}
