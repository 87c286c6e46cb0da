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

    /**
     * A pretty-printing generator over the stream (UTF-8), with an object mapper as its codec.
     */
    public static JsonGenerator createJsonGenerator(java.io.OutputStream out) throws IOException {
        return createJsonGenerator(out, true);
    }

    public static JsonGenerator createJsonGenerator(java.io.OutputStream out, boolean prettyPrint) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonGenerator generator = mapper.getJsonFactory().createJsonGenerator(out, org.codehaus.jackson.JsonEncoding.UTF8);
        if (prettyPrint) {
            generator.useDefaultPrettyPrinter();
        }
        return generator;
    }

    /**
     * A parser over the stream, with an object mapper (that skips unknown fields) as its codec.
     */
    public static org.codehaus.jackson.JsonParser createJsonParser(java.io.InputStream in) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.getJsonFactory().createJsonParser(in);
    }
}
