// Stand-in for the maker's support library: copies the service's configuration files.
package org.jalrenor.support.common.core.collectors;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jalrenor.support.common.config.ConfigFilesConfiguration;

public abstract class ConfigFilesCollector extends ContentCollector<ConfigFilesConfiguration> {

    /**
     * The configuration files to copy (those that don't exist are skipped).
     */
    protected abstract List<File> getConfigFiles();

    @Override
    protected boolean doCollect(ConfigFilesConfiguration configuration, File tmpDir) throws IOException {
        File target = new File(tmpDir, "config");
        FileUtils.forceMkdir(target);
        for (File file : getConfigFiles()) {
            if (file.isFile()) {
                FileUtils.copyFileToDirectory(file, target);
            }
        }
        return true;
    }

    @Override
    protected String getContentName() {
        return "configuration files";
    }
}
