/*
 * Indexes each added pod independently; an exception on one event is logged and the loop moves on
 * to the next. For each pod, the extractor's metadata is checked for a name, a version and
 * content, and both must be a single path segment. Then, in system mode, the pods.* attributes are
 * set on the archive and the podspec text is written under the work context's index folder. The
 * licences are recorded afterwards, outside system mode.
 */
package org.jalrenor.repomd.cocoapods;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.cocoapods.model.PodspecMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes added pods: their podspec goes into the Specs index folder as &lt;name&gt;/&lt;version&gt;/&lt;podspec file&gt;
 * and the pod archive gets the pods.* properties that find it by name and version or by its git coordinates.
 */
public class CocoaPodsMetadataIndexer implements RepoMetadataIndexer<CocoaPodsWorkContext, IndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(CocoaPodsMetadataIndexer.class);

    public static final String NAME = "pods.name";
    public static final String VERSION = "pods.version";
    public static final String GIT_ORG = "pods.git.org";
    public static final String GIT_REPO = "pods.git.repo";
    public static final String GIT_VERSION = "pods.git.version";

    /**
     * A single extractor is reused for all events; it holds no state between calls.
     */
    private final CocoaPodsMetadataExtractor extractor = new CocoaPodsMetadataExtractor();

    /**
     * A pod whose podspec can't be read or has no name or version is logged and skipped.
     */
    @Override
    public void index(Repo<CocoaPodsWorkContext> repo, IndexEvent... indexEvents) {
        CocoaPodsWorkContext context = repo.getWorkContext();
        for (IndexEvent event : indexEvents) {
            String podPath = event.getArtifact().getPath();
            try {
                PodspecMetadata metadata = extractor.extract(repo, event.getArtifact());
                if (!metadata.isValid()) {
                    log.warn("Pod '{}' in repo '{}' has no podspec with a name and version: not indexed", podPath,
                            repo.getId());
                    continue;
                }
                // Keeps the spec path at exactly name/version/file under the index folder.
                if (!isSinglePathSegment(metadata.name) || !isSinglePathSegment(metadata.version)) {
                    log.warn("Pod '{}' in repo '{}' has a podspec name or version that is not a single path segment: not indexed",
                            podPath, repo.getId());
                    continue;
                }
                // The writes below run in system mode. The finally block turns it off even when a
                // write throws, so the mode never outlives this pod.
                context.setSystem();
                try {
                    writeAttributes(repo, podPath, metadata);
                    // For example, index path "Specs", name "Foo", version "1.0" and file
                    // "Foo.podspec" give "Specs/Foo/1.0/Foo.podspec".
                    String specPath = String.join("/", context.getIndexPath(), metadata.name, metadata.version,
                            metadata.podspecFileName);
                    repo.write(specPath, new ByteArrayInputStream(metadata.podspecContent.getBytes(StandardCharsets.UTF_8)));
                } finally {
                    context.unsetSystem();
                }
                context.setLicensesOnPath(podPath, metadata.licenses);
                log.debug("Indexed pod {}:{} of '{}' in repo '{}'", metadata.name, metadata.version, podPath, repo.getId());
            } catch (Exception e) {
                log.warn("Failed to index pod '{}' in repo '{}': {}", podPath, repo.getId(), e.getMessage());
                log.debug("", e);
            }
        }
    }

    /**
     * Sets the pods.* properties of the pod at the path; the git ones only when its source is a git repository.
     */
    public void writeAttributes(Repo<CocoaPodsWorkContext> repo, String path, PodspecMetadata metadata) {
        // An insertion-ordered map, so the name and version come before the git attributes.
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put(NAME, metadata.name);
        attributes.put(VERSION, metadata.version);
        // gitOrg defaults to "" and is only set when a git URL yields an organisation and
        // repository, so a blank value means no git attributes.
        if (StringUtils.isNotBlank(metadata.gitOrg)) {
            attributes.put(GIT_ORG, metadata.gitOrg);
            attributes.put(GIT_REPO, metadata.gitRepo);
            attributes.put(GIT_VERSION, metadata.gitTagOrBranch);
        }
        repo.setAttributes(path, attributes);
    }

    /**
     * Rejects "/", "\", "." and "..". An empty segment can't reach here, because isValid already
     * rejects blank names and versions.
     */
    private static boolean isSinglePathSegment(String segment) {
        return !segment.contains("/") && !segment.contains("\\") && !".".equals(segment) && !"..".equals(segment);
    }
}
