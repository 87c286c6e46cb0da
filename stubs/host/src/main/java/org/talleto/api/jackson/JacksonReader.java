// Stand-in for the server core: reads JSON (Jackson 1.x) into objects.
package org.talleto.api.jackson;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class JacksonReader {

    /**
     * The stream's JSON as an object of the class; unknown fields are skipped.
     */
    public static <T> T streamAsClass(InputStream stream, Class<T> valueType) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(stream, valueType);
    }

    /**
     * The stream's JSON as a value of the (Jackson 2) type; unknown fields are skipped.
     */
    public static <T> T streamAsValueTypeReference(InputStream stream,
            com.fasterxml.jackson.core.type.TypeReference<T> valueType) throws IOException {
        return new com.fasterxml.jackson.databind.ObjectMapper()
                .configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(stream, valueType);
    }

    public static <T> T bytesAsClass(byte[] bytes, Class<T> valueType) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(bytes, valueType);
    }
}
