/*
 * Reads a cookbook package from the repository and returns its parsed metadata.json. The artifact
 * bytes are treated as a gzip-compressed tar, and its entries are scanned in order until a
 * readable metadata.json is found. The JSON is mapped to CookbookMetadata with unknown properties
 * ignored. Any failure, or an archive without that entry, yields an empty CookbookMetadata instead
 * of an exception, so callers always get an object back.
 */
package org.jalrenor.repomd.chef;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.chef.model.CookbookMetadata;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChefMetadataExtractor implements PackageMetadataExtractor<ChefWorkContext, CookbookMetadata, Artifact> {
    private final static Logger log = LoggerFactory.getLogger(ChefMetadataExtractor.class);

    @Override
    public CookbookMetadata extract(Repo<ChefWorkContext> repo, Artifact artifact) {
        log.debug("Preparing to read the chef Cookbook metadata.json file content from artifact '{}' with size '{}' and " +
                        "SHA-1 '{}'", artifact.getPath(), artifact.getLength(), artifact.getSha1()
        );

        // Closing the raw input here releases the repository stream; the wrappers are closed where they are built.
        try (InputStream input = repo.read(artifact.getPath())) {
            return getMetadataFromArchive(input);
        } catch (Exception e) { // NOSONAR We do not care for specific exception, just catch a generic exception to ignore it.
            String msg = "An error occurred trying to parse the metadata.json from the package archive";
            // Only the message goes to the error log. The full stack trace is written only at
            // debug level.
            log.error(": {}", e.getMessage());
            log.debug(msg, e);
            return new CookbookMetadata();
        }

    }

    public CookbookMetadata getMetadataFromArchive(InputStream stream) throws IOException {
        try (TarArchiveInputStream packageArchiveStream = new TarArchiveInputStream(
                new GzipCompressorInputStream(stream)
        )) {

            ArchiveEntry packageArchiveEntry;
            while ((packageArchiveEntry = packageArchiveStream.getNextEntry()) != null) {
                String entryName = packageArchiveEntry.getName();
                // Entry names are compared only after PathUtils.stripFirstPathElement, so the
                // match works on the name that call returns, not on the full entry path.
                entryName = PathUtils.stripFirstPathElement(entryName);
                // The match is exact and case-sensitive, and entries whose data the tar stream
                // reports it cannot read are skipped.
                if ("metadata.json".equals(entryName) &&
                        packageArchiveStream.canReadEntryData(packageArchiveEntry)) {
                    log.debug("Reading metadata.json");
                    // The tar stream is positioned at the current entry, so readValue consumes
                    // only this entry's data.
                    CookbookMetadata cookbookMetadata = getObjectMapper().readValue(packageArchiveStream,
                            CookbookMetadata.class);
                    // A null result does not end the search; the loop goes on to any later
                    // matching entry.
                    if (cookbookMetadata != null) {
                        return cookbookMetadata;
                    }
                }
            }
        }
        // Reached when no entry matched or every match parsed to null.
        return new CookbookMetadata();
    }

    /**
     * A fresh mapper is built on each call. Extra fields in metadata.json are ignored instead of
     * failing the parse.
     */
    private ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

}
