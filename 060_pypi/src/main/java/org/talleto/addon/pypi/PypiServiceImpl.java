/*
 * Implements PyPI indexing by turning item additions, removals and whole-repository scans into
 * index events. These are queued per repository in one shared DelayedIndexingQueue, and processing
 * is triggered through this service's own context bean, so executeIndexing gets its asynchronous,
 * after-commit handling. A full index finds files carrying the pypi.name property with a property
 * search and queues an Add for each, then indexes either asynchronously or in the calling thread.
 * Metadata reads build a repository service for the package path and run the metadata extractor.
 * During version conversion, every local PyPI repository is reindexed asynchronously under system
 * authentication.
 */
package org.talleto.addon.pypi;

import com.google.common.base.Stopwatch;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.talleto.addon.pypi.repomd.PypiArtifactoryArtifact;
import org.talleto.addon.pypi.repomd.PypiArtifactoryService;
import org.talleto.addon.pypi.repomd.PypiPackageWorkContext;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.SearchService;
import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.search.property.PropertySearchResult;
import org.talleto.common.ConstantValues;
import org.talleto.common.MutableStatusHolder;
import org.talleto.config.CentralConfigKey;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.model.xstream.fs.PropertiesImpl;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.search.InternalSearchService;
import org.talleto.spring.InternalContextHelper;
import org.talleto.spring.Reloadable;
import org.talleto.version.ArtifactoryVersionProvider;
import org.talleto.version.CompoundVersionDetails;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.pypi.PypiMetadataExtractor;
import org.jalrenor.repomd.pypi.PypiWorkContext;
import org.jalrenor.repomd.pypi.model.PypiArtifact;
import org.jalrenor.repomd.pypi.model.PypiMetadata;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Registered as the reloadable PypiService bean and initialised after the internal search service
 * that indexRepo relies on; no configuration key triggers a reload.
 */
@Service
@Reloadable(beanClass = PypiService.class,
        initAfter = InternalSearchService.class,
        listenOn = CentralConfigKey.none)
public class PypiServiceImpl implements InternalPypiService {
    private static final Logger log = LoggerFactory.getLogger(PypiServiceImpl.class);

    @Autowired
    private SearchService searchService;

    @Autowired
    private RepositoryService repoService;

    /**
     * Shared by all repositories; the quiet period and the sleep interval are read from
     * ConstantValues once, when the bean is created.
     */
    private DelayedIndexingQueue indexingQueue = new DelayedIndexingQueue(
            Period.seconds(ConstantValues.pypiIndexQuietPeriodSecs.getInt()),
            ConstantValues.pypiIndexSleepSecs.getLong());

    @Override
    public void addToIndex(VfsItem item, MutableStatusHolder statusHolder) {
        statusHolder.status("Adding " + item.getRepoPath() + " to indexing queue", log);
        PypiArtifactoryService repo = getRepo(item.getRepoKey());
        handleIndexEvent(item.getRepoKey(), new IndexEvent.Add(repo.artifact(item.getPath())));
    }

    @Override
    public void removeFromIndex(VfsItem item, MutableStatusHolder statusHolder) {
        statusHolder.status("Adding " + item.getRepoPath() + " to indexing queue for removal from index", log);
        PypiArtifactoryService repo = getRepo(item.getRepoKey());
        PypiArtifactoryArtifact artifact = new PypiArtifactoryArtifact((FileInfo) item.getInfo());
        // The Delete event carries the package name read from the item's stored pypi.name
        // attribute, set on the artifact built from the file info.
        String name = (String) repo.getAttribute(artifact.getPath(), "pypi.name");
        artifact.setName(name);
        handleIndexEvent(item.getRepoKey(), new IndexEvent.Delete(artifact));
    }

    @Override
    public void indexRepo(RepoPath rootRepoPath, MutableStatusHolder statusHolder, boolean async) {
        PropertiesImpl properties = new PropertiesImpl();
        properties.put("pypi.name", null);

        final List<PypiArtifact> items = findPackagesByProperties(properties, rootRepoPath.getRepoKey());
        if ((items == null) || items.isEmpty()) {
            log.info("No Pypi artifacts were found in '{}', skipping indexing.", rootRepoPath.getRepoKey());
            return;
        }

        Stopwatch stopwatch = Stopwatch.createStarted();
        statusHolder.status("About to index " + items.size() + " PyPI artifacts in " + rootRepoPath.getRepoKey(), log);
        PypiArtifactoryService repo = getRepo(rootRepoPath.getRepoKey());
        for (PypiArtifact artifact : items) {
            // Each handleIndexEvent call also triggers executeIndexing through the bean, so
            // polling may start before this loop ends; the quiet period holds the batch back while
            // events keep arriving.
            handleIndexEvent(artifact.getRepoId(), new IndexEvent.Add(repo.artifact(artifact.getPath())));
        }
        if (async) {
            getAdvisedMe().executeIndexing(rootRepoPath.getRepoKey());
            statusHolder.status("Indexing repo " + repo.getId() + " asynchronously", log);
        } else {
            // Runs in the calling thread and blocks in the queue's polling loop until the
            // repository's events are indexed, unless another thread already holds that
            // repository's permit, in which case it returns at once.
            executeIndexing(rootRepoPath.getRepoKey());
            stopwatch.stop();
            statusHolder.status(
                    "Index of " + items.size() + " PyPI artifacts in " + rootRepoPath.getRepoKey() +
                            " completed in " + stopwatch.toString() + "\n", log);
        }
    }

