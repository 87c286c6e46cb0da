/*
 * Holds the npm settings and services the npm metadata code reads: the base URL for links, the
 * package name, a lazily created single-thread executor, the latest-version strategy and dist-tag
 * lookup. Every constructor fixes the resolution strategy from the npmTagLatestByPublish constant,
 * choosing DATE or SEMVER, and builds the matching latest-version provider.
 * getDistTagPropFromArtifact runs three steps. It fetches npm.disttag values for all artifact node
 * ids in one PropertiesService call, indexes the artifacts by node id, then joins both into a map
 * keyed by artifact path.
 */
package org.talleto.addon.npm.repomd;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.addon.npm.repo.merge.LatestVersionStrategyProvider;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.talleto.request.RepoRequests;
import org.talleto.schedule.ArtifactorySingleThreadExecutor;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.VersionResolutionStrategy;
import org.jalrenor.repomd.npm.cache.NpmMetadataCache;
import org.jalrenor.repomd.npm.model.NpmArtifactWrapper;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.util.NpmVersionTags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This context object is used to provide data specific for working with npm
 */
public class NpmPackageWorkContext extends PackageWorkContext implements NpmWorkContext {
    private static final Logger log = LoggerFactory.getLogger(NpmPackageWorkContext.class);

    /**
     * Starts empty rather than null, so packageName() warns but returns null only if a setter
     * passed null.
     */
    private String packageName = "";
    /**
     * Set only by the request constructor. When it is null, getBaseUrl falls back to the
     * configured URL base.
     */
    private HttpServletRequest request;
    private ArtifactorySingleThreadExecutor singleThreadExecutor;
    private LatestVersionStrategyProvider latestVersionStrategyProvider;
    private VersionResolutionStrategy resolutionStrategy;
    private String alternativeDownloadUrl;
    /**
     * When true, NpmArtifactoryService.findArtifacts runs its AQL query that also loads
     * npm.version values.
     */
    private boolean loadArtifactsVersions = false;

    public NpmPackageWorkContext(RepoPath repoPath) {
        super(repoPath);
        resolveResolutionStrategy();
    }

    public NpmPackageWorkContext(RepoPath repoPath, HttpServletRequest request) {
        super(repoPath);
        this.request = request;
        resolveResolutionStrategy();
    }

    /**
     * Used when a single package is known. It turns on version loading, so artifacts found through
     * this context carry their versions.
     */
    public NpmPackageWorkContext(RepoPath repoPath, String packageName) {
        super(repoPath);
        resolveResolutionStrategy();
        this.packageName = packageName;
        this.loadArtifactsVersions = true;
    }

    @Override
    public String getBaseUrl() {
        // Example: a servlet context URL X becomes X with a trailing slash, followed by api/npm.
        if (request != null) {
            return PathUtils.addTrailingSlash(HttpUtils.getServletContextUrl(request)) + "api/" + "npm";
        }

        // Fallback when no request is available
        String url = ContextHelper.get().getCentralConfig().getDescriptor().getUrlBase();
        if (StringUtils.isNotBlank(url)) {
            return PathUtils.addTrailingSlash(url) + "api/" + "npm";
        }

        // The last resort returns the servlet context URL from RepoRequests, without the api/npm
        // suffix.
        return RepoRequests.getServletContextUrl();
    }

    @Override
    public ExecutorService getExecutorService() {
        // Created on first use. shutdownThreadPool clears it, so a later call creates a fresh
        // executor.
        if (singleThreadExecutor == null) {
            singleThreadExecutor = new ArtifactorySingleThreadExecutor();
        }

        return singleThreadExecutor;
    }


    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String packageName() {
        if (StringUtils.isBlank(packageName)) {
            log.warn("Npm package name is blank");
        }

        return packageName;
    }

    @Override
    public String licenseAttributeKey() {
        return "artifactory.licenses";
    }

    @Override
    public void shutdownThreadPool() {
        if (singleThreadExecutor != null) {
            // shutdownNow interrupts running tasks and returns queued ones unexecuted instead of
            // waiting for them.
            singleThreadExecutor.shutdownNow();
            singleThreadExecutor = null;
        }
    }

    @Override
    public NpmMetadataCache getMetadataCache() {
        return null;
    }

    @Nullable
    @Override
    public NpmMetadata getLatestByVersionStrategy(List<NpmMetadata> list) {
        // An empty list returns null before the strategy is consulted. A null list would throw
        // here.
        if (list.isEmpty()) {
            return null;
        }
        return latestVersionStrategyProvider.get().getLatestByVersionStrategy(list);
    }

