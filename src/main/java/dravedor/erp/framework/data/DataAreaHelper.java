/*
 * Resolves the data area the current thread works in and gives access to that area's objects and
 * database. A name set on the thread wins; otherwise the first area added to DataAreaManager is
 * used.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;

import java.sql.Connection;
import java.sql.SQLException;

/*
 *  当前线程的数据分区
 */
public class DataAreaHelper {
	private static final String DATA_AREA = "Dravedor_ERP_Data_Area";

	// 线程指定的数据分区，否则为默认数据分区
	public static String getCurrentDataArea() {
		String dataArea = (String) ThreadLocalManager.getProperty(DATA_AREA);
		if (dataArea != null) {
			return dataArea;
		}
		DataAreaManager dataAreaManager = ObjectContainer.getInstance(DataAreaManager.class);
		// Null when no DataAreaManager is registered or no area has been added.
		return dataAreaManager == null ? null : dataAreaManager.getDefaultDataArea();
	}

	public static void setCurrentDataArea(String dataArea) {
		ThreadLocalManager.setProperty(DATA_AREA, dataArea);
	}

	public static <T> T getInstance(Class<T> type) {
		// Looks the type up under the current area's name, so per-area registrations resolve to
		// the thread's area.
		return ObjectContainer.getInstance(type, getCurrentDataArea());
	}

	// 当前数据分区的数据库连接
	public static Connection getCurrentConnection() throws SQLException {
		String name = getCurrentDataArea();
		DataAreaManager dataAreaManager = ObjectContainer.getInstance(DataAreaManager.class);
		DataArea dataArea = dataAreaManager == null ? null : dataAreaManager.getDataArea(name);
		// Covers an unknown name as well as no manager or no area, where the message shows null. A
		// disabled area still gives a connection, because lookup by name ignores the disabled set.
		if (dataArea == null) {
			throw new ERPException(String.format("数据分区%s不存在", name));
		}
		return dataArea.getConnection();
	}
}
