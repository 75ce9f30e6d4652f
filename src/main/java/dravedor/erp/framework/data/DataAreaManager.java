/*
 * Keeps the registered data areas in insertion order, with a separate set of disabled names;
 * disabling hides an area from the list but not from lookup by name.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.exception.ERPException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/*
 *  数据分区管理
 */
public class DataAreaManager {
	/**
	 * A synchronized map must still be locked by hand while it is iterated, so both methods that
	 * walk it hold its monitor.
	 */
	private final Map<String, DataArea> dataAreas = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Set<String> disabledDataAreas = ConcurrentHashMap.newKeySet();

	// 已启用的数据分区，按创建顺序
	public List<DataArea> getDataAreas() {
		synchronized (dataAreas) {
			return dataAreas.values().stream()
					.filter(dataArea -> !disabledDataAreas.contains(dataArea.getName()))
					.collect(Collectors.toList());
		}
	}

	public DataArea getDataArea(String name) {
		return name == null ? null : dataAreas.get(name);
	}

	public void addDataArea(DataArea dataArea) {
		// An area with an existing name replaces the old one but keeps its original position in
		// the order.
		dataAreas.put(dataArea.getName(), dataArea);
	}

	/**
	 * Enable and disable throw for an unknown name; repeating either one changes nothing.
	 */
	public void enableDataArea(String name) {
		checkDataArea(name);
		disabledDataAreas.remove(name);
	}

	public void disableDataArea(String name) {
		checkDataArea(name);
		disabledDataAreas.add(name);
	}

	// 默认数据分区为最先加入的数据分区
	public String getDefaultDataArea() {
		synchronized (dataAreas) {
			// The first key in insertion order, even when that area is disabled; null when none
			// has been added.
			return dataAreas.isEmpty() ? null : dataAreas.keySet().iterator().next();
		}
	}

	private void checkDataArea(String name) {
		if (getDataArea(name) == null) {
			throw new ERPException(String.format("数据分区%s不存在", name));
		}
	}
}
