// Stand-in for the server core: cron utilities.
package org.talleto.webapp.wicket.util;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;
import org.talleto.common.ArtifactoryHome;

public final class CronUtils {

    private CronUtils() {
    }

    /**
     * Whether the next two runs of the expression are closer than the minimum interval (setting
     * cron.minimumIntervalSecs, default 60); false for an expression that does not parse.
     */
    public static boolean isCronIntervalLessThanMinimum(String cronExp) {
        try {
            CronExpression expression = new CronExpression(cronExp);
            Date first = expression.getNextValidTimeAfter(new Date());
            Date second = first == null ? null : expression.getNextValidTimeAfter(first);
            long minimum = Long.parseLong(ArtifactoryHome.get().getArtifactoryProperties()
                    .getProperty("cron.minimumIntervalSecs", "60")) * 1000;
            return second != null && second.getTime() - first.getTime() < minimum;
        } catch (ParseException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The next time the expression fires, or null.
     */
    public static Date getNextExecution(String cronExp) {
        try {
            return new CronExpression(cronExp).getNextValidTimeAfter(new Date());
        } catch (ParseException e) {
            return null;
        }
    }
}
