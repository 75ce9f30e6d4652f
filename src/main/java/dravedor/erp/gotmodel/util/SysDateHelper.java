/*
 * Wraps a count of milliseconds since the epoch in a java.sql.Date.
 */
package dravedor.erp.gotmodel.util;

import java.sql.Date;

public class SysDateHelper {

    public static Date simpleDate(long date) {
        return new Date(date);
    }
}
