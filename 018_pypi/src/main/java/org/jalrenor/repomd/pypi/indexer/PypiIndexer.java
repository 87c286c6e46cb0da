/*
 * Maintains the repository's PyPI simple index at .pypi/simple.html from a batch of add and delete
 * events. index puts the work context into system mode around indexAsSystem. indexAsSystem loads
 * the stored index into the existingIndex sorted set, applies each event to that set, and then
 * writes the set back, or deletes the file when the set is empty. Adds store pypi.* attributes on
 * the artifact and add an entry by name. Deletes drop the entry only when no other artifact still
 * carries that distribution name.
 */
package org.jalrenor.repomd.pypi.indexer;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.pypi.PypiMetadataExtractor;
import org.jalrenor.repomd.pypi.PypiNaming;
import org.jalrenor.repomd.pypi.PypiWorkContext;
import org.jalrenor.repomd.pypi.model.PypiArtifact;
import org.jalrenor.repomd.pypi.model.PypiMetadata;
import org.jalrenor.repomd.util.CollectionUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiIndexer implements RepoMetadataIndexer<PypiWorkContext, IndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(PypiIndexer.class);

    /**
     * Sorted set shared by the read, add, delete and write steps of a run; as a field it outlives
     * a single call to index.
     */
    private SortedSet<PypiIndexEntry> existingIndex = Sets.newTreeSet();

    /**
     * Errors are logged with the repo id and swallowed, so callers never get an exception from
     * here; the finally block restores the work context whether or not indexing succeeded.
     */
    public void index(Repo<PypiWorkContext> repo, @Nullable IndexEvent[] indexEvents) {
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo, indexEvents);
            if (indexEvents != null) {
                log.info("Indexing of {} events in {} finished.", indexEvents.length, repo.getId());
            }
        } catch (Exception e) {
            log.error(MessageFormat.format("Error during PyPi indexing for {0}: {1}", repo.getId(), e.getMessage())
                    , e);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private void indexAsSystem(Repo<PypiWorkContext> repo, IndexEvent[] indexEvents) throws IOException {
        // A null batch does nothing: the stored index is neither read nor rewritten.
        if (indexEvents == null) {
            return;
        }
        readExistingIndex(repo);

        for (IndexEvent event : indexEvents) {
            if (event instanceof IndexEvent.Add) {
                addPypiArtifact(repo, event.getArtifact());
            } else if (event instanceof IndexEvent.Delete) {
                deletePypiArtifact(repo, event.getArtifact());
            } else {
                log.warn("Unhandled event for {}", event.getArtifact().getPath());
            }
        }
        // The index is written once, after all events are applied, so a batch of ten adds produces
        // one write.
        write(repo);
    }

    private void readExistingIndex(Repo<PypiWorkContext> repo) throws IOException {
        // When the file is absent, existingIndex is left as it is.
        if (repo.exists(".pypi/simple.html")) {
            try(InputStream stream = repo.read(".pypi/simple.html")) {
                PypiSimpleIndex index = PypiIndexReader.read(stream);
                existingIndex = index.getEntries();
            }
        }
    }

    private void addPypiArtifact(Repo<PypiWorkContext> repo, Artifact artifact) {
        log.debug("Trying to process {}", artifact.getPath());
        long startTime = System.currentTimeMillis();

        PypiMetadata metadata = new PypiMetadataExtractor().extract(repo, artifact);
        log.debug("Time took to extract metadata from package:{} - {}ms", artifact.getName(), System.currentTimeMillis() - startTime);

        // These stay null when no metadata could be extracted, so an entry rebuilt from the stored
        // pypi.name attribute has no requires-python or yanked value.
        String requiresPythonAttribute = null;
        String yanked = null;
        String pypiName;
        if (metadata != null) {
            log.info("Indexing PyPI artifact {}", artifact.getPath());
            pypiName = metadata.name;
            requiresPythonAttribute = metadata.requiresPython;
            yanked = metadata.yanked;

            Map<String, String> pypiProperties = new HashMap<>();
            CollectionUtils.addNotNullPropertyToMap(pypiProperties, "pypi.name", pypiName);
            // Both the raw and the normalized name are stored; the local provider looks artifacts
            // up by pypi.normalized.name and pypi.version.
            CollectionUtils.addNotNullPropertyToMap(pypiProperties, "pypi.normalized.name", PypiNaming.normalizeName(pypiName));
            CollectionUtils.addNotNullPropertyToMap(pypiProperties, "pypi.version", metadata.version);
            CollectionUtils.addNotNullPropertyToMap(pypiProperties, "pypi.summary", metadata.summary);
            CollectionUtils.addNotNullPropertyToMap(pypiProperties, "pypi.requires.python", requiresPythonAttribute);
            CollectionUtils.addNotNullPropertyToMap(pypiProperties, "pypi.yanked", metadata.yanked);
            repo.setAttributes(artifact.getPath(), pypiProperties);
        } else {
            pypiName = (String) repo.getAttribute(artifact.getPath(), "pypi.name");
            // With neither extracted metadata nor a previously stored name, the artifact is
            // skipped and the index is untouched.
            if (StringUtils.isBlank(pypiName)) {
                log.debug("Cannot extract PyPI metadata from {}, nothing to do", artifact.getPath());
                return;
            }
        }
        addPypiArtifactToIndex(pypiName, requiresPythonAttribute, yanked);
    }

    private void addPypiArtifactToIndex(String pypiName, String requiresPythonAttribute, String yanked) {
        // The name fills both name fields of the entry; adding to a sorted set keeps any entry
        // that already compares equal instead of replacing it.
        PypiIndexEntry indexEntry = new PypiIndexEntry(pypiName, pypiName, requiresPythonAttribute, yanked);
        existingIndex.add(indexEntry);
    }

    private void deletePypiArtifact(Repo<PypiWorkContext> repo, Artifact artifact) {
        log.trace("Deleting indices from {}", artifact.getPath());
        String distributionName;
        Map<String, String> searchProperties = Maps.newHashMap();

        distributionName = getDistributionNameFromArtifact(artifact);
        searchProperties.put("pypi.name", distributionName);
        // Any other artifact path still tagged with this pypi.name keeps the entry: deleting one
        // of two wheels of a distribution returns early, and only deleting the last one reaches
        // the removal.
        Iterable<Artifact> artifacts = repo.findArtifacts(searchProperties);
        for (Artifact sameDistribution : artifacts) {
            if (!artifact.getPath().equals(sameDistribution.getPath())) {
                log.debug("There are other artifacts for distribution {}, no need to update index", distributionName);
                return;
            }
        }
        log.info("Removing distribution '{}' from PyPI index of repo {}", distributionName, repo.getId());
        // The probe carries only the name; a sorted set removes by its ordering, not by equals, so
        // the other fields need not match the stored entry.
        PypiIndexEntry indexEntry = new PypiIndexEntry(distributionName, "", null, null);
        existingIndex.remove(indexEntry);
    }

    /**
     * Prefers a non-blank name stored on a PypiArtifact and otherwise derives it from the file
     * name of the path.
     */
    private String getDistributionNameFromArtifact(Artifact artifact) {
        if (artifact instanceof PypiArtifact) {
            PypiArtifact pypiArtifact = (PypiArtifact) artifact;
            if (StringUtils.isNotBlank(pypiArtifact.getName())) {
                log.trace("Artifact {} have a name saved in it, returning that name: {}", artifact.getPath(),
                        pypiArtifact.getName());
                return ((PypiArtifact) artifact).getName();
            }
        }
        log.warn("Could not find name of {}, it will be deduced from the file name.", artifact.getPath());
        return PypiNaming.getPackageName(PathUtils.getFileName(artifact.getPath()));
    }

    private void write(Repo<PypiWorkContext> repo) {
        // An empty set means no distribution remains, so a stale file is removed instead of
        // writing an index with no entries.
        if (existingIndex == null || existingIndex.isEmpty()) {
            if (repo.exists(".pypi/simple.html")) {
                log.info("Removing stale PyPi index for repo '{}' (at {})", repo.getId(), ".pypi/simple.html");
                repo.delete(".pypi/simple.html");
            }
        } else {
            log.info("Writing PyPI index for repo '{}' (at {})", repo.getId(), ".pypi/simple.html");
            repo.write(".pypi/simple.html", new PypiIndexStream(repo.getWorkContext().getExecutorService(), existingIndex));
        }
    }
}
