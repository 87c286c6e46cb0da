/*
 * Gives the ConfigFilesCollector the regular files that sit directly in the home's etc directory;
 * subdirectories and their contents are not included.
 */
package org.talleto.support.core.collectors.configfiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.talleto.common.ArtifactoryHome;
import org.jalrenor.support.common.core.collectors.ConfigFilesCollector;

/**
 * The configuration files of the home's etc folder.
 */
public class ArtifactoryConfigFileCollector extends ConfigFilesCollector {
    private final ArtifactoryHome home;

    public ArtifactoryConfigFileCollector(ArtifactoryHome home) {
        this.home = home;
    }

    @Override
    protected List<File> getConfigFiles() {
        File[] files = home.getEtcDir().listFiles(File::isFile);
        // listFiles returns null when the etc directory is missing or cannot be read, and that
        // case becomes an empty list.
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }
}
