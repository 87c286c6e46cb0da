// Stand-in for the server core: writes objects as JSON (Jackson 1.x).
package org.talleto.api.jackson;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public abstract class JacksonWriter {

    public static String serialize(Object object, boolean prettyPrint) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, prettyPrint);
        return mapper.writeValueAsString(object);
    }

    public static String serialize(Object object) throws IOException {
        return serialize(object, false);
    }
}
