/*
 * Wraps a count of milliseconds since the epoch in a java.sql.Time.
 */
package dravedor.erp.gotmodel.util;

import java.sql.Time;

public class SysTimeHelper {

    public static Time simpleTime(long time) {
        return new Time(time);
    }
}
