/*
 * Turns a Conan timestamp file, whose content is an epoch-milliseconds number, into ConanMetadata
 * holding that instant as text in the ConanIndexConstants.TIMESTAMP_FORMAT pattern.
 */
package org.jalrenor.repomd.conan.v2.index;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts {@link ConanMetadata} out of a Conan package timestamp file
 *
 */
@SuppressWarnings("WeakerAccess")
public class ConanMetadataExtractor implements PackageMetadataExtractor<ConanWorkContext, ConanMetadata, Artifact> {
    private static final Logger log = LoggerFactory.getLogger(ConanMetadataExtractor.class);

    /**
     * No time zone is set on this Joda formatter, so the printed time and offset follow the JVM
     * default zone.
     */
    private static final DateTimeFormatter CONAN_FORMATTER = DateTimeFormat.forPattern(ConanIndexConstants.TIMESTAMP_FORMAT);

    public ConanMetadataExtractor() {}

    @Override
    public ConanMetadata extract(Repo<ConanWorkContext> repo, Artifact artifact) {
        String path = artifact.getPath();
        log.debug("Reading contents of Conan package '{}' timestamp", path);
        // Any failure is caught and turned into an empty ConanMetadata rather than an exception.
        // This includes a missing file and content that Long.parseLong rejects.
        try (InputStream is = repo.read(artifact.getPath())) {
            String timestampMilliSecString = IOUtils.toString(is);
            return new ConanMetadata(formatMillisTime(timestampMilliSecString));
        } catch (Exception e) {
            log.error("Error while extracting metadata from package: {}", e.getMessage());
            log.debug("Error while extracting metadata from package: " + e.getMessage(), e);
            return new ConanMetadata();
        }
    }

    /**
     * For example, "1500000000000" is parsed as a long and printed as yyyy-MM-dd'T'HH:mm:ss.SSS
     * plus a zone offset.
     */
    private static String formatMillisTime(String millisString) {
        return CONAN_FORMATTER.print(Long.parseLong(millisString));
    }

}
