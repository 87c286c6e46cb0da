// Stand-in for the maker's support library: writes the system's information (JVM, system properties).
package org.jalrenor.support.common.core.collectors.system.info;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.jalrenor.support.common.config.SystemInfoConfiguration;
import org.jalrenor.support.common.core.collectors.ContentCollector;

public class SystemInfoCollector extends ContentCollector<SystemInfoConfiguration> {

    /**
     * The information written, name to value; a subclass adds its service's own.
     */
    protected Map<String, String> getSystemInfo() {
        Map<String, String> info = new TreeMap<>();
        System.getProperties().forEach((key, value) -> info.put(String.valueOf(key), String.valueOf(value)));
        Runtime runtime = Runtime.getRuntime();
        info.put("runtime.availableProcessors", String.valueOf(runtime.availableProcessors()));
        info.put("runtime.maxMemory", String.valueOf(runtime.maxMemory()));
        info.put("runtime.totalMemory", String.valueOf(runtime.totalMemory()));
        info.put("runtime.freeMemory", String.valueOf(runtime.freeMemory()));
        return info;
    }

    @Override
    protected boolean doCollect(SystemInfoConfiguration configuration, File tmpDir) throws IOException {
        StringBuilder text = new StringBuilder();
        getSystemInfo().forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        Files.write(new File(tmpDir, "system_info.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    @Override
    protected String getContentName() {
        return "system info";
    }
}
