/*
 * Points the generic LogsCollector at the home's log directory; the superclass decides which files
 * in it are taken.
 */
package org.talleto.support.core.collectors.logs;

import java.io.File;

import org.talleto.common.ArtifactoryHome;
import org.jalrenor.support.common.core.collectors.LogsCollector;

/**
 * The server's log files.
 */
public class ArtifactoryLogsCollector extends LogsCollector {
    private final ArtifactoryHome home;

    public ArtifactoryLogsCollector(ArtifactoryHome home) {
        this.home = home;
    }

    @Override
    protected File getLogsDirectory() {
        return home.getLogDir();
    }
}
