/*
 * Keeps one Conan revisions index JSON file per index folder, built from the timestamp files of
 * that folder's revisions. The context-based index method splits Index events that name several
 * folders into one run per folder. It then calls the repository-based index method, which switches
 * the work context into system mode around indexAsSystem. indexAsSystem reads the current index,
 * or starts an empty one. It applies Add, Remove and Index events in array order and then writes
 * the result back, deleting the file when no revisions remain. Revision names come from the folder
 * that holds each timestamp file.
 */
package org.jalrenor.repomd.conan.v2.index;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.conan.common.ConanPathType;
import org.jalrenor.repomd.conan.common.ConanPaths;
import org.jalrenor.repomd.conan.common.ConanRepoWorkContext;
import org.jalrenor.repomd.conan.common.ConanUtils;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.jalrenor.repomd.conan.v2.model.ConanRevision;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.util.CollectionUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Conan metadata indexing. Write a {@link ConanRevisionsList} metadata gathered out of {@link ConanMetadata}
 * after {@link ConanMetadataExtractor} was successfully extracted data
 *
 */
@SuppressWarnings("WeakerAccess")
public class ConanMetadataIndexer implements RepoMetadataIndexer<ConanWorkContext, ConanIndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(ConanMetadataIndexer.class);

    /**
     * May be null when built with the no-argument constructor; it is only handed on to
     * ConanRepoWorkContext.repo.
     */
    private final RepoService repoService;

    public ConanMetadataIndexer() {
        this(null);
    }

    /**
     * An indexer of the repositories of the repository service, see {@link #index(RepoWorkContext, ConanIndexEvent[])}.
     */
    public ConanMetadataIndexer(RepoService repoService) {
        this.repoService = repoService;
    }

    /**
     * Indexes the folder of the context (its context path) with the events; an Index event that names the index
     * folders of a recipe indexes each of them again, from its timestamp files. The end of a reindex needs no work
     * here.
     */
    public void index(RepoWorkContext context, @Nullable ConanIndexEvent[] indexEvents) {
        // A null array does nothing.
        if (indexEvents == null) {
            log.debug("Skipping Conan metadata indexing, events list is null");
            return;
        }
        List<ConanIndexEvent> events = new ArrayList<>();
        for (ConanIndexEvent event : indexEvents) {
            // Each listed folder gets its own context, whose context path is that folder, and a
            // single-path Index event. That event has an empty path list, so inside the recursive
            // call it falls through to the plain event list and rebuilds that folder's index.
            if (event instanceof ConanIndexEvent.Index && !((ConanIndexEvent.Index) event).getPaths().isEmpty()) {
                for (String path : ((ConanIndexEvent.Index) event).getPaths()) {
                    index(ConanRepoWorkContext.repo(new IndexFolderContext(context, path), repoService),
                            new ConanIndexEvent[]{new ConanIndexEvent.Index(path)});
                }
            } else if (!(event instanceof ConanIndexEvent.ReindexCompleted)) {
                // ReindexCompleted events are dropped here; all other events are applied to the
                // context's own folder.
                events.add(event);
            }
        }
        // A batch that held only multi-folder Index events or ReindexCompleted events leaves the
        // context's own index file untouched.
        if (!events.isEmpty()) {
            index(ConanRepoWorkContext.repo(context, repoService), events.toArray(new ConanIndexEvent[0]));
        }
    }

    @Override
    public void index(Repo<ConanWorkContext> repo, @Nullable ConanIndexEvent[] indexEvents) {
        // System mode is cleared in the finally block, so it stays off after indexing even if
        // indexAsSystem throws.
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo, indexEvents);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private void indexAsSystem(Repo<ConanWorkContext> repo, @Nullable IndexEvent[] indexEvents) {
        if (indexEvents == null) {
            log.debug("Skipping Conan metadata indexing, events list is null");
            return;
        }
        ConanMetadataExtractor conanMetadataExtractor = new ConanMetadataExtractor();
        String indexPath = ConanUtils.getIndexFilePath(repo);
        // The list is read once and then changed in place by each event, so one write at the end
        // covers the whole batch.
        ConanRevisionsList metadata = readIndexFile(repo, indexPath);
        log.debug("Handling #{} Conan metadata index events", indexEvents.length);
        for (IndexEvent indexEvent : indexEvents) {
            if (indexEvent instanceof ConanIndexEvent.Add) {
                addIndex(repo, conanMetadataExtractor, indexEvent.getArtifact(), metadata, indexPath);
            } else if (indexEvent instanceof ConanIndexEvent.Remove) {
                removeIndex(repo, (ConanIndexEvent.Remove) indexEvent, metadata, indexPath);
            } else if (indexEvent instanceof ConanIndexEvent.Index) {
                // The rebuilt list replaces the current one. Changes from earlier events in the
                // same batch are superseded, and later events apply to the rebuilt list.
                metadata = reIndex(repo, conanMetadataExtractor, (ConanIndexEvent.Index) indexEvent, indexPath);
            } else {
                log.warn("No index action determined");
            }
        }
        // Runs even when every event failed; the failures were logged and left the list unchanged.
        writeToIndexFile(repo, metadata, indexPath);
    }

    private ConanRevisionsList readIndexFile(Repo<ConanWorkContext> repo, String indexPath) {
        log.debug("Reading Conan index file at '{}'", indexPath);
        ConanRevisionsList conanRevisionsList = new ConanIndexReader(repo).readFromIndexJson(indexPath);
        // A null result means the file was missing or unreadable. The fresh list gets its
        // reference from the index path, so the written file still names its recipe or package.
        if (conanRevisionsList == null) {
            log.debug("Conan index is either empty or failed to read it. Creating a new one.");
            conanRevisionsList = new ConanRevisionsList();
            setIndexReferenceByType(indexPath, conanRevisionsList);
        }
        return conanRevisionsList;
    }

    private void setIndexReferenceByType(@Nonnull String indexPath, ConanRevisionsList conanRevisionsList) {
        // A recipe path sets the recipe reference and a package path sets the package reference;
        // any other path leaves both unset.
        ConanPathType pathType = ConanPaths.getIndexTypeByPath(indexPath);
        if (ConanPathType.RECIPE.equals(pathType)) {
            conanRevisionsList.setReference(ConanPaths.getRecipeReferenceV1(indexPath));
        } else if (ConanPathType.PACKAGE.equals(pathType)) {
            conanRevisionsList.setPackageReference(ConanPaths.getPackageReference(indexPath, false));
        } else {
            log.warn("Couldn't detect index type of '{}', cannot set reference on index", indexPath);
        }
    }

    private void addIndex(Repo<ConanWorkContext> repo, ConanMetadataExtractor conanMetadataExtractor, Artifact artifact, ConanRevisionsList revisionsList, String indexPath) {
        String path = artifact.getPath();
        log.debug("Handling ADD index event on '{}'", path);
        // Failures are logged and swallowed, so one bad timestamp file does not stop the other
        // events or the reindex stream.
        try {
            log.debug("Extracting Conan metadata for repo '{}' on path '{}'", repo.getId(), path);
            ConanMetadata metadata = conanMetadataExtractor.extract(repo, artifact);
            log.debug("Indexing Conan metadata for repo '{}' on path '{}'", repo.getId(), path);
            updateRevisionsIndex(metadata, path, revisionsList, indexPath);
        } catch (Exception e) {
            log.error("Error occurred while adding to index: {}", e.getMessage());
            log.debug("Error occurred while adding to index: {}", e);
        }
    }

    private ConanRevisionsList reIndex(Repo<ConanWorkContext> repo, ConanMetadataExtractor conanMetadataExtractor, ConanIndexEvent.Index indexEvent, String indexPath) {
        String indexFileDirectory = indexEvent.getIndexParentPath();
        log.debug("Handling REINDEX event: Looking for all {} files under '{}'", ConanIndexConstants.TIMESTAMP_FILE, indexFileDirectory);
        // find all artifacts that could be re-indexed
        Iterable<Artifact> artifacts = repo.findArtifacts(indexFileDirectory, '*' + ConanIndexConstants.TIMESTAMP_FILE);
        // generate a new index instance and add all
        log.debug("Generate a new index instance and add all ");
        ConanRevisionsList revisionsList = new ConanRevisionsList();
        // Starts from an empty list rather than the one on disk, so revisions whose timestamp
        // files are gone vanish from the index.
        setIndexReferenceByType(indexPath, revisionsList);
        String indexParentPath = PathUtils.addTrailingSlash(PathUtils.getFilePath(indexPath, ConanIndexConstants.INDEX_FILE));
        // Null entries are skipped, and only timestamp files directly inside a revision folder of
        // this index folder are added.
        StreamSupport.stream(artifacts.spliterator(), false)
                .filter(Objects::nonNull)
                .peek(artifact -> log.trace("Checking {} for re-indexing candidate", artifact.getPath()))
                .filter(artifact -> isUnderIndexPath(artifact, indexParentPath))
                .forEach(artifact -> addIndex(repo, conanMetadataExtractor, artifact, revisionsList, indexPath));
        return revisionsList;
    }

    /**
     * Given path relative to repo is in the form of {@code $metadata_parent_path/$revision/timestampFile}
     * remove the metadata parent path, and analyze the remaining path. Only if it splits into exactly two
     * path elements it is under the current index path
     */
    private boolean isUnderIndexPath(Artifact artifact, String indexParentPath) {
        // For example, with indexParentPath "x/y/", "x/y/rev1/.timestamp" becomes
        // "rev1/.timestamp", which splits into two parts and is kept. "x/y/rev1/p/id/.timestamp"
        // splits into four parts and is skipped.
        String artifactPath = artifact.getPath();
        artifactPath = artifactPath.replace(indexParentPath, "");
        return artifactPath.split("/").length == 2;
    }

    private void removeIndex(Repo<ConanWorkContext> repo, ConanIndexEvent.Remove indexEvent, ConanRevisionsList revisionsList, String indexPath) {
        // Covers both a failed lookup and the IllegalStateException for a blank revision; both are
        // only logged.
        try {
            String path = indexEvent.getArtifact().getPath();
            log.debug("Handling REMOVE index event on '{}'", path);
            String revision = extractRevisionFromPath(path);
            log.debug("Removing Conan metadata for repo '{}' on path '{}'", repo.getId(), path);
            removeIndexEntry(revision, path, revisionsList, indexPath);
        } catch (Exception e) {
            log.error("Error occurred while removing from index: {}", e.getMessage());
            log.debug("Error occurred while removing from index: {}", e);
        }
    }

    private void updateRevisionsIndex(@Nonnull ConanMetadata metadata, String path, ConanRevisionsList revisionsList, String indexPath) {
        String revision = extractRevisionFromPath(path);
        String timestamp = metadata.getTimestamp();
        log.debug("Updating Conan index file at '{}' with data of '{}'", indexPath, path);
        // Entries lacking a revision name or a timestamp are never stored. A failed extraction
        // reaches this check as an empty ConanMetadata.
        if (StringUtils.isBlank(timestamp) || StringUtils.isBlank(revision)) {
            log.debug("revision: '{}', timestamp: '{}'", revision, timestamp);
            log.error("Cannot add Conan revision '{}' to index - package revision or timestamp is empty", path);
            return;
        }
        log.debug("Updating Conan index for revision at '{}': {}:{}", path, revision, timestamp);
        SortedSet<ConanRevision> revisions = revisionsList.getRevisions();
        ConanRevision conanRevisionToAdd = new ConanRevision(revision, timestamp);
        // An existing entry with the same name is taken out first, so a new timestamp replaces the
        // old one. If that removal fails, the old entry is kept and nothing is added.
        if (revisionAlreadyInSetFailedToRemove(indexPath, revision, revisions, conanRevisionToAdd)) {
            return;
        }
        addRevisionToList(indexPath, revision, revisions, conanRevisionToAdd);
    }

    private boolean revisionAlreadyInSetFailedToRemove(String indexPath, String revision, SortedSet<ConanRevision> revisions, ConanRevision conanRevisionToAdd) {
        ConanRevision revisionInSet = findRevisionInSet(revisions, conanRevisionToAdd);
        if (revisionInSet != null) {
            if (!revisions.remove(revisionInSet)) {
                log.warn("Revision '{}' was already in index '{}', couldn't remove it before updating new entry", revision, indexPath);
                return true;
            }
            log.debug("Revision '{}' was already in index '{}'. Removed it before updating with new entry", revision, indexPath);
        }
        return false;
    }

    private void addRevisionToList(String indexPath, String revision, SortedSet<ConanRevision> revisions, ConanRevision conanRevisionToAdd) {
        // SortedSet.add returns false when the set already holds an element its ordering treats as
        // equal; the entry is then left out and only a warning is logged.
        if (revisions.add(conanRevisionToAdd)) {
            log.debug("Added '{}' to revisions list", revision);
        } else {
            log.warn("Revision '{}' was already in index at '{}'. Cannot add it to the index as the timestamp cannot be changed", revision, indexPath);
        }
    }

    @Nullable
    private ConanRevision findRevisionInSet(SortedSet<ConanRevision> revisions, ConanRevision conanRevisionToFind) {
        String revisionToLookFor = conanRevisionToFind.getRevision();
        // Throws for a null or empty name; the callers check for blank names before reaching this.
        if (StringUtils.isEmpty(revisionToLookFor)) {
            throw new IllegalArgumentException("Can't have a revision without name");
        }
        // Matches by revision name alone in a linear scan, so an entry is found whatever its
        // timestamp.
        return revisions.stream()
                .filter(revision -> revisionToLookFor.equals(revision.getRevision()))
                .peek(revision -> log.debug("Found revision in set: {}", revision))
                .findFirst().orElse(null);
    }

    private String extractRevisionFromPath(String path) {
        // For example, "x/y/rev1/.timestamp" has the parent "x/y/rev1", whose last element "rev1"
        // is the revision.
        String timestampParent = PathUtils.getParent(path);
        return PathUtils.getLastPathElement(timestampParent);
    }

    private void removeIndexEntry(String revision, String path, ConanRevisionsList revisionsList, String indexPath) {
        if (StringUtils.isBlank(revision)) {
            throw new IllegalStateException("Couldn't detect revision for Conan package in " + path + ". Cannot remove it from the index");
        }
        SortedSet<ConanRevision> revisions = revisionsList.getRevisions();
        // The timestamp is null because this object only carries the name for the lookup.
        ConanRevision conanRevisionToRemove = new ConanRevision(revision, null);
        ConanRevision revisionInSet = findRevisionInSet(revisions, conanRevisionToRemove);
        if (revisionInSet != null && revisions.remove(revisionInSet)) {
            log.debug("Removed '{}' from revisions list", revision);
        } else {
            log.debug("Revision '{}' was not in index at '{}'. Cannot remove it.", revision, indexPath);
        }
    }

    private void writeToIndexFile(Repo<ConanWorkContext> repo, ConanRevisionsList conanRevisionsList, String indexPath) {
        // An index with no revisions is deleted rather than written as an empty file.
        if (CollectionUtils.isNullOrEmpty(conanRevisionsList.getRevisions())) {
            log.debug("Conan index file '{}' empty, skipping index write and removing the previous file", indexPath);
            repo.delete(indexPath);
            log.debug("Conan index file '{}' was removed", indexPath);
            return;
        }
        // If the index folder itself is gone, nothing is written, so no file is created in a
        // folder that no longer exists.
        if (!repo.exists(PathUtils.getParent(indexPath))) {
            log.debug("Parent folder of the index file '{}' doesn't exist, skipping index write", indexPath);
            return;
        }
        try (InputStream inputStream = new StringInputStream(JsonUtils.getInstance().valueToString(conanRevisionsList, true))) {
            log.debug("Writing Conan index file to {}", indexPath);
            repo.write(indexPath, inputStream);
        } catch (IOException e) {
            log.error("Failed to write index on Conan repository {} at '{}': {} ", repo.getId(), indexPath, e.getMessage());
            log.debug("Failed to write index on Conan repository {}", repo.getId(), e);
        }
    }


    /**
     * The context, working on another index folder.
     */
    private static class IndexFolderContext implements RepoWorkContext {
        private final RepoWorkContext context;
        private final String path;

        IndexFolderContext(RepoWorkContext context, String path) {
            this.context = context;
            this.path = path;
        }

        @Override
        public String getRepoKey() {
            return context.getRepoKey();
        }

        @Override
        public String getContextPath() {
            return path;
        }

        @Override
        public Object getParam(String name) {
            return context.getParam(name);
        }

        @Override
        public boolean containsParam(String name) {
            return context.containsParam(name);
        }

        @Override
        public RepoWorkContext copyWithRepoKey(String repoKey) {
            // The copy keeps the same folder path, so a copy made for another repository key still
            // targets this folder.
            return new IndexFolderContext(context.copyWithRepoKey(repoKey), path);
        }

        @Override
        public void setSystem() {
            context.setSystem();
        }

        @Override
        public void unsetSystem() {
            context.unsetSystem();
        }
    }
}