    @Override
    public void reindexRepo(LocalRepoDescriptor descriptor, boolean async) {
        indexRepo(InternalRepoPathFactory.repoRootPath(descriptor.getKey()), new BasicStatusHolder(), async);
    }

    @Nullable
    @Override
    public PypiMetadata getPypiMetadata(RepoPath packagePath) {
        PypiArtifactoryService repo = getRepo(packagePath.getRepoKey());
        Artifact artifact = repo.artifact(packagePath.getPath());
        return new PypiMetadataExtractor().extract(repo, artifact);
    }


    private List<PypiArtifact> findPackagesByProperties(Properties requested, String repoKey) {
        PropertySearchControls searchControls = new PropertySearchControls();
        // Results are unlimited and restricted to the one repository key.
        searchControls.setLimitSearchResults(false);
        searchControls.addRepoToSearch(repoKey);
        // Keys whose value set is null add no value criteria; every value of a non-null set is
        // added to the search controls.
        for (String key : requested.keySet()) {
            Set<String> iterable = requested.get(key);
            if (iterable != null) {
                for (String value : iterable) {
                    searchControls.put(key, value, true);
                }
            }
        }

        ItemSearchResults<PropertySearchResult> searchResults = searchService.searchProperty(searchControls);
        log.debug("Found {} artifacts for property search: {}",searchResults.getFullResultsCount(), searchControls);
        return searchResultsToPypiArtifacts(searchResults);
    }

    @Override
    public void executeIndexing(String repoKey) {
        indexingQueue.indexRepoEvents(repoKey);
    }

    private void handleIndexEvent(String repoKey, IndexEvent event) {
        indexingQueue.addToQueue(repoKey, event);
        // Each queued event also asks for indexing; concurrent requests for the same repository
        // return early while one thread polls.
        getAdvisedMe().executeIndexing(repoKey);
    }

    private List<PypiArtifact> searchResultsToPypiArtifacts(ItemSearchResults<PropertySearchResult> result) {
        List<PropertySearchResult> results = result.getResults();
        // Null results and folders are dropped; the remaining items are cast to FileInfo to build
        // artifacts.
        return results.stream()
                .filter(r -> (r != null) && !r.getItemInfo().isFolder())
                .map(r -> new PypiArtifactoryArtifact((FileInfo) r.getItemInfo()))
                .collect(Collectors.toList());
    }

    /**
     * Builds a new repository service rooted at the repository's root path on every call;
     * package-private so DelayedIndexingQueue can get the target of each batch.
     */
    static PypiArtifactoryService getRepo(String key) {
        PypiWorkContext packageWorkContext = new PypiPackageWorkContext(InternalRepoPathFactory.repoRootPath(key));
        return new PypiArtifactoryService(packageWorkContext, key);
    }

    private InternalPypiService getAdvisedMe() {
        // Looks the service up as a context bean instead of using this, so executeIndexing calls
        // go through the bean and its @Async handling rather than running inline.
        return ContextHelper.get().beanForType(InternalPypiService.class);
    }

    @Override
    public void init() {
    }

    @Override
    public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void convert(CompoundVersionDetails source, CompoundVersionDetails target) {
        // Runs only when an upgrade crosses v476: a source at or before it and a target after it.
        // A source equal to v476 qualifies, while source and target both after v476 skip the
        // conversion.
        if (source.getVersion().beforeOrEqual(ArtifactoryVersionProvider.v476.get())
                && target.getVersion().after(ArtifactoryVersionProvider.v476.get())) {
            log.info("Converting local PyPi repositories");
            // The current authentication is saved so the finally block can restore it after
            // running as system.
            SecurityContext securityContext = SecurityContextHolder.getContext();
            Authentication originalAuthentication = securityContext.getAuthentication();
            try {
                // System authentication lets the conversion list and reindex every local
                // repository.
                InternalContextHelper.get().getSecurityService().authenticateAsSystem();
                repoService.getLocalRepoDescriptors()
                        .stream()
                        .filter(localRepoDescriptor -> RepoType.Pypi.equals(localRepoDescriptor.getType()))
                        .forEach(localRepoDescriptor -> reindexRepo(localRepoDescriptor, true));
            } finally {
                // Restored even if a reindex throws, so the caller's identity is never left as
                // system.
                securityContext.setAuthentication(originalAuthentication);
            }
        }
    }
}
