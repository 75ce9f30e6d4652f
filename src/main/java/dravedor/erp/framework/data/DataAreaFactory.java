/*
 * Creates a data area by rejecting a duplicate name, running the bundled schema script against the
 * new database, then registering a per-area session manager and WebSocket manager in
 * ObjectContainer under the area's name. Only after that is the area added to DataAreaManager. The
 * five-argument form passes no driver class or dialect.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.WebSocketManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;

/*
 *  数据分区工厂：建立数据库结构并登记数据分区的会话管理器与WebSocket管理器
 */
public class DataAreaFactory {

	public void createDataArea(String name, String label, String url, String user, String password) {
		createDataArea(name, label, url, user, password, null, null);
	}

	/**
	 * Synchronized on this factory so two callers cannot both pass the duplicate check for one
	 * name and both run the schema.
	 */
	public synchronized void createDataArea(String name, String label, String url, String user, String password,
			String driverClass, String dialect) {
		DataAreaManager dataAreaManager = ObjectContainer.getInstance(DataAreaManager.class);
		if (dataAreaManager.getDataArea(name) != null) {
			throw new ERPException(String.format("数据分区%s已存在", name));
		}
		DataArea dataArea = new DataArea(name, label, url, user, password, driverClass, dialect);
		// schema.sql is read from this class's package; if reading or any statement fails, nothing
		// is registered, so the name can be tried again.
		try (InputStream schema = DataAreaFactory.class.getResourceAsStream("schema.sql");
				Connection connection = dataArea.getConnection();
				Statement statement = connection.createStatement()) {
			// Split on every ';', so the script must not hold a semicolon inside a literal; blank
			// pieces, such as the text after the last ';', are skipped.
			for (String sql : IOUtils.toString(schema, StandardCharsets.UTF_8).split(";")) {
				if (!sql.trim().isEmpty()) {
					statement.execute(sql);
				}
			}
		} catch (IOException | SQLException e) {
			throw new ERPException(String.format("建立数据分区%s的数据库错误", name), e);
		}
		ObjectContainer.register(UserSessionManager.class, name, new UserSessionManagerImpl());
		ObjectContainer.register(WebSocketManager.class, name, new WebSocketManager());
		// Added last, so the area becomes visible only once its managers exist.
		dataAreaManager.addDataArea(dataArea);
	}
}
