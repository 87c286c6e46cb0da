package org.jalrenor.repomd.dpkg.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

/**
 * Helpers shared by the dpkg indexers (Debian and Opkg).
 */
public final class DpkgUtils {

    /**
     * A stored package: an artifact with content, i.e. with a checksum (a bare path, such as that of a deleted
     * file, has none).
     */
    public static final Predicate<Artifact> artifactExists =
            artifact -> artifact != null && StringUtils.isNotBlank(artifact.getSha1());

    private static final Comparator<DpkgMetadata> BY_NAME_VERSION_ARCH = Comparator
            .comparing((DpkgMetadata metadata) -> StringUtils.defaultString(metadata.packageName))
            .thenComparing(metadata -> StringUtils.defaultString(metadata.version))
            .thenComparing(metadata -> StringUtils.defaultString(metadata.architecture));

    private DpkgUtils() {
    }

    /**
     * The metadata without nulls and with one entry per package, version and architecture (the first one given),
     * sorted by package name, version and architecture.
     */
    public static List<DpkgMetadata> uniqueSortedMetadataList(List<DpkgMetadata> metadata) {
        Map<String, DpkgMetadata> unique = new LinkedHashMap<>();
        metadata.stream()
                .filter(Objects::nonNull)
                .forEach(md -> unique.putIfAbsent(md.packageName + " " + md.version + " " + md.architecture, md));
        List<DpkgMetadata> result = new ArrayList<>(unique.values());
        result.sort(BY_NAME_VERSION_ARCH);
        return result;
    }

    /**
     * Writes the Packages index of the given metadata, in the given order, to the file: one stanza per package,
     * each ended by a blank line.
     */
    public static void writeMetadataIndexToTemp(Path file, Collection<DpkgMetadata> metadata) throws IOException {
        try (OutputStream out = Files.newOutputStream(file);
             Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            writeMetadataIndex(writer, metadata);
        }
    }

    /**
     * The Packages index of the given metadata, as {@link #writeMetadataIndexToTemp} writes it.
     */
    public static void writeMetadataIndex(Writer writer, Collection<DpkgMetadata> metadata) throws IOException {
        for (DpkgMetadata md : metadata) {
            writer.write(md.controlFileContent.trim());
            writer.write("\n\n");
        }
    }

    /**
     * Milliseconds since the given start.
     */
    public static long time(long start) {
        return System.currentTimeMillis() - start;
    }
}
