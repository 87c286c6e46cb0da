/*
 * Turns the text of a PKG-INFO or METADATA file, or a key/value map, into a PypiMetadata record.
 * Both entry points create a fresh record in a field, feed each name/value pair through setField,
 * and finish with verifyMetadata. verifyMetadata throws IllegalStateException when name or version
 * is blank. setField normalises the field name with PypiMetadata.fieldToMultipartStyle and applies
 * a per-field rule: some fields keep their first value, some keep their last, and some accumulate.
 */
package org.jalrenor.repomd.pypi;

import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.pypi.model.PypiMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiMetadataParser {
    private static final Logger log = LoggerFactory.getLogger(PypiMetadataParser.class);

    // current metadata being built
    private PypiMetadata metadata;

    public PypiMetadata read(InputStreamReader reader) throws IOException {
        metadata = new PypiMetadata();
        String content = CharStreams.toString(reader);
        // Values might be folded into multiple lines (newline followed by space or tab);
        // such continuation lines are kept as part of the same field
        String[] lines = content.split("\\n(?![ \t])");
        for (String line : lines) {
            // Splitting at the first colon only keeps colons inside values, e.g. "Requires-Python:
            // >=3.6" gives key "Requires-Python" and value ">=3.6" after trimming. Lines with no
            // colon, such as blank lines, are skipped.
            String[] split = line.split(":", 2);
            if (split.length != 2) {
                log.trace("Unexpected line: \"{}\"", line);
                continue;
            }
            // Only the value is trimmed; the raw key goes to the normaliser as is.
            setField(split[0], split[1].trim());
        }
        verifyMetadata();
        return metadata;
    }

    /**
     * Read metadata from map.
     *
     * @see #read(InputStreamReader)
     */
    public PypiMetadata fromMap(Map<String, String> map) {
        // Unlike read, values are used as given, untrimmed; since read never passes null, the
        // "UNKNOWN" fallbacks in setField only take effect for null values from a map.
        metadata = new PypiMetadata();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            setField(entry.getKey(), entry.getValue());
        }
        verifyMetadata();
        return metadata;
    }

    /**
     * Throws if the metadata is missing name or version.
     */
    private void verifyMetadata() {
        if (StringUtils.isBlank(metadata.name) || StringUtils.isBlank(metadata.version)) {
            throw new IllegalStateException("Metadata is not complete, missing name or version");
        }
    }

    /**
     * Sets a single metadata field by its normalized field name.
     */
    private void setField(String fieldName, String value) {
        switch (PypiMetadata.fieldToMultipartStyle(fieldName)) {
            case "metadata_version":
                // For metadata_version, name and version the first value wins; repeats are logged
                // and dropped.
                if (metadata.metadataVersion == null) {
                    metadata.metadataVersion = value != null ? value : "UNKNOWN";
                } else {
                    log.debug("Field 'metadata_version' already set, ignoring");
                }
                break;
            case "name":
                if (metadata.name == null) {
                    metadata.name = value != null ? value : "UNKNOWN";
                } else {
                    log.debug("Field 'name' already set, ignoring");
                }
                break;
            case "version":
                if (metadata.version == null) {
                    metadata.version = value != null ? value : "UNKNOWN";
                } else {
                    log.debug("Field 'version' already set, ignoring");
                }
                break;
            case "platform":
                // Platform values are split on commas and trimmed, and repeated Platform fields
                // append, e.g. "linux, win32" then "macos" gives [linux, win32, macos].
                List<String> values = Arrays.stream(value.split(",")).map(String::trim).collect(Collectors.toList());
                if (metadata.platform == null) {
                    metadata.platform = Lists.newArrayList(values);
                } else {
                    metadata.platform.addAll(values);
                }
                break;
            case "supported_platform":
                // This and the other single-value fields below keep the last occurrence.
                metadata.supportedPlatform = value != null ? value : "UNKNOWN";
                break;
            case "summary":
                metadata.summary = value != null ? value : "UNKNOWN";
                break;
            case "description":
                metadata.description = value != null ? value : "UNKNOWN";
                break;
            case "keywords":
                // Commas take priority over whitespace, and comma parts are not trimmed, e.g. "a,
                // b" gives ["a", " b"] while "a b" gives ["a", "b"]. A later Keywords field
                // replaces the list.
                if (value.contains(",")) {
                    metadata.keywords = Arrays.asList(value.split(","));
                } else {
                    metadata.keywords = Arrays.asList(value.split("\\s+"));
                }
                break;
            case "home_page":
                metadata.homepage = value != null ? value : "UNKNOWN";
                break;
            case "download_url":
                metadata.downloadUrl = value != null ? value : "UNKNOWN";
                break;
            case "author":
                metadata.author = value != null ? value : "UNKNOWN";
                break;
            case "author_email":
                metadata.authorEmail = value != null ? value : "UNKNOWN";
                break;
            case "requires_python":
                metadata.requiresPython = value != null ? value : "UNKNOWN";
                break;
            case "license":
                metadata.license = value != null ? value : "UNKNOWN";
                break;
            case "classifier":
                if (metadata.classifiers == null) {
                    // The first classifier is split on newlines, which only appear when a value
                    // was folded; later classifiers are appended whole.
                    metadata.classifiers = Lists.newArrayList(value.split("\\s*\n"));
                } else {
                    metadata.classifiers.add(value);
                }
                break;
            case "requires":
                // Splits a folded value into one item per continuation line, dropping leading
                // whitespace; a repeated field replaces the earlier list rather than extending it.
                metadata.requires = Arrays.asList(value.split("\n\\s*"));
                break;
            case "provides":
                metadata.provides = Arrays.asList(value.split("\n\\s*"));
                break;
            case "obsoletes":
                metadata.obsoletes = Arrays.asList(value.split("\n\\s*"));
                break;
            default:
                log.trace("Unknown field name: {}", PypiMetadata.fieldToMultipartStyle(fieldName));
                break;
        }
    }
}
