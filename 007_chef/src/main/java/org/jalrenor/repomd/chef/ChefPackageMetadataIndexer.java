/*
 * Turns repository index events into searchable attributes on cookbook artifacts. Only Add events
 * are handled: the extractor reads each added artifact's metadata, and valid metadata is written
 * as chef.* attributes on the artifact path, while the license goes to the work context. The whole
 * batch runs with the work context switched to system mode, and that mode is always switched off
 * afterwards.
 */
package org.jalrenor.repomd.chef;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.chef.model.CookbookMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChefPackageMetadataIndexer implements RepoMetadataIndexer<ChefWorkContext, IndexEvent> {
    private final static Logger log = LoggerFactory.getLogger(ChefPackageMetadataIndexer.class);
    private ChefMetadataExtractor extractor;

    public ChefPackageMetadataIndexer(@Nonnull final ChefMetadataExtractor extractor) {
        this.extractor = extractor;
    }

    /**
     * A null or empty event array returns before system mode is set, so nothing needs to be
     * undone.
     */
    public void index(Repo<ChefWorkContext> repo, @Nullable IndexEvent... indexEvents) {
        if (indexEvents == null || indexEvents.length == 0) {
            log.debug("Skipping Chef cookbook metadata indexing, events list is null");
            return;
        }
        // System mode must be set before indexing. The finally block clears it even if extraction
        // or writing throws, so it cannot stay active for later callers.
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo, indexEvents);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private void indexAsSystem(Repo<ChefWorkContext> repo, @Nonnull IndexEvent[] indexEvents) {
        for (IndexEvent indexEvent : indexEvents) {
            // Events other than Add are skipped silently.
            if (indexEvent instanceof IndexEvent.Add) {
                Artifact artifact = indexEvent.getArtifact();
                String path = artifact.getPath();
                CookbookMetadata metadata = extractor.extract(repo, artifact);
                // The extractor returns an empty object on failure. Only metadata that passes
                // isValid is written; anything else is logged and leaves the path untouched.
                if (metadata != null && metadata.isValid()) {
                    log.debug("Indexing Chef cookbook metadata for repo '{}' on path '{}'", repo.getId(), path);
                    writeAttributes(repo, path, metadata);
                } else {
                    log.warn("Invalid Chef cookbook metadata for repo '{}' on path '{}', skipping it", repo.getId(), path);
                }
            }
        }
    }

    private void writeAttributes(Repo<ChefWorkContext> repo, String path, CookbookMetadata metadata) {
        log.debug("Writing metadata attributes on Chef cookbook {}:{} path: {}",
                metadata.getName(), metadata.getVersion(), path
        );
        // Each single-valued attribute is written only when its value is non-blank, so a missing
        // description, for example, produces no chef.description attribute.
        writeAttribute(repo, path, "chef.name", metadata.getName());
        writeAttribute(repo, path, "chef.version", metadata.getVersion());
        writeAttribute(repo, path, "chef.description", metadata.getDescription());
        writeAttribute(repo, path, "chef.maintainer", metadata.getMaintainer());
        writeAttribute(repo, path, "chef.external", metadata.getSourceUrl());
        writeAttribute(repo, path, "chef.issues", metadata.getIssuesUrl());
        // The lists must be non-null, because isEmpty is called on them. An empty list writes
        // nothing.
        writeAttributeMultiValued(repo, path, "chef.dependencies", metadata.getDependenciesAsList());
        writeAttributeMultiValued(repo, path, "chef.platforms", metadata.getPlatformsAsList());
        // Unlike the attributes above, the license is passed on without a blank check.
        repo.getWorkContext().setLicenseOnPath(path, metadata.getLicense());
    }

    private void writeAttributeMultiValued(Repo<ChefWorkContext> repo, String path, String propName, List<String> values) {
        if (!values.isEmpty()) {
            repo.setAttributes(path, propName, values.toArray());
        }
    }

    private void writeAttribute(Repo<ChefWorkContext> repo, String path, String propName, String value) {
        if (StringUtils.isNotBlank(value)) {
            repo.setAttributes(path, propName, value);
        }
    }
}
