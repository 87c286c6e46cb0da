/*
 * Pulls the metadata.json document out of a gzipped tar puppet module and records its fields as
 * attributes on the module's path. extract puts the repository's work context into system mode. It
 * then calls read, which opens the stored file and hands the stream to readModuleMetadata. Finally
 * it passes the parsed result to setMetadataAttributes. Only the first metadata.json entry that
 * parses to a non-null object is used, and an archive without one ends in a RuntimeException.
 */
package org.jalrenor.repomd.puppet;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.puppet.model.ModuleMetadata;
import org.jalrenor.repomd.puppet.util.PuppetUtils;
import org.jalrenor.repomd.util.CollectionUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PuppetMetadataExtractor implements PackageMetadataExtractor<PuppetWorkContext, ModuleMetadata, Artifact> {
    private static final Logger log = LoggerFactory.getLogger(PuppetMetadataExtractor.class);

    @Override
    public ModuleMetadata extract(Repo<PuppetWorkContext> repo, Artifact artifact)
    {
        // System mode is cleared in the finally block, so it is undone both after a normal return
        // and when reading or parsing throws.
        repo.getWorkContext().setSystem();
        try {
            return extractAsSystem(repo, artifact);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private ModuleMetadata extractAsSystem(Repo<PuppetWorkContext> repo, Artifact artifact)
    {
        ModuleMetadata puppetMetadata = read(repo, artifact);
        setMetadataAttributes(repo, artifact.getPath(), puppetMetadata);
        return puppetMetadata;
    }

    /**
     * Reads a puppet module metadata from an artifact (in the tarball file).
     *
     * @param repo the puppet repository.
     * @param artifact the artifact to get the metadata from.
     * @return The metadata as a ModuleMetadata object.
     */
    private ModuleMetadata read(Repo<PuppetWorkContext> repo, Artifact artifact)
    {
        log.debug("Reading puppet metadata.json file content from artifact '{}' with size '{}' and SHA-1 '{}'",
                artifact.getPath(), artifact.getLength(), artifact.getSha1());
        // The try-with-resources closes the repository stream once parsing returns or fails. Only
        // IOException is caught and wrapped here, so the RuntimeException for a missing
        // metadata.json passes through unchanged.
        try (InputStream stream = repo.read(artifact.getPath())) {
            return readModuleMetadata(stream, artifact.getPath());
        } catch (IOException e) {
            log.error("Unable to find the package metadata ('metadata.json') within the tarball content: {}", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads ModuleMetadata from the input stream.
     *
     * @param stream the input stream to read the metadata from.
     * @param artifactPath the path of the artifact to be logged upon failure.
     * @return the metadata read from the archive's metadata.json entry.
     * @throws IOException if the archive can't be read.
     */
    public ModuleMetadata readModuleMetadata(@Nonnull InputStream stream, @Nullable String artifactPath) throws IOException {
        // Gzip is decoded first and tar entries are read from the result, so a stream that is not
        // gzip fails here with an IOException.
        TarArchiveInputStream packageArchiveStream = new TarArchiveInputStream(new GzipCompressorInputStream(stream));
        ArchiveEntry packageArchiveEntry;
        // One mapper serves every entry of the archive.
        ObjectMapper objectMapper = getObjectMapper();
        while ((packageArchiveEntry = packageArchiveStream.getNextEntry()) != null) {

            // The tarball always start with the "module-version" as a directory so we need to ignore that element
            String entryName = packageArchiveEntry.getName();
            entryName = PathUtils.stripFirstPathElement(entryName);

            // StringUtils.equals is null-safe and case-sensitive. Entries whose data the tar
            // stream reports it cannot read are passed over.
            if (StringUtils.equals(entryName, "metadata.json") && packageArchiveStream.canReadEntryData(packageArchiveEntry)) {
                // The tar stream returns data only up to the end of the current entry, so the
                // parse sees just metadata.json. A null result, such as a file holding the JSON
                // literal null, lets the loop move on to later entries.
                ModuleMetadata puppetMetadata = objectMapper.readValue(packageArchiveStream, ModuleMetadata.class);
                if (puppetMetadata != null) {
                    log.debug("Found version '{}' for package '{}'", puppetMetadata.getVersion(), puppetMetadata.getName());
                    return puppetMetadata;
                }
            }
        }

        // Must have not found the metadata.json file.
        artifactPath = (artifactPath == null) ? "<unspecified>" : artifactPath;
        log.debug("Finished reading the artifact '{}' for puppet version metadata, no metadata.json found.", artifactPath);
        // This is reached when the archive ends without a usable metadata.json. A null path has
        // already been replaced by '<unspecified>' for the message.
        throw new RuntimeException("metadata.json file not found in puppet package archive: " + artifactPath);
    }

    /**
     * Gets an ObjectMapper that ignores unknown properties.
     */
    private ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Without this, any metadata.json field that ModuleMetadata does not declare would make
        // readValue throw.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    private void setMetadataAttributes(Repo<PuppetWorkContext> repo, String path, ModuleMetadata puppetMetadata) {
        // Attributes are written only once. A path that already carries puppet.name is left
        // untouched by later extractions, and a path not present in the repository is skipped.
        if (repo.exists(path) && (repo.getAttribute(path, "puppet.name") == null)) {
            Map<String, String> puppetProperties = new HashMap<>();
            CollectionUtils.addNotNullPropertyToMap(puppetProperties, "puppet.name", puppetMetadata.getName());
            CollectionUtils.addNotNullPropertyToMap(puppetProperties, "puppet.version", puppetMetadata.getVersion());
            CollectionUtils.addNotNullPropertyToMap(puppetProperties, "puppet.description", puppetMetadata.getDescription());
            // module_groups and supported get fixed defaults ('base' and
            // PuppetUtils.DEFAULT_SUPPORTED) rather than values from metadata.json. The package
            // indexer reads them back and validates them.
            CollectionUtils.addNotNullPropertyToMap(puppetProperties, "puppet.module_groups", "base");
            CollectionUtils.addNotNullPropertyToMap(puppetProperties, "puppet.supported", PuppetUtils.DEFAULT_SUPPORTED);
            CollectionUtils.addNotNullPropertyToMap(puppetProperties, "puppet.license", puppetMetadata.getLicense());
            CollectionUtils.addNotNullPropertyToMap(puppetProperties, "puppet.author", puppetMetadata.getAuthor());
            // With no tags in the metadata, the module name becomes the single tag and goes in
            // with the batch below. Otherwise the tag list is written straight away as a
            // multi-valued attribute.
            if (puppetMetadata.getTags() == null) {
                puppetProperties.put("puppet.tags", puppetMetadata.getName());
            } else {
                repo.setAttributes(path, "puppet.tags", puppetMetadata.getTags().toArray());
            }
            // Dependencies are written before the batched properties, so puppet.name, which the
            // guard above checks, arrives in the last call.
            repo.setAttribute(path, "puppet.dependencies", puppetMetadata.getDependenciesAsList().toArray());
            repo.setAttributes(path, puppetProperties);
        }
    }
}
