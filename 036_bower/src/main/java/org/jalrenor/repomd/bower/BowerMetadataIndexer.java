// Stand-in for the maker's Bower repository-metadata library: writes the bower.name and bower.version attributes of
// added packages.
package org.jalrenor.repomd.bower;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.model.BowerMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes name and version attributes for each Add event; other event kinds are skipped.
 */
public class BowerMetadataIndexer {
    private static final Logger log = LoggerFactory.getLogger(BowerMetadataIndexer.class);

    public static final String NAME = "bower.name";
    public static final String VERSION = "bower.version";

    public void index(Repo<?> repo, BowerIndexEvent[] events) {
        for (BowerIndexEvent event : events) {
            if (event instanceof BowerIndexEvent.Add) {
                add(repo, (BowerIndexEvent.Add) event);
            }
        }
    }

    private void add(Repo<?> repo, BowerIndexEvent.Add event) {
        String path = event.artifact.getPath();
        BowerMetadata metadata = new BowerMetadataExtractor().extract(repo, event.artifact);
        // Metadata is never null for an event that has an artifact; a blank name covers both the
        // empty result and a bower.json that lacks a name.
        if (metadata == null || StringUtils.isBlank(metadata.name)) {
            log.warn("'{}' in '{}' has no bower.json with a name, not indexed", path, repo.getId());
            return;
        }
        // A non-blank version on the event wins over the one in bower.json.
        String version = StringUtils.isNotBlank(event.version) ? event.version : metadata.version;
        // The name is written even when no version is found.
        repo.setAttribute(path, NAME, metadata.name);
        if (StringUtils.isNotBlank(version)) {
            // Strips a leading run of '=', 'v' or 'V': "v1.2.0" becomes "1.2.0" and "==1.0"
            // becomes "1.0".
            repo.setAttribute(path, VERSION, version.replaceFirst("^[=vV]+", ""));
        }
        log.debug("Indexed Bower package {}#{} at '{}'", metadata.name, version, path);
    }
}
