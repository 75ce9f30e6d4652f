/*
 * Writes the user login record to the current data area's database on a new connection; SQL errors
 * become ERPException.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/*
 *  业务日志：写入当前数据分区的数据库
 */
public class Log {

	// 用户登录日志
	public static void logUserLogin(String serverId, String dataArea, String userId, String userName, String sessionType,
			String sessionId, Date loginDate, String remoteAddr, String host, long port, String browser, String memo) {
		// Parameters are bound by position, so the setter indexes below must follow this column
		// list if a column is added or moved.
		String sql = "INSERT INTO SysUserLoginLog (ServerId, DataArea, UserId, UserName, SessionType, SessionId, LoginDate, RemoteAddr, Host, Port, Browser, Memo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// The row goes to the thread's current data area, not necessarily the one named by the
		// dataArea argument, which is only stored as a column.
		try (Connection connection = DataAreaHelper.getCurrentConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, serverId);
			statement.setString(2, dataArea);
			statement.setString(3, userId);
			statement.setString(4, userName);
			statement.setString(5, sessionType);
			statement.setString(6, sessionId);
			// loginDate must not be null; it is stored with millisecond precision from getTime().
			statement.setTimestamp(7, new Timestamp(loginDate.getTime()));
			statement.setString(8, remoteAddr);
			statement.setString(9, host);
			statement.setLong(10, port);
			statement.setString(11, browser);
			statement.setString(12, memo);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new ERPException("记录用户登录日志错误", e);
		}
	}
}
