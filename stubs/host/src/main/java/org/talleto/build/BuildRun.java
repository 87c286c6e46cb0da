// Stand-in for the server core: a run of a build (name, number, start time).
package org.talleto.build;

import java.util.Date;

public interface BuildRun extends java.io.Serializable {

    String getName();

    String getNumber();

    /**
     * The start time in the build-info format, or "" when unknown.
     */
    String getStarted();

    Date getStartedDate();

    /**
     * The status of the run's last promotion (e.g. "Released"), or null when it was never promoted.
     */
    String getReleaseStatus();
}
