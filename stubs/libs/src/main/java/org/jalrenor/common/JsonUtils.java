// Stand-in for the maker's common utils: JSON reading and writing with one shared Jackson mapper, or an instance over
// a given (Jackson 2) mapper.
package org.jalrenor.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtils {

    private static final JsonUtils INSTANCE = new JsonUtils(null);

    private final ObjectMapper mapper = new ObjectMapper();
    private final com.fasterxml.jackson.databind.ObjectMapper customMapper;

    private JsonUtils(com.fasterxml.jackson.databind.ObjectMapper customMapper) {
        this.customMapper = customMapper;
    }

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    /**
     * An instance that reads and writes with the mapper.
     */
    public static JsonUtils createInstance(com.fasterxml.jackson.databind.ObjectMapper mapper) {
        return new JsonUtils(mapper);
    }

    public <T> T readValue(InputStream in, Class<T> type) throws IOException {
        return customMapper != null ? customMapper.readValue(in, type) : mapper.readValue(in, type);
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

    /**
     * @throws JsonParsingException when the text is no JSON of the type
     */
    public <T> T readValue(String json, Class<T> type) {
        try {
            return customMapper != null ? customMapper.readValue(json, type) : mapper.readValue(json, type);
        } catch (IOException e) {
            throw new JsonParsingException("Could not read JSON as " + type.getName() + ": " + e.getMessage(), e);
        }
    }

    public String valueToString(Object value) {
        return valueToString(value, false);
    }

    /**
     * @throws UncheckedIOException when the value can't be written as JSON
     */
    public String valueToString(Object value, boolean prettyPrint) {
        try {
            if (customMapper != null) {
                return prettyPrint ? customMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value)
                        : customMapper.writeValueAsString(value);
            }
            return prettyPrint ? mapper.writer().withDefaultPrettyPrinter().writeValueAsString(value)
                    : mapper.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
