/*
 * Serializes an NpmPackageMetadata object as pretty-printed UTF-8 JSON into the sink of an
 * OutputToInputStream, built with the given executor, so a reader can consume the result as an
 * input stream. Before serializing, it makes sure a "latest" dist-tag exists whenever the document
 * has versions.
 */
package org.jalrenor.repomd.npm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.util.NpmUtils;

public class NpmPackageMetadataStream extends OutputToInputStream {
    private NpmPackageMetadata npmPackageMetadata;
    private NpmWorkContext context;

    public NpmPackageMetadataStream(ExecutorService executor, NpmPackageMetadata npmMetadata, NpmWorkContext context) {
        super(executor);
        this.npmPackageMetadata = npmMetadata;
        this.context = context;
    }

    @Override
    protected void write(OutputStream sink) throws IOException {
        // A document with no versions is serialized as is, without a latest tag.
        if (!npmPackageMetadata.versions.map.isEmpty()) {
            List<NpmMetadata> metadataList = NpmUtils.getNpmMetadataWithLastModified(this.npmPackageMetadata);
            NpmMetadata latest = NpmUtils.getLatest(metadataList, this.npmPackageMetadata.distTags.getMap());
            // When the dist-tags yield no latest, updateAndGetLatest picks one using the context,
            // and its version is stored under "latest" on the passed-in metadata object, so the
            // JSON written below includes it.
            if (latest == null) {
                latest = NpmUtils.updateAndGetLatest(metadataList, context, npmPackageMetadata.distTags.getMap());
                npmPackageMetadata.distTags.add("latest", latest.version);
            }
        }
        JsonFactory jsonFactory = new JsonFactory();
        JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(sink, JsonEncoding.UTF8);
        ObjectMapper mapper = new ObjectMapper(jsonFactory);
        jsonGenerator.setCodec(mapper).useDefaultPrettyPrinter();
        jsonGenerator.writeObject(this.npmPackageMetadata);
    }
}
