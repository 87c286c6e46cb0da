// Stand-in for the server core: Jackson (1.x) generators set up the way the core writes JSON.
package org.talleto.api.jackson;

import java.io.IOException;
import java.io.Writer;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public abstract class JacksonFactory {

    /**
     * A pretty-printing generator over the writer, with an object mapper as its codec.
     */
    public static JsonGenerator createJsonGenerator(Writer writer) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
        JsonGenerator generator = mapper.getJsonFactory().createJsonGenerator(writer);
        generator.useDefaultPrettyPrinter();
        return generator;
    }
}
