/*
 * Holds a build run as an immutable name, number and start time in epoch milliseconds, with 0
 * meaning no start time. Both constructors turn a blank start string into 0, and getStarted turns
 * 0 back into an empty string, so a blank value survives a round trip. Equality and hashing use
 * all three fields.
 */
package org.talleto.rest.resource.ha;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.talleto.build.BuildInfoUtils;
import org.talleto.build.BuildRun;

public class BuildRunImpl implements BuildRun {

    private final String name;
    private final String number;
    private final long started;

    BuildRunImpl(String name, String number, String started) {
        this.name = name;
        this.number = number;
        // A non-blank string is parsed by BuildInfoUtils into milliseconds; the copy constructor
        // instead takes the time from the source's parsed start date.
        if (StringUtils.isNotBlank(started)) {
            this.started = BuildInfoUtils.parseBuildTime(started);
        } else {
            this.started = 0;
        }
    }

    public BuildRunImpl(BuildRun buildRun) {
        name = buildRun.getName();
        number = buildRun.getNumber();
        if (StringUtils.isNotBlank(buildRun.getStarted())) {
            this.started = buildRun.getStartedDate().getTime();
        } else {
            this.started = 0;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getStarted() {
        if (started > 0) {
            return BuildInfoUtils.formatBuildTime(started);
        } else {
            return "";
        }
    }

    @Override
    public Date getStartedDate() {
        // With no start time this returns a Date at epoch zero, not null.
        return new Date(started);
    }

    public String getCiUrl() {
        return null;
    }

    public String getReleaseStatus() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BuildRunImpl buildRun = (BuildRunImpl) o;

        if (started != buildRun.started) return false;
        if (!name.equals(buildRun.name)) return false;
        if (!number.equals(buildRun.number)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + number.hashCode();
        // Folds the 64-bit start time into an int by XORing its high and low halves.
        result = 31 * result + (int) (started ^ (started >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // For a run with no start time the result ends in a bare colon, for example name:7:.
        return name + ':' + number + ':' + getStarted();
    }
}
