// Stand-in for the maker's support library: copies the log files written in the asked days.
package org.jalrenor.support.common.core.collectors;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.joda.time.LocalDate;

public abstract class LogsCollector extends ContentCollector<SystemLogsConfiguration> {

    /**
     * The folder the logs are in.
     */
    protected abstract File getLogsDirectory();

    @Override
    protected boolean doCollect(SystemLogsConfiguration configuration, File tmpDir) throws IOException {
        File[] files = getLogsDirectory().listFiles(File::isFile);
        if (files == null) {
            return false;
        }
        File target = new File(tmpDir, "logs");
        FileUtils.forceMkdir(target);
        for (File file : files) {
            LocalDate day = new LocalDate(file.lastModified());
            if ((configuration.getStartDate() == null || !day.isBefore(configuration.getStartDate()))
                    && (configuration.getEndDate() == null || !day.isAfter(configuration.getEndDate()))) {
                FileUtils.copyFileToDirectory(file, target);
            }
        }
        return true;
    }

    @Override
    protected String getContentName() {
        return "logs";
    }
}