    @Override
    public VersionResolutionStrategy getResolutionStrategy() {
        return resolutionStrategy;
    }

    @Override
    public Map<String, NpmVersionTags> getDistTagPropFromArtifact(List<NpmArtifactWrapper> versions) {
        // Both maps are keyed by the file info node id, which is the join key in
        // buildPathToVersionTags.
        Map<Long, Set<String>> idToTags = extractIdToTags(versions);
        Map<Long, NpmArtifactWrapper> idsToArtifact = extractIdToNpmArtifact(versions);
        return buildPathToVersionTags(idToTags, idsToArtifact);
    }

    /**
     * Returns the alternative url for artifacts download, empty or null if not set
     */
    @Override
    public String getAlternativeDownloadUrl() {
        return alternativeDownloadUrl;
    }

    public void setAlternativeDownloadUrl(String url) {
        this.alternativeDownloadUrl = url;
    }

    @Override
    public boolean isLoadArtifactsVersions() {
        return loadArtifactsVersions;
    }

    public void setLoadArtifactsVersions(boolean value) {
        this.loadArtifactsVersions = value;
    }

    private Map<String, NpmVersionTags> buildPathToVersionTags(Map<Long, Set<String>> idToTags, Map<Long, NpmArtifactWrapper> idsToArtifact) {
        long start = System.currentTimeMillis();
        // Each tag entry becomes an NpmVersionTags holding its tags, the artifact's version and
        // its path. Collectors.toMap throws IllegalStateException if two entries share a path.
        Map<String, NpmVersionTags> pathToVersionTags = idToTags.entrySet().stream().
                map(entry -> new NpmVersionTags(entry.getValue(), idsToArtifact.get(entry.getKey()).getPackageVersion(),
                        idsToArtifact.get(entry.getKey()).getArtifact().getPath())).
                collect(Collectors.toMap(NpmVersionTags::getPath, Function.identity()));
        log.trace("Built path to version tags in:{} millis, Number of elements:{}", System.currentTimeMillis() - start, pathToVersionTags.size());
        return pathToVersionTags;
    }

    private Map<Long, NpmArtifactWrapper> extractIdToNpmArtifact(List<NpmArtifactWrapper> versions) {
        //Create fast lookup
        long start = System.currentTimeMillis();
        // Node ids must be distinct, since toMap throws IllegalStateException on a duplicate id.
        // The cast requires each wrapped artifact to be an ArtifactoryArtifact, otherwise a
        // ClassCastException is thrown.
        Map<Long, NpmArtifactWrapper> idToNpmArtifact = versions.stream().collect(Collectors.toMap(a -> ((ArtifactoryArtifact) a.getArtifact()).getFileInfo().getId(), Function.identity()));
        log.trace("Built nodeId to NpmArtifact fast lookup in: {} millis", System.currentTimeMillis() - start);
        return idToNpmArtifact;
    }

    private Map<Long, Set<String>> extractIdToTags(List<NpmArtifactWrapper> versions) {
        List<Long> idList = versions.stream().map(npmArtifact -> ((ArtifactoryArtifact) npmArtifact.getArtifact()).getFileInfo().getId()).collect(Collectors.toList());

        //Get all properties by nodeIds in 1 call
        long start = System.currentTimeMillis();
        // One batched lookup covers all ids, instead of one properties call per artifact.
        Map<Long, Set<String>> idToTagProps = ContextHelper.get().beanForType(PropertiesService.class).
                getProperties(idList, "npm.disttag");
        log.debug("Retrieved {} tags properties from {} nodes, Time took:{} millis", idToTagProps.size(), idList.size(), System.currentTimeMillis() - start);
        // The guard skips building the id list string when trace logging is off.
        if (log.isTraceEnabled()) {
            log.trace("Retrieved {} tag properties from nodes:{}", idToTagProps.size(), Arrays.toString(idList.toArray()));
        }
        return idToTagProps;
    }

    private void resolveResolutionStrategy() {
        // True selects DATE, so the latest version follows publish time. False selects SEMVER
        // ordering.
        boolean isResolutionByDate = ConstantValues.npmTagLatestByPublish.getBoolean();
        resolutionStrategy = isResolutionByDate ? VersionResolutionStrategy.DATE : VersionResolutionStrategy.SEMVER;
        latestVersionStrategyProvider = new LatestVersionStrategyProvider(isResolutionByDate);
    }
}
