// Stand-in for the server core: a stored run of a build (name, number, start time, last promotion status).
package org.talleto.build;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class BuildRunImpl implements BuildRun, Serializable {

    private final String name;
    private final String number;
    private final String started;
    private final String releaseStatus;

    public BuildRunImpl(String name, String number, String started, String releaseStatus) {
        this.name = name;
        this.number = number;
        this.started = started == null ? "" : started;
        this.releaseStatus = releaseStatus;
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
        return started;
    }

    @Override
    public Date getStartedDate() {
        return StringUtils.isBlank(started) ? null : new Date(BuildInfoUtils.parseBuildTime(started));
    }

    @Override
    public String getReleaseStatus() {
        return releaseStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BuildRunImpl)) {
            return false;
        }
        BuildRunImpl other = (BuildRunImpl) o;
        return Objects.equals(name, other.name) && Objects.equals(number, other.number)
                && Objects.equals(started, other.started);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, number, started);
    }

    @Override
    public String toString() {
        return name + " #" + number + " (" + started + ")";
    }
}
