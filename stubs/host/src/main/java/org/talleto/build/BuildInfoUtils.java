// Stand-in for the server core: the build-info time format ("yyyy-MM-dd'T'HH:mm:ss.SSSZ").
package org.talleto.build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BuildInfoUtils {

    private static final String BUILD_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static long parseBuildTime(String time) {
        try {
            return new SimpleDateFormat(BUILD_TIME_FORMAT).parse(time).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a build time: " + time, e);
        }
    }

    public static String formatBuildTime(long time) {
        return new SimpleDateFormat(BUILD_TIME_FORMAT).format(new Date(time));
    }
}
