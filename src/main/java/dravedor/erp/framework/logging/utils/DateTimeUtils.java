/*
 * Formats a date to milliseconds in the default time zone, with a new formatter per call so no
 * formatter state is shared between threads.
 */
package dravedor.erp.framework.logging.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {
	public static String formatToMillisecond(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
	}
}
