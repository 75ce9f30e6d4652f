/*
 * Static shortcut that returns the instance of a type registered for the current thread's data
 * area.
 */
package dravedor.erp.framework.data;

/*
 *  当前数据分区的对象容器
 */
public class DataAreaObjectContainer {
	public static <T> T getCurrentDataAreaInstance(Class<T> type) {
		return DataAreaHelper.getInstance(type);
	}
}
