package org.jalrenor.repomd.puppet.rest.handler;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Base of the Puppet repository handlers: reads the stored indexes.
 */
public abstract class AbstractPuppetRepoHandler implements PuppetRepoHandler {

    /**
     * A mapper for the stored indexes that ignores fields the model doesn't hold.
     */
    protected ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }
}
