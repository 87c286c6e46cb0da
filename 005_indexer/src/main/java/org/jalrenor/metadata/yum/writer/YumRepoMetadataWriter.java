/*
 * Adds the repository's modules.yaml to the YUM repodata that the parent writer produces.
 * writeWithModules runs the steps in a fixed order: extraction, the package indices, the modules
 * file, then repomd.xml. That order puts the modules entry in the context's log before repomd.xml
 * lists it.
 */
package org.jalrenor.metadata.yum.writer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import org.jalrenor.metadata.api.MetadataSink;
import org.jalrenor.metadata.api.PackageMetadataExtractor;
import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.writer.RpmRepoMetadataWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes YUM repodata as {@link RpmRepoMetadataWriter} does and can add the repository's modules.yaml to it
 * (gzipped, as the "modules" data of repomd.xml).
 */
public class YumRepoMetadataWriter extends RpmRepoMetadataWriter {
    private static final Logger log = LoggerFactory.getLogger(YumRepoMetadataWriter.class);

    public void writeWithModules(Iterator<RpmArtifact> artifacts, int artifactsCount, MetadataSink sink,
            RepoMetadataWriterContext context, PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor,
            RpmArtifact modules) {
        List<RpmMetadata> packages = extract(artifacts, artifactsCount, context, extractor);
        writeIndices(packages, sink, context);
        writeModules(modules, sink, context);
        writeRepoMetadataXml(context, sink);
    }

    /**
     * Copies the stream to modules.yaml in a fresh temp folder, then gzips it through writeIndex
     * as "modules" data with a ".yaml" suffix. A null stream only logs a warning and adds nothing.
     */
    private void writeModules(RpmArtifact modules, MetadataSink sink, RepoMetadataWriterContext context) {
        Path tempDir = null;
        try (InputStream in = modules.getStream()) {
            if (in == null) {
                log.warn("No content for the modules file '{}', the repodata is written without it",
                        modules.getRelativePath());
                return;
            }
            tempDir = Files.createTempDirectory(Files.createDirectories(context.getTempFileStoragePath()), "modules");
            Path modulesFile = tempDir.resolve("modules.yaml");
            Files.copy(in, modulesFile);
            writeIndex(modulesFile, "modules", ".yaml", tempDir, sink, context);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Also runs on the early return, so the artifact is disposed of and the temp folder
            // removed in every case.
            modules.dispose();
            deleteQuietly(tempDir);
        }
    }
}
