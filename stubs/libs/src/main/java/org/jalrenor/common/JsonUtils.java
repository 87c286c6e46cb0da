// Stand-in for the maker's common utils: JSON reading and writing with one shared Jackson mapper.
package org.jalrenor.common;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtils {

    private static final JsonUtils INSTANCE = new JsonUtils();

    private final ObjectMapper mapper = new ObjectMapper();

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    public <T> T readValue(InputStream in, Class<T> type) throws IOException {
        return mapper.readValue(in, type);
    }

    /**
     * Reads the JSON text as the type that the reference names.
     */
    public <T> T readValueRef(String json, com.fasterxml.jackson.core.type.TypeReference<T> typeReference)
            throws IOException {
        return mapper.readValue(json, mapper.getTypeFactory().constructType(typeReference.getType()));
    }

    public byte[] valueToByteArray(Object value) throws IOException {
        return mapper.writeValueAsBytes(value);
    }

    public String valueToString(Object value) throws IOException {
        return valueToString(value, false);
    }

    public String valueToString(Object value, boolean prettyPrint) throws IOException {
        return prettyPrint ? mapper.writer().withDefaultPrettyPrinter().writeValueAsString(value)
                : mapper.writeValueAsString(value);
    }
}
