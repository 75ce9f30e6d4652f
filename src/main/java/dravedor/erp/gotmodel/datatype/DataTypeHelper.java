/*
 * Converts text to SQL timestamps for the model's date-time type.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;

import java.sql.Timestamp;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DataTypeHelper {
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?)?");

    /**
     * A blank value is the empty date-time; "yyyy-MM-dd[ HH:mm:ss[.fff]]" is parsed, a date alone
     * at midnight.
     */
    public static Timestamp castDateTime(String value) {
        if (StringUtils.isBlank(value)) {
            return SysDateTimeHelper.dateTimeNull();
        }
        // Trimmed before matching, so surrounding spaces are accepted; the error message shows the
        // untrimmed input.
        String dateTime = value.trim();
        if (!DATE_TIME.matcher(dateTime).matches()) {
            throw new ERPException(String.format("无法转换为日期时间：%s", value));
        }
        // A bare yyyy-MM-dd value is exactly 10 characters, so the midnight time is appended;
        // longer matches already carry a time.
        return Timestamp.valueOf(dateTime.length() == 10 ? dateTime + " 00:00:00" : dateTime);
    }
}
