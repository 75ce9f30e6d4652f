/*
 * Holds the connection settings of one data area and opens JDBC connections to its database on
 * demand; only the name and label have getters.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.exception.ERPException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import com.alibaba.fastjson.annotation.JSONField;

/*
 *  数据分区：各自的数据库
 */
public class DataArea {
	private final String name;
	private final String label;
	private final String url;
	private final String user;
	private final String password;
	private final String driverClass;
	private final String dialect;

	public DataArea(String name, String label, String url, String user, String password, String driverClass, String dialect) {
		this.name = name;
		this.label = label;
		this.url = url;
		this.user = user;
		this.password = password;
		this.driverClass = driverClass;
		this.dialect = dialect;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Kept out of fastjson serialization so turning a data area into JSON does not open a
	 * connection. Each call opens a new connection, which the caller must close.
	 */
	@JSONField(serialize = false)
	public Connection getConnection() throws SQLException {
		// The driver class is optional; when given it is loaded first, and a missing class becomes
		// an ERPException naming the area and the class.
		if (driverClass != null && !driverClass.isEmpty()) {
			try {
				Class.forName(driverClass);
			} catch (ClassNotFoundException e) {
				throw new ERPException(String.format("数据分区%s的数据库驱动类%s不存在", name, driverClass), e);
			}
		}
		return DriverManager.getConnection(url, user, password);
	}
}
