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

    public String valueToString(Object value) throws IOException {
        return valueToString(value, false);
    }

    public String valueToString(Object value, boolean prettyPrint) throws IOException {
        return prettyPrint ? mapper.writer().withDefaultPrettyPrinter().writeValueAsString(value)
                : mapper.writeValueAsString(value);
    }
}
