/*
 * Serves PyPI simple indexes for remote repositories by fetching them from the remote registry and
 * rewriting their links into relative form. Each public lookup first reads the remote descriptor.
 * When a repository is offline with content synchronisation enabled, it is answered from its cache
 * repository through PypiLocalIndexProvider. Otherwise getIndex builds an internal download
 * request for the computed index URL, fetches the HTML through the repository service and parses
 * it. translateRemoteIndex then drops links on foreign hosts and rewrites the rest according to
 * the index type. The static link helpers use no instance state.
 */
package org.talleto.addon.pypi.repo.remote;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.SortedSet;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.talleto.addon.pypi.PyPIUtils;
import org.talleto.addon.pypi.PypiService;
import org.talleto.addon.pypi.repomd.PypiArtifactoryService;
import org.talleto.addon.pypi.repomd.PypiPackageWorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.PypiNaming;
import org.jalrenor.repomd.pypi.indexer.PypiIndexEntry;
import org.jalrenor.repomd.pypi.indexer.PypiIndexReader;
import org.jalrenor.repomd.pypi.indexer.PypiSimpleIndex;
import org.jalrenor.repomd.pypi.indexer.local.PypiIndexProvider;
import org.jalrenor.repomd.pypi.indexer.local.PypiLocalIndexProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PypiRemoteIndexProvider extends PypiIndexProvider {
    private static final Logger log = LoggerFactory.getLogger(PypiRemoteIndexProvider.class);

    /**
     * Injected once through the constructor and used for every descriptor, repository and
     * file-info lookup.
     */
    private final InternalRepositoryService repositoryService;

    @Autowired
    public PypiRemoteIndexProvider(InternalRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    @Nullable
    public PypiSimpleIndex getRepoIndex(Repo repo) throws IOException {
        RemoteRepoDescriptor remoteRepoDescriptor = repositoryService.remoteRepoDescriptorByKey(repo.getId());
        if (remoteRepoDescriptor == null) {
            log.warn("Cannot find remote descriptor for the repo {}", repo.getId());
            return null;
        }
        if (remoteRepoDescriptor.isOffline() && remoteRepoDescriptor.getContentSynchronisation().isEnabled()) {
            LocalRepo localRepo = repositoryService.localOrCachedRepositoryByKey(remoteRepoDescriptor.getKey());
            if (localRepo == null) {
                log.warn("The repository {} is offline and smart remote, but no cache repository found.", repo.getId());
                return null;
            }
            PypiLocalIndexProvider pypiIndexProvider = new PypiLocalIndexProvider();
            // The local provider is given the remote Repo itself, while freshness is judged by the
            // last-updated time of .pypi/simple.html in the cache repository.
            PypiSimpleIndex index = pypiIndexProvider.getRepoIndex(repo);
            LocalRepoDescriptor cacheDescriptor = repositoryService.localOrCachedRepoDescriptorByKey(repo.getId());
            RepoPath repoPathIndex = RepoPathFactory.create(cacheDescriptor.getKey(), ".pypi/simple.html");
            // A missing, empty or expired index triggers a reindex of the cache repository through
            // the PypiService bean, followed by a second read. That second result is returned even
            // if it is still null or empty.
            if (index == null || index.getEntries().isEmpty() || isIndexExpired(repoPathIndex, remoteRepoDescriptor)) {
                log.debug("The repository {} is offline and smart remote, reindex the cache remote",
                        repo.getId(), localRepo.getKey());
                ContextHelper.get().beanForType(PypiService.class).reindexRepo(cacheDescriptor, false);
                index = pypiIndexProvider.getRepoIndex(repo);
            }
            return index;
        }
        return getRepoIndex(repo.getId(), "");
    }

    @Override
    @Nullable
    public PypiSimpleIndex getDistribution(Repo repo, String name) {
        String repoKey = repo.getId();
        RemoteRepoDescriptor remoteRepoDescriptor = repositoryService.remoteRepoDescriptorByKey(repoKey);
        if (remoteRepoDescriptor == null) {
            log.warn("Cannot find remote descriptor for the repo {}", repo.getId());
            return null;
        }
        LocalRepo localRepo = repositoryService.localOrCachedRepositoryByKey(repoKey);
        if (remoteRepoDescriptor.isOffline() && remoteRepoDescriptor.getContentSynchronisation().isEnabled()) {
            if (localRepo == null) {
                log.warn("The repository {} is offline and smart remote, but no cache repository found.", repo.getId());
                return null;
            }
            RepoPath repoPath = RepoPathFactory.create(localRepo.getKey());
            PypiPackageWorkContext pypiPackageWorkContext = new PypiPackageWorkContext(repoPath);
            log.debug("The repository {} is offline and smart remote, getting distribution from {}", repoKey,
                    localRepo.getKey());
            return new PypiLocalIndexProvider().getDistribution(
                    new PypiArtifactoryService(pypiPackageWorkContext, localRepo.getKey()), name);
        }
        RepoPath repoPath = InternalRepoPathFactory
                .create(repoKey, PypiNaming.getDistributionIndexPath(name), true);
        String url = getIndexUrl(name, repoKey);
        log.debug("Getting remote index from for {} from {}", name, url);
        // The allowed number of parent steps grows with the depth of the name: "foo" has no slash
        // and allows 2, while "ns/foo" allows 3. This caps how many leading "../"
        // ensurePackagesPrefix keeps.
        int relativeParentsAllowed = StringUtils.countMatches(PathUtils.trimSlashes(name), "/") + 2;
        return getIndex(url, repoPath, repoKey, IndexType.PACKAGE, relativeParentsAllowed);
    }

    /**
     * The index counts as expired when its age is at least the retrieval cache period, so a period
     * of 0 seconds always counts as expired. Example: 600 seconds becomes 600000 ms, and a file
     * updated 700000 ms ago is expired. Multiplying by 1000L does the arithmetic in long.
     */
    private boolean isIndexExpired(RepoPath repoPath, RemoteRepoDescriptor remoteRepoDescriptor) {
        long lastUpdated = repositoryService.getFileInfo(repoPath).getLastUpdated();
        long fileAge = System.currentTimeMillis() - lastUpdated;
        long retrievalCachePeriodMillis = remoteRepoDescriptor.getRetrievalCachePeriodSecs() * 1000L;

        return fileAge >= retrievalCachePeriodMillis;
    }

    /**
     * Remote repositories are preferred. A key that resolves only to a non-cache local repository,
     * or to nothing, raises IllegalArgumentException.
     */
    private RealRepo getRepo(String repoKey) {
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        if (remoteRepo != null) {
            return remoteRepo;
        }
        LocalRepo cacheRepo = repositoryService.localOrCachedRepositoryByKey(repoKey);
        if (cacheRepo != null && cacheRepo.isCache()) {
            return cacheRepo;
        }
        throw new IllegalArgumentException(repoKey + " is not a remote or cache repository");
    }

    @Override
    @Nullable
    public PypiSimpleIndex getRelease(Repo repo, String name, String version) {
        PypiSimpleIndex index = getDistribution(repo, name);
        if (index == null) {
            return new PypiSimpleIndex(Sets.newTreeSet());
        }
        filterIndexByVersion(index, version);
        return translateRemoteIndex(index, IndexType.VERSION, repo.getId(), 2);
    }

    /**
     * Scope example: for an index URL ending in ".../simple/" with scope "s", the split drops the
     * trailing empty piece. "s/" is then prefixed to "simple", giving ".../s/simple" before the
     * trailing slash is added. The -1 has no effect, since REPO links never reach
     * ensurePackagesPrefix.
     */
    public PypiSimpleIndex getRepoIndex(String repoKey, String scope) {
        RepoPath repoPath = RepoPathFactory.create(repoKey, ".pypi/simple.html");
        String url = getIndexUrl("", repoKey);
        if (StringUtils.isNotBlank(scope)) {
            url = PathUtils.addTrailingSlash(addElementBeforeLast(url, PathUtils.addTrailingSlash(scope)));
        }
        return getIndex(url, repoPath, repoKey, IndexType.REPO, -1);
    }

    /**
     * Returns null when the remote reports the resource as not found, and an empty index when it
     * was found but could not be fetched or parsed. An unknown key throws IllegalArgumentException
     * from getRepo.
     */
    private PypiSimpleIndex getIndex(String url, RepoPath repoPath, String repoKey, IndexType type,
                                     int relativeParentsAllowed) {
        DownloadRequestContext downloadRequestContext = getDownloadRequestContext(url, repoPath);
        RealRepo remoteRepo = getRepo(repoKey);
        RepoResource indexRes = remoteRepo.getInfo(downloadRequestContext);
        if (!indexRes.isFound()) {
            return null;
        }
        PypiSimpleIndex index = fetchRemoteIndex(remoteRepo, url, downloadRequestContext, indexRes);
        if (index == null) {
            return new PypiSimpleIndex(Sets.newTreeSet());
        }
        return translateRemoteIndex(index, type, repoKey, relativeParentsAllowed);
    }

    private PypiSimpleIndex fetchRemoteIndex(RealRepo remoteRepo, String url,
                                             DownloadRequestContext downloadRequestContext, RepoResource resource) {
        // Try-with-resources closes the stream handle even when parsing fails. Every exception is
        // logged at error with its message only and becomes null.
        try (ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(
                downloadRequestContext, remoteRepo, resource)) {
            log.debug("Delegating index request in {} for {}", remoteRepo.getKey(), url);
            return PypiIndexReader.read(handle.getInputStream());
        } catch (Exception e) {
            log.error("Could not retrieve remote index from {}: {}", url, e.getMessage());
            log.debug("Could not retrieve remote index from {}: {}", url, e.getMessage(), e);
            return null;
        }
    }

    private DownloadRequestContext getDownloadRequestContext(String url, RepoPath repoPath) {
        // The request is built for repoPath but carries url as its alternative remote download
        // URL. Redirects are disabled and the folder redirect assertion is switched off.
        InternalArtifactoryRequest internalArtifactoryRequest =
                InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
        internalArtifactoryRequest.setAlternativeRemoteDownloadUrl(url);
        internalArtifactoryRequest.setDisableFolderRedirectAssertion(true);
        return new DownloadRequestContext(internalArtifactoryRequest);
    }

    /**
     * Works in place: an entry is kept only when the version string taken from its name starts
     * with the requested version, so "1.2" also keeps "1.20". Null entries and names without a
     * version string are removed. retainAll runs against a filtered view of the same set.
     */
    private void filterIndexByVersion(PypiSimpleIndex index, final String version) {
        SortedSet<PypiIndexEntry> indexEntries = index.getEntries();
        SortedSet<PypiIndexEntry> filtered = Sets.filter(indexEntries, entry -> {
            if (entry == null) {
                return false;
            }
            String versionString = PypiNaming.getVersionString(entry.getName());
            return versionString != null && versionString.startsWith(version);
        });
        indexEntries.retainAll(filtered);
    }

    /**
     * For a name without a slash, the repository suffix is joined to the registry URL; otherwise
     * it is inserted before the name's last segment. Example with suffix "simple": "ns/foo"
     * becomes "ns/simple/foo" under the registry URL, while "foo" follows the registry URL and
     * "simple/". Requires a remote descriptor for repoKey.
     */
    String getIndexUrl(String relativePath, String repoKey) {
        String registryUrl = getRegistryUrl(repoKey);

        String repositorySuffix = repositoryService.remoteRepoDescriptorByKey(repoKey).getPypiRepositorySuffix();
        String repositoryPrefix = PathUtils.addTrailingSlash(repositorySuffix);

        if (relativePath.contains("/")) {
            relativePath = addElementBeforeLast(relativePath, repositoryPrefix);
        } else {
            log.debug("Adding registry suffix to registry path");
            registryUrl = Joiner.on("/").join(registryUrl, repositoryPrefix);
        }
        return PathUtils.addTrailingSlash(PathUtils.addTrailingSlash(registryUrl) + relativePath);
    }

    /**
     * Example: "a/b/c" with "x/" becomes "a/b/x/c". String.split drops trailing empty pieces, so a
     * trailing slash on url is lost and the element goes before the last non-empty segment.
     */
    private String addElementBeforeLast(String url, String element) {
        String[] split = url.split("/");
        split[split.length - 1] = element + split[split.length - 1];
        url = String.join("/", split);
        return url;
    }

    /**
     * True when the registry URL is the public PyPI address or equals the repository's own URL.
     * Both comparisons ignore case, and the second also ignores trailing slashes.
     */
    static boolean isLegacyRegistryUrlConfigured(RepositoryService repoService, String repoKey, String registryUrl) {
        return "https://pypi.org".equalsIgnoreCase(registryUrl) ||
                PathUtils.trimTrailingSlashes(getRepositoryUrl(repoService, repoKey))
                        .equalsIgnoreCase(PathUtils.trimTrailingSlashes(registryUrl));
    }

    private PypiSimpleIndex translateRemoteIndex(PypiSimpleIndex index, IndexType type, String repoKey,
                                                 int relativeParentsAllowed) {
        // Entries are collected into a new set and then swapped into the given index, so the
        // caller's index object is changed and returned.
        SortedSet<PypiIndexEntry> newEntries = Sets.newTreeSet();
        URI registryUrl = getURIFromString(getRegistryUrl(repoKey));
        RemoteRepoDescriptor remoteRepo = repositoryService.remoteRepoDescriptorByKey(repoKey);
        URI repoUrl = getURIFromString(remoteRepo.getUrl());
        for (PypiIndexEntry entry : index.getEntries()) {
            String link = entry.getLink();
            // Links on any host other than the registry's or the repository URL's are dropped.
            // Relative links have no host and are kept.
            if (isUrlInvalid(link, repoUrl, registryUrl)) {
                continue;
            }
            String repositorySuffix = remoteRepo.getPypi().getRepositorySuffix();
            String translated = translateLink(type, link, remoteRepo.getUrl(), repositorySuffix, relativeParentsAllowed);
            newEntries.add(new PypiIndexEntry(entry.getName(),
                    PathUtils.normalizeSlashes(translated) + "",
                    entry.getDataRequiresPython(), entry.getDataYanked()));
        }
        index.getEntries().clear();
        index.getEntries().addAll(newEntries);
        return index;
    }

    /**
     * UNKNOWN reaches the default branch and produces an empty link.
     */
    private String translateLink(IndexType type, String link, String repoUrl, String repositorySuffix,
                                 int relativeParentsAllowed) {
        switch (type) {
            case REPO:
                return getTranslatedRepoLink(link, repositorySuffix);
            case PACKAGE:
            case VERSION:
                return getTranslatedPackageLink(link, repoUrl, relativeParentsAllowed, repositorySuffix);
            default:
                return "";
        }
    }

    /**
     * Takes the text after the first occurrence of the suffix and trims the surrounding slashes.
     * Example with suffix "simple": "/simple/foo/" gives "foo". A link without "simple/" is
     * returned unchanged.
     */
    static String getTranslatedRepoLink(String link, String repositorySuffix) {
        return StringUtils.contains(link, repositorySuffix + "/") ?
                PathUtils.trimSlashes(StringUtils.substringAfter(link, repositorySuffix)) :
                link;
    }

    /**
     * A link starting with "/" plus the suffix keeps its path without leading slashes. Any other
     * rooted link is moved up two levels as "../../" plus its path. An absolute URL overrides
     * both, becoming "../../" plus the text after repoUrl. The result then goes through
     * ensurePackagesPrefix.
     */
    static String getTranslatedPackageLink(String link, String repoUrl, int relativeParentsAllowed,
                                           String repositorySuffix) {
        String relativeLink = link;
        if (link.startsWith("/" + repositorySuffix)) {
            relativeLink = PathUtils.trimLeadingSlashes(link);
        } else if (relativeLink.startsWith("/")) {
            relativeLink = String.join("/", "..", "..", relativeLink.substring(1));
        }
        URI uri = getURIFromString(link);
            if (uri != null && uri.isAbsolute()) {
                relativeLink = StringUtils.substringAfter(link, repoUrl);
                relativeLink = String.join("/", "..", "..", relativeLink);
            }
        return ensurePackagesPrefix(relativeLink, relativeParentsAllowed);
    }

    /**
     * Collapses the leading parent references of a relative link according to relativeParentsAllowed
     * and makes sure the remainder is under a packages prefix.
     * @param relativeLink -> a relative url created by
     *                     {@link #getTranslatedPackageLink(String, String, int, String)}
     * @return -> a trimmed version of the relative url
     */
    static String ensurePackagesPrefix(String relativeLink, int relativeParentsAllowed) {
        if (relativeLink == null) {
            return null;
        }
        String packagePrefix = "packages";
        // Example with two parents allowed: "../../ab/x.whl" keeps both "../" and then gets
        // "packages/", giving "../../packages/ab/x.whl". A third leading "../" would be dropped.
        if (relativeLink.startsWith("../")) {
            StringBuilder sb = new StringBuilder("../");
            // the first ../ is always kept, further ones only while below relativeParentsAllowed
            String relativePart = relativeLink.substring(3);
            int count = 0;
            while (relativePart.startsWith("../")) {
                count += 1;
                if (count < relativeParentsAllowed) {
                    sb.append("../");
                }
                relativePart = relativePart.substring(3);
            }
            // The prefix is added unless the remainder already starts with "packages/packages", so
            // a remainder of "packages/x" becomes "packages/packages/x".
            if (!relativePart.startsWith(packagePrefix + "/" + packagePrefix)) {
                sb.append(packagePrefix).append("/");
            }
            sb.append(relativePart);
            return sb.toString();
        } else {
            return relativeLink;
        }
    }

    /**
     * Hosts are compared as exact strings. When both allowed hosts are null, every link that has a
     * host is invalid.
     */
    static boolean isUrlInvalid(String url, URI repoUrl, URI registryUrl) {
        URI parsedUri = getURIFromString(url);
        if (parsedUri == null || parsedUri.getHost() == null) {
            log.debug("{} is not valid url or no host detected, assuming its local and allowing adding to index", url);
            return false;
        }
        String urlHost = parsedUri.getHost();
        String registryHost = registryUrl == null ? null : registryUrl.getHost();
        String repoUrlHost = repoUrl == null ? null : repoUrl.getHost();

        if (!StringUtils.equals(urlHost, repoUrlHost) && !StringUtils.equals(urlHost, registryHost)) {
            log.debug("{} is not of the allowed hosts. Allowed are: [{} , {}]", url, registryHost, repoUrlHost);
            return true;
        }
        return false;
    }

    /**
     * Null input and strings that URIBuilder rejects both give null, which isUrlInvalid treats as
     * having no host.
     */
    private static URI getURIFromString(String url) {
        if (url == null) {
            return null;
        }
        try {
            return new URIBuilder(url).build();
        } catch (URISyntaxException e) {
            log.debug("{} is not a valid url", url, e);
            return null;
        }
    }

    private static String getRepositoryUrl(RepositoryService repositoryService, String repoKey) {
        return repositoryService.remoteRepoDescriptorByKey(repoKey).getUrl();
    }

    /**
     * Requires a remote descriptor for repoKey; PyPIUtils derives the URL from that descriptor's
     * PyPI settings.
     */
    private String getRegistryUrl(String repoKey) {
        return PyPIUtils.getRegistryUrl(repositoryService.remoteRepoDescriptorByKey(repoKey).getPypi());
    }

    private enum IndexType {
        REPO,
        PACKAGE,
        VERSION,
        UNKNOWN
    }

}
