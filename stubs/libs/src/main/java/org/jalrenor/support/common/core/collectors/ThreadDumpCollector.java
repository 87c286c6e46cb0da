// Stand-in for the maker's support library: writes thread dumps of the running process.
package org.jalrenor.support.common.core.collectors;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jalrenor.support.common.config.ThreadDumpConfiguration;

public class ThreadDumpCollector extends ContentCollector<ThreadDumpConfiguration> {

    @Override
    protected boolean doCollect(ThreadDumpConfiguration configuration, File tmpDir) throws IOException {
        int count = Math.max(1, configuration.getCount());
        for (int i = 1; i <= count; i++) {
            StringBuilder dump = new StringBuilder();
            for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
                dump.append(info);
            }
            Files.write(new File(tmpDir, "thread_dump-" + i + ".txt").toPath(),
                    dump.toString().getBytes(StandardCharsets.UTF_8));
            if (i < count && configuration.getInterval() > 0) {
                try {
                    Thread.sleep(configuration.getInterval());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected String getContentName() {
        return "thread dump";
    }
}
