// Stand-in for the server core: JSON of the REST models (Jackson 1, as the models are annotated).
package org.talleto.api.rest.restmodel;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.map.ObjectMapper;

public abstract class JsonUtil {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * The model as JSON (a failure to write it is an unchecked error).
     */
    public static String jsonToString(Object model) {
        try {
            return mapper.writeValueAsString(model);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static <T> T mapDataToModel(InputStream data, Class<T> type) throws IOException {
        return mapper.readValue(data, type);
    }
}
