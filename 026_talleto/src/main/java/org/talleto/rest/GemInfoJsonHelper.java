package org.talleto.rest;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Json helper used to serialize/deserialize gem info json content; unknown properties are ignored.
 *
 */
public class GemInfoJsonHelper {
    /**
     * A single shared mapper. Unknown JSON fields are skipped instead of failing deserialization.
     */
    public static final ObjectMapper json = buildJsonMapper();

    private static ObjectMapper buildJsonMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper;
    }
}
