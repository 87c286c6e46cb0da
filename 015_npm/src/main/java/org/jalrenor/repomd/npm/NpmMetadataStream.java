/*
 * Exposes one version's metadata as pretty-printed UTF-8 JSON through an input stream. The
 * superclass, built with the given executor, calls write and passes on what reaches the sink.
 */
package org.jalrenor.repomd.npm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.repomd.npm.model.NpmMetadata;

/**
 * Serialises one version's metadata as JSON into a stream that the superclass exposes as an input stream, using the
 * given executor.
 */
public class NpmMetadataStream extends OutputToInputStream {
    private final NpmMetadata npmMetadata;

    public NpmMetadataStream(ExecutorService executor, NpmMetadata npmMetadata) {
        super(executor);
        this.npmMetadata = npmMetadata;
    }

    @Override
    protected void write(OutputStream sink) throws IOException {
        JsonFactory jsonFactory = new JsonFactory();
        try (JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(sink, JsonEncoding.UTF8)) {
            // The ObjectMapper codec is what lets writeObject serialise the model with its Jackson
            // annotations, such as NON_NULL and the any-getter fields.
            jsonGenerator.setCodec(new ObjectMapper(jsonFactory)).useDefaultPrettyPrinter();
            jsonGenerator.writeObject(npmMetadata);
        }
    }
}
