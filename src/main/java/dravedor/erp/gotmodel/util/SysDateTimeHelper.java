/*
 * Creates and adjusts java.sql.Timestamp values, including one shared sentinel that stands for an
 * empty date-time.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;

import java.sql.Timestamp;
import java.util.Calendar;

public class SysDateTimeHelper {

    // Immutable sentinel timestamp representing an empty date-time value.
    private static final class DateTimeNull extends Timestamp {
        public static final DateTimeNull INSTANCE = new DateTimeNull();
        /**
         * As a compile-time constant, time is inlined, so INSTANCE still sees -1 even though it is
         * created first.
         */
        private static final long time = -1;

        private DateTimeNull() {
            super(1970, 1, 1, 0, 0, 0, 0);
            // super.setTime is used because the overriding setTime below always throws. After this
            // the sentinel reports -1 and cannot be changed.
            super.setTime(time);
        }

        @Override
        public final long getTime() {
            return time;
        }

        @Override
        public final void setTime(long t) {
            throw new ERPException("DateTimeNull不允许设置时间");
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static Timestamp dateTimeNow() {
        return new java.sql.Timestamp(System.currentTimeMillis());
    }

    public static Timestamp dateTimeNull() {
        return DateTimeNull.INSTANCE;
    }

    public static Timestamp valueOf(String s) {
        return DataTypeHelper.castDateTime(s);
    }

    public static Timestamp add(Timestamp timestamp, long timeMillis) {
        Calendar cl = Calendar.getInstance();
        cl.setTimeInMillis(timestamp.getTime());
        // Split into whole days and the remaining milliseconds so each fits in an int.
        int days = (int) (timeMillis / (1000 * 60 * 60 * 24));
        int ms = (int) (timeMillis % (1000 * 60 * 60 * 24));
        cl.add(Calendar.MILLISECOND, ms);
        // Days are added as calendar days in the default time zone. Across a daylight-saving
        // change the result keeps local clock time rather than an exact millisecond offset.
        cl.add(Calendar.DAY_OF_MONTH, days);
        return new Timestamp(cl.getTime().getTime());
    }

    public static Timestamp simpleDateTime(long dateTime) {
        return new Timestamp(dateTime);
    }
}
