// Stand-in for the maker's common library: the clock (epoch milliseconds, the formatted time now).
package org.jalrenor.common;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class ClockUtils {

    public static long epochMillis() {
        return System.currentTimeMillis();
    }

    public static String getFormattedDateTimeNow(String pattern) {
        return ZonedDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
