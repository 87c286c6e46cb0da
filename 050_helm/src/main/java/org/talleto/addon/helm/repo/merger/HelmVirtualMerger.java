/*
 * Builds one Helm `index.yaml` for a virtual repository by merging the index files of its resolved
 * local and remote Helm repositories. All merging goes through `mergedResults`, so a single
 * instance collects the result of one `merge()` call, and `saveIndexFile` then writes that result.
 * For each source index, chart URLs are first rewritten to point at `requestUrl/api/helm/<virtual
 * key>/` and then merged. Versions already present are kept, and the newest parseable `generated`
 * timestamp wins.
 */
package org.talleto.addon.helm.repo.merger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.helm.indexer.HelmVirtualUrlCalculationWorkItem;
import org.talleto.addon.helm.repo.HelmRemoteRepoHandler;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.helm.model.HelmChartMetadata;
import org.jalrenor.repomd.helm.model.HelmIndexYamlMetadata;
import org.jalrenor.repomd.helm.utils.HelmUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelmVirtualMerger {
    private static final Logger log = LoggerFactory.getLogger(HelmVirtualMerger.class);
    private static final String GOOGLEAPIS_KUBERNETES_CHARTS = "https://storage.googleapis.com/kubernetes-charts/";

    protected final String repoKey;
    protected final InternalRepositoryService repoService;
    protected final String requestUrl;
    /**
     * Null until the first non-null source index is merged. From then on it is that source's own
     * metadata object, changed in place by later merges.
     */
    private HelmIndexYamlMetadata mergedResults;
    private final Set<LocalRepo> resolvedLocalRepos;
    private final Set<RemoteRepo> resolvedRemoteRepos;
    protected final ObjectMapper mapper = HelmUtils.getYamlObjectMapper();

    public HelmVirtualMerger(@NonNull InternalRepositoryService repoService, @NonNull HelmVirtualUrlCalculationWorkItem workItem) {
        this.repoService = repoService;
        this.repoKey = workItem.getRepoKey();
        this.requestUrl = workItem.getRequestUrl();
        this.resolvedLocalRepos = workItem.getResolvedLocalRepos();
        this.resolvedRemoteRepos = workItem.getResolvedRemoteRepos();
    }

    /**
     * Returns null if the virtual repo key no longer resolves, or if no member repo produced a
     * readable index.
     */
    public HelmIndexYamlMetadata merge() {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            log.warn("Unable to find the virtual repository '{}'", repoKey);
            return mergedResults;
        }
        // Local repos are merged before remote ones. Because the first copy of a chart version is
        // kept, a local version shadows a remote one with the same version string.
        collectFromLocalRepos();
        collectFromRemoteRepos();
        return mergedResults;
    }

    public void saveIndexFile(RepoPath targetPath) throws RepoRejectException, IOException {
        // With no merged data, an empty index is written, so the target path always receives a
        // valid file.
        if (mergedResults == null) {
            mergedResults = HelmUtils.emptyIndexYaml();
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(mapper.writeValueAsBytes(mergedResults));
        repoService.saveFileInternal(targetPath, inputStream);
    }

    private void collectFromLocalRepos() {
        for (LocalRepo localRepo : resolvedLocalRepos) {
            if (localRepo.getDescriptor().getType().equals(RepoType.Helm)) {
                HelmIndexYamlMetadata repoMetadata = getIndexYamlFromLocal(localRepo);
                String repoUrl = HttpUtils.getBaseUrlWithOverrideContextPathAndRepoKey(localRepo.getKey());
                if (repoMetadata != null) {
                    replaceRepoUrls(StringUtils.isEmpty(repoUrl) ? "local://" :repoUrl, repoMetadata);
                    mergeHelmIndexYamlMetadata(repoMetadata);
                }
            }
        }
    }

    private void collectFromRemoteRepos() {
        for (RemoteRepo remoteRepo : resolvedRemoteRepos) {
            if (remoteRepo.getDescriptor().getType().equals(RepoType.Helm)) {
                HelmIndexYamlMetadata repoMetadata = getIndexYamlFromRemote(remoteRepo);
                if (repoMetadata != null) {
                    // Remote chart URLs are matched against the charts base URL that the remote
                    // handler resolves for that repo, not the repo's configured URL.
                    String chartsUrl = HelmRemoteRepoHandler.getChartsBaseUrl(remoteRepo.getKey(), repoService);
                    replaceRepoUrls(getRemoteRepoUrl(chartsUrl), repoMetadata);
                    mergeHelmIndexYamlMetadata(repoMetadata);
                }
            }
        }
    }

    /**
     * Rewrites the URLs of every version of every chart in place. An index with null entries is
     * left unchanged.
     */
    void replaceRepoUrls(String repoUrl, HelmIndexYamlMetadata repoMetadata) {
        if (repoMetadata.entries != null) {
            repoMetadata.entries.values().stream().flatMap(Collection::stream).forEach(entry -> entry.urls = getEntryUrls(entry, repoUrl));
        }
    }

    private List<String> getEntryUrls(HelmChartMetadata entry, String repoUrl) {
        return entry.urls.stream().map(url -> replaceRemoteUrl(repoUrl, url)).collect(Collectors.toList());
    }

    private String replaceRemoteUrl(String repoUrl, String url) {
        if (url.startsWith("local://")) {
            return replaceUrl("local://", url);
        }
        return replaceUrl(repoUrl, url);
    }

    private String replaceUrl(String repoUrl, String url) {
        // `String.join` places `/api/helm/` between the request URL and the virtual key. For
        // request URL B, virtual key V and source base S, `S/chart-1.0.tgz` becomes
        // `B/api/helm/V/chart-1.0.tgz`. Only the first match is replaced, and a URL that does not
        // contain S is left as it is.
        return url.replaceFirst(PathUtils.addTrailingSlash(repoUrl),
                PathUtils.addTrailingSlash(String.join("/api/helm/", requestUrl, repoKey))
        );
    }

    /**
     * One fixed charts base URL is swapped for a different fixed base before matching. Every
     * result gets a trailing slash.
     */
    private String getRemoteRepoUrl(String remoteUrl) {
        return PathUtils.addTrailingSlash(remoteUrl.equals(GOOGLEAPIS_KUBERNETES_CHARTS) ?
                "https://kubernetes-charts.storage.googleapis.com" :
                remoteUrl);
    }

    @Nullable
    private HelmIndexYamlMetadata getIndexYamlFromLocal(LocalRepo localRepo) {
        RepoPath indexYamlPath = RepoPathFactory.create(localRepo.getKey(), "index.yaml");
        // A missing index file or a parse error gives null, and that repo is then skipped by the
        // caller.
        VfsFile indexFile = localRepo.getImmutableFile(indexYamlPath);
        if (indexFile != null) {
            try {
                return mapper.readValue(indexFile.getStream(), HelmIndexYamlMetadata.class);
            } catch (IOException e) {
                log.error("Couldn't read index file in local repository {} : {}", localRepo.getKey(), e.getMessage());
                log.debug("Couldn't read index file in local repository {}", localRepo.getKey(), e);
            }
        }
        return null;
    }

    @Nullable
    private HelmIndexYamlMetadata getIndexYamlFromRemote(RemoteRepo remoteRepo) {
        RepoPath indexYamlPath = RepoPathFactory.create(remoteRepo.getKey(), "index.yaml");
        DownloadRequestContext requestContext = getDownloadRequestContext(indexYamlPath);
        // The resource info is fetched first because the stream handle is opened against it. Any
        // failure in opening or parsing is logged and gives null, and the finally block closes the
        // handle on every path.
        RepoResource indexYamlResource = remoteRepo.getInfo(requestContext);

        ResourceStreamHandle resourceStreamHandle = null;
        try {
            resourceStreamHandle = repoService.getResourceStreamHandle(requestContext, remoteRepo, indexYamlResource);
            if (resourceStreamHandle != null && resourceStreamHandle.getInputStream() != null) {
                return mapper.readValue(resourceStreamHandle.getInputStream(), HelmIndexYamlMetadata.class);
            }
        } catch (Exception e) {
            log.error("Couldn't read index file in remote repository {} : {}", remoteRepo.getKey(), e.getMessage());
            log.debug("Couldn't read index file in remote repository {}", remoteRepo.getKey(), e);
        } finally {
            IOUtils.closeQuietly(resourceStreamHandle);
        }
        return null;
    }

    void mergeHelmIndexYamlMetadata(HelmIndexYamlMetadata metadataResponse) {
        // The first index received becomes the merged result directly, with a null entries map
        // replaced by an empty one so later merges can add to it. Its `generated` value is the
        // starting timestamp.
        if (mergedResults == null) {
            mergedResults = metadataResponse;
            initMergedEntriesIfNeeded();
        } else {
            mergeHelmIndexEntriesMetadata(metadataResponse);
            updateGeneratedTimeStamp(metadataResponse);
        }
    }

    private void updateGeneratedTimeStamp(HelmIndexYamlMetadata metadataResponse) {
        try {
            // The later timestamp is kept. If either value fails to parse, including null, the
            // current merged timestamp stays.
            if (DateTime.parse(metadataResponse.generated).isAfter(DateTime.parse(mergedResults.generated))) {
                mergedResults.generated = metadataResponse.generated;
            }
        } catch (Exception e) {
            log.warn("Unable to parse Helm index.yaml generated timestamp. keeping {}", mergedResults.generated);
            log.debug("", e);
        }
    }

    private void mergeHelmIndexEntriesMetadata(HelmIndexYamlMetadata metadataResponse) {
        if (metadataResponse.getEntries() == null) {
            return;
        }
        Map<String, SortedSet<HelmChartMetadata>> mergedEntries = mergedResults.getEntries();
        metadataResponse.getEntries().forEach((responseChartKey, responseChartVersions) -> {
            SortedSet<HelmChartMetadata> mergedChartMetadata = mergedEntries.get(responseChartKey);
            // A chart not seen before takes the source's whole version set as is, so later merges
            // add to that same set.
            if (mergedChartMetadata == null) {
                mergedEntries.put(responseChartKey, responseChartVersions);
            } else {
                // A version is added only if no merged version has an equal version string. Equal
                // strings from a later repo are dropped even when their URLs or digests differ.
                responseChartVersions.stream()
                        .filter(responseVersion -> !isVersionExists(mergedChartMetadata, responseVersion))
                        .forEach(mergedChartMetadata::add);
            }
        });
    }

    private void initMergedEntriesIfNeeded() {
        if (mergedResults.getEntries() == null) {
            mergedResults.setEntries(Maps.newHashMap());
        }
    }

    private boolean isVersionExists(SortedSet<HelmChartMetadata> chartMetadata, HelmChartMetadata metadata) {
        // Versions are compared only by their version string, and `StringUtils.equals` treats two
        // nulls as equal.
        String version = metadata.version;
        return chartMetadata.stream()
                .map(versionMetadata -> versionMetadata.version)
                .anyMatch(ver -> StringUtils.equals(ver, version));
    }

    private DownloadRequestContext getDownloadRequestContext(RepoPath repoPath) {
        InternalArtifactoryRequest internalArtifactoryRequest = InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
        return new DownloadRequestContext(internalArtifactoryRequest);
    }

    /**
     * Package-private accessor for the merge state, which is null before any index has been
     * merged.
     */
    HelmIndexYamlMetadata getMergedResults() {
        return mergedResults;
    }

}
