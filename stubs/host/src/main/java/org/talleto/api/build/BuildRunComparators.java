// Stand-in for the server core: orders of build runs.
package org.talleto.api.build;

import java.util.Comparator;
import java.util.Date;

import org.talleto.build.BuildRun;

public abstract class BuildRunComparators {

    /**
     * The earlier started first (runs of no known start first of all).
     */
    public static Comparator<BuildRun> getBuildStartDateComparator() {
        return Comparator.comparing(BuildRun::getStartedDate, Comparator.nullsFirst(Comparator.<Date>naturalOrder()));
    }
}
