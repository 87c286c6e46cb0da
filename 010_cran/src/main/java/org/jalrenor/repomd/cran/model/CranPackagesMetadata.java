/*
 * Collects parsed CRAN metadata stanzas keyed by CranMetadataKey and serializes them back into one
 * PACKAGES text stream. Entries live in a TreeMap ordered by the inner comparator, so stream()
 * outputs the stanzas in that order.
 */
package org.jalrenor.repomd.cran.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.jalrenor.repomd.cran.exception.CranParsingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CranPackagesMetadata {
    private static final Logger log = LoggerFactory.getLogger(CranPackagesMetadata.class);
    public Map<CranMetadataKey, CranMetadata> entries;

    public CranPackagesMetadata(){
        initEntries();
    }

    /**
     * Replaces the map with an empty sorted one; the public entries field is filled by callers
     * such as CranPackagesParser.
     */
    public void initEntries() {
        entries = new TreeMap<>(new CranMetadataKeyComparator());
    }

    public InputStream stream() {
        StringBuilder builder = new StringBuilder();
        for (CranMetadata cranMetadata : entries.values()) {
            builder.append(cranMetadata.toPackagesFileFormat());
        }
        try {
            // getBytes uses the platform default charset.
            return new ByteArrayInputStream(builder.toString().getBytes());
        } catch (Exception e) {
            log.error("Error occurred while serializing cran packages metadata object: " + e.getMessage());
            log.debug("Error occurred while serializing cran packages metadata object", e);
            throw new CranParsingException("Error occurred while serializing cran packages metadata object", e);
        }
    }

    class CranMetadataKeyComparator implements Comparator<CranMetadataKey>{
        @Override
        public int compare(CranMetadataKey o1, CranMetadataKey o2) {
            // Keys without a path sort before keys with one; otherwise names compare
            // case-insensitively, so two keys whose paths are both set and whose names match
            // ignoring case count as equal, and the TreeMap keeps only one entry for them.
            if(o1.getPath() == null && o2.getPath() != null) return -1;
            if(o1.getPath() != null && o2.getPath() == null) return 1;
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }
}
