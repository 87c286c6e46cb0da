/*
 * Serializes the central configuration descriptor to pretty-printed JSON in the bundle's temporary
 * folder, as one content collector that the bundle framework calls with its configuration.
 */
package org.talleto.support.core.collectors.config;

import java.io.File;
import java.io.IOException;

import org.talleto.api.config.CentralConfigService;
import org.talleto.support.config.descriptor.ConfigDescriptorConfiguration;
import org.jalrenor.support.common.core.collectors.ContentCollector;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Writes the central configuration descriptor (as JSON).
 */
public class ConfigDescriptorCollector extends ContentCollector<ConfigDescriptorConfiguration> {
    private final CentralConfigService centralConfigService;

    public ConfigDescriptorCollector(CentralConfigService centralConfigService) {
        this.centralConfigService = centralConfigService;
    }

    @Override
    protected boolean doCollect(ConfigDescriptorConfiguration configuration, File tmpDir) throws IOException {
        // FAIL_ON_EMPTY_BEANS is off so that descriptor parts with no serializable properties are
        // written as {} instead of aborting the whole write. A new ObjectMapper is built on each
        // call.
        new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS).writerWithDefaultPrettyPrinter()
                .writeValue(new File(tmpDir, "config_descriptor.json"), centralConfigService.getDescriptor());
        // Returns true only after the write succeeds; a write failure comes out as an IOException,
        // not false.
        return true;
    }

    @Override
    protected String getContentName() {
        return "configuration descriptor";
    }
}
