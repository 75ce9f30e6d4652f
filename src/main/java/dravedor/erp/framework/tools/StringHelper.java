/*
 * Static wrappers over commons-lang StringUtils.
 */
package dravedor.erp.framework.tools;

import org.apache.commons.lang3.StringUtils;

public class StringHelper {
	public static boolean isNotBlank(String value) {
		return StringUtils.isNotBlank(value);
	}

	// 首字母小写，如RecId为recId
	public static String lowerFirst(String value) {
		// Null and empty input come back unchanged.
		return StringUtils.uncapitalize(value);
	}
}
