/*
 * Persists user sessions in the SysUserSession table of the thread's current data area, one row
 * per session id, with the serialized session stored as UTF-8 text. Each operation opens its own
 * connection, so it runs in whatever area the thread is in at call time. There is no update, so
 * changing a stored session means a delete followed by an insert.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户会话存储数据持久层访问对象实现类：当前数据分区的SysUserSession表，会话以JSON保存
 */
public class UserSessionStoreDAOImpl implements UserSessionStoreDAO {

	/**
	 * Reads and writes both go through this serializer, so stored rows stay readable only while
	 * its format is unchanged.
	 */
	private final UserSessionRedisSerializer serializer = new UserSessionRedisSerializer();

	@Override
	public List<UserSession> queryList() {
		return query("SELECT SessionData FROM SysUserSession");
	}

	@Override
	public UserSession queryUnique(String sessionId) {
		List<UserSession> userSessions = query("SELECT SessionData FROM SysUserSession WHERE SessionId = ?", sessionId);
		// Ids are not checked for uniqueness here; when several rows share one, the first row the
		// database returns is used.
		return userSessions.isEmpty() ? null : userSessions.get(0);
	}

	@Override
	public void insert(UserSession userSession) {
		// The id column comes from the session itself, and the bytes are decoded as UTF-8 to fit a
		// text column; query re-encodes with the same charset.
		update("INSERT INTO SysUserSession (SessionId, SessionData) VALUES (?, ?)", userSession.getUserSessionId(),
				new String(serializer.serialize(userSession), StandardCharsets.UTF_8));
	}

	@Override
	public void delete(String sessionId) {
		// Deleting an id that has no row changes nothing and raises no error.
		update("DELETE FROM SysUserSession WHERE SessionId = ?", sessionId);
	}

	private List<UserSession> query(String sql, String... parameters) {
		List<UserSession> userSessions = new ArrayList<>();
		// The result set is a resource too, so it closes before the statement and the connection.
		try (Connection connection = DataAreaHelper.getCurrentConnection();
				PreparedStatement statement = prepare(connection, sql, parameters);
				ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				userSessions.add(serializer.deserialize(resultSet.getString(1).getBytes(StandardCharsets.UTF_8)));
			}
		} catch (SQLException e) {
			throw new ERPException("查询用户会话表错误", e);
		}
		return userSessions;
	}

	private void update(String sql, String... parameters) {
		try (Connection connection = DataAreaHelper.getCurrentConnection();
				PreparedStatement statement = prepare(connection, sql, parameters)) {
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new ERPException("更新用户会话表错误", e);
		}
	}

	/**
	 * Binds each parameter as a string, starting at position 1 in argument order.
	 */
	private PreparedStatement prepare(Connection connection, String sql, String... parameters) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < parameters.length; i++) {
			statement.setString(i + 1, parameters[i]);
		}
		return statement;
	}
}
