/*
 * Reads the provider parameters into a name-to-value map and exposes typed settings, using
 * defaults for absent keys; only the data directory is mandatory.
 */
package org.talleto.addon.filestore.eventual.cluster;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.storage.binstore.config.model.Param;

public class EventualConfig {

    private Map<String, String> params;

    public enum ParamEnum {
        dataDir,
        baseDataDir, // fallback when dataDir is not set
        addStalePeriod,
        maxWorkers,
        dispatcherInterval,
        checkPeriod
    }

    EventualConfig(Set<Param> params) {
        // Collectors.toMap throws IllegalStateException on duplicate parameter names and
        // NullPointerException on a null value.
        this.params = params.stream().collect(Collectors.toMap(Param::getName, Param::getValue));
    }

    public String getDataDir() {
        // A blank dataDir falls back to baseDataDir; if both are blank, the error names dataDir.
        String dataDir = params.get(ParamEnum.dataDir.name());
        if (StringUtils.isBlank(dataDir)) {
            dataDir = params.get(ParamEnum.baseDataDir.name());
        }
        assertParam(ParamEnum.dataDir.name(), dataDir);
        return dataDir;
    }

    long getAddStalePeriod() {
        // The periods here are in milliseconds: the defaults 300000, 1000 and 15000 mean five
        // minutes, one second and fifteen seconds. A non-numeric value throws
        // NumberFormatException on each read.
        return Long.parseLong(params.getOrDefault(ParamEnum.addStalePeriod.name(), "300000"));
    }

    int getMaxWorkers() {
        return Integer.parseInt(params.getOrDefault(ParamEnum.maxWorkers.name(), "5"));
    }

    long getDispatcherInterval() {
        return Long.parseLong(params.getOrDefault(ParamEnum.dispatcherInterval.name(), "1000"));
    }

    long getActiveCheckPeriod() {
        return Long.parseLong(params.getOrDefault(ParamEnum.checkPeriod.name(), "15000"));
    }

    private void assertParam(String paramName, String paramValue) {
        if (StringUtils.isBlank(paramValue)) {
            throw new IllegalStateException("Missing mandatory param: " + paramName);
        }
    }
}
