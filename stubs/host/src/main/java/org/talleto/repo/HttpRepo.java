// Stand-in for the server core: a remote repository over HTTP. It fetches from its URL only (or from the site or
// path a request names instead), lets the RemoteRepoInterceptor beans change each outgoing request, keeps what it
// fetched in its cache repository and fetches a cached path again once the retrieval cache period has passed if a
// CacheExpirable or IndexChecker bean says the path expires.
package org.talleto.repo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.protocol.HttpContext;
import org.talleto.addon.AddonsManager;
import org.talleto.api.repo.ResearchService;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.RequestContext;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.repo.cache.expirable.CacheExpirable;
import org.talleto.repo.cache.expirable.IndexChecker;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.Request;
import org.talleto.resource.UnfoundRepoResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRepo implements RemoteRepo, org.talleto.repo.http.CloseableHttpExecute {
    private static final Logger log = LoggerFactory.getLogger(HttpRepo.class);

    private final RemoteRepoDescriptor descriptor;
    private final LocalCacheRepo cache;
    private final CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().build();
    private final CloseableHttpClient redirectingClient = HttpClients.createDefault();

    public HttpRepo(RemoteRepoDescriptor descriptor, LocalCacheRepo cache) {
        this.descriptor = descriptor;
        this.cache = cache;
    }

    /**
     * As a format's remote repository factory makes one: its cache is the old repository's, else "&lt;key&gt;-cache".
     */
    public HttpRepo(HttpRepoDescriptor descriptor, InternalRepositoryService repositoryService,
            AddonsManager addonsManager, ResearchService researchService, boolean globalOfflineMode,
            RemoteRepo oldRemoteRepo) {
        this(descriptor, oldRemoteRepo != null ? oldRemoteRepo.getLocalCacheRepo()
                : (LocalCacheRepo) repositoryService.localOrCachedRepositoryByKey(descriptor.getKey() + "-cache"));
    }

    public boolean isStoreArtifactsLocally() {
        return descriptor.isStoreArtifactsLocally();
    }

    public CloseableHttpClient getHttpClient() {
        return redirectingClient;
    }

    /**
     * Whether request URLs are encoded before they are sent; they are sent as given here.
     */
    protected boolean isNeedToNormalize() {
        return false;
    }

    /**
     * Executes the request with the HTTP context (redirects followed) after the interceptors have seen it.
     */
    public CloseableHttpResponse executeMethod(HttpRequestBase method, HttpContext httpContext) throws IOException {
        for (RemoteRepoInterceptor interceptor : beans(RemoteRepoInterceptor.class)) {
            interceptor.beforeRemoteHttpMethodExecution(method, null, new HeadersMultiMap(), null);
        }
        return redirectingClient.execute(method, httpContext);
    }

    /**
     * What the remote says of the path (a HEAD request), without fetching it.
     */
    public RepoResource retrieveInfo(String path, boolean folder, RequestContext context) {
        String url = assembleRetrieveInfoUrl(path, context);
        HttpHead head = new HttpHead(url);
        RepoPath repoPath = RepoPathFactory.create(getKey(), path);
        try (CloseableHttpResponse response = executeMethod(head)) {
            return handleGetInfoResponse(repoPath, head, url, response, null, context);
        } catch (IOException e) {
            log.warn("{}: failed to ask {}: {}", getKey(), url, e.getMessage());
            return new UnfoundRepoResource(repoPath, e.getMessage(), 404);
        }
    }

    protected String assembleRetrieveInfoUrl(String path, RequestContext context) {
        String site = getUrl();
        return (site.endsWith("/") ? site : site + "/") + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * Found (with the size and date the remote gives) on 200, else not found with the remote's status.
     */
    protected RepoResource handleGetInfoResponse(RepoPath repoPath, HttpRequestBase method, String url,
            CloseableHttpResponse response, HttpClientContext httpClientContext, RequestContext context) {
        int status = response.getStatusLine().getStatusCode();
        if (status != 200) {
            return new UnfoundRepoResource(repoPath, url + ": " + response.getStatusLine(), status);
        }
        Header length = response.getFirstHeader("Content-Length");
        Header modified = response.getFirstHeader("Last-Modified");
        long size = length != null ? Long.parseLong(length.getValue()) : -1;
        Date date = modified != null ? DateUtils.parseDate(modified.getValue()) : null;
        long lastModified = date != null ? date.getTime() : System.currentTimeMillis();
        return new org.talleto.fs.StoredRepoResource(repoPath, size, lastModified);
    }

    @Override
    public String getKey() {
        return descriptor.getKey();
    }

    @Override
    public String getUrl() {
        return descriptor.getUrl();
    }

    @Override
    public RemoteRepoDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public LocalCacheRepo getLocalCacheRepo() {
        return cache;
    }

    /**
     * Executes the request (redirects followed) after the interceptors have seen it.
     */
    public CloseableHttpResponse executeMethod(HttpRequestBase method) throws IOException {
        return execute(method, null, null, true);
    }

    private CloseableHttpResponse execute(HttpRequestBase method, Request incoming, RepoPath repoPath,
            boolean followRedirects) throws IOException {
        HeadersMultiMap headers = new HeadersMultiMap();
        if (incoming instanceof InternalArtifactoryRequest) {
            ((InternalArtifactoryRequest) incoming).getDelegatedHeaders().forEach(headers::setHeader);
        }
        for (RemoteRepoInterceptor interceptor : beans(RemoteRepoInterceptor.class)) {
            interceptor.beforeRemoteHttpMethodExecution(method, incoming, headers, repoPath);
        }
        headers.getHeaders().forEach((name, values) -> {
            method.removeHeaders(name);
            values.forEach(value -> method.addHeader(name, value));
        });
        log.debug("{}: {} {}", getKey(), method.getMethod(), method.getURI());
        return (followRedirects ? redirectingClient : client).execute(method);
    }

    @Override
    public RepoResource getInfo(DownloadRequestContext context) {
        InternalArtifactoryRequest request = context.getRequest();
        RepoPath repoPath = request.getRepoPath();
        String path = repoPath.getPath();
        RepoResource cached = cache.getInfo(path);
        if (cached.isFound() && !isExpired(path, cached.getLastModified())) {
            return cached;
        }
        for (RemoteRepoInterceptor interceptor : beans(RemoteRepoInterceptor.class)) {
            if (!interceptor.isRemoteDownloadAllowed(descriptor, repoPath)) {
                return cached.isFound() ? cached : new UnfoundRepoResource(repoPath, "Download not allowed", 404);
            }
        }
        String url = remoteUrl(request);
        try (CloseableHttpResponse response = execute(new HttpGet(url), request, repoPath,
                request.isRedirectsEnabled())) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (status != 200 || entity == null) {
                log.debug("{}: {} answered {}", getKey(), url, status);
                return cached.isFound() ? cached
                        : new UnfoundRepoResource(repoPath, url + ": " + response.getStatusLine(), status);
            }
            RepoResource stored;
            try (InputStream in = entity.getContent()) {
                java.util.Map<String, String> properties = new java.util.LinkedHashMap<>();
                request.getProperties().entries().forEach(e -> properties.put(e.getKey(), e.getValue()));
                stored = cache.store(path, in, properties);
            }
            RepoResource remote = stored instanceof org.talleto.resource.FileResource
                    ? new org.talleto.resource.RemoteRepoResource(repoPath, ((org.talleto.resource.FileResource) stored).getInfo())
                    : stored;
            beans(RemoteRepoInterceptor.class).forEach(interceptor -> interceptor.afterRemoteDownload(remote));
            return remote;
        } catch (IOException e) {
            log.warn("{}: failed to fetch {}: {}", getKey(), url, e.getMessage());
            return cached.isFound() ? cached : new UnfoundRepoResource(repoPath, e.getMessage(), 404);
        }
    }

    /**
     * The site (the request's alternate site, else the repository URL) joined with the request's alternative
     * download path (else the repository path); an alternative path that is a full URL is taken as it is.
     */
    String remoteUrl(InternalArtifactoryRequest request) {
        String relative = request.getAlternativeRemoteDownloadUrl() != null
                ? request.getAlternativeRemoteDownloadUrl() : request.getRepoPath().getPath();
        if (relative.startsWith("http://") || relative.startsWith("https://")) {
            return relative;
        }
        String site = request.getAlternateRemoteSiteUrl() != null ? request.getAlternateRemoteSiteUrl() : getUrl();
        return (site.endsWith("/") ? site : site + "/") + (relative.startsWith("/") ? relative.substring(1) : relative);
    }

    /**
     * A cached path expires when the retrieval cache period has passed and a CacheExpirable or an IndexChecker
     * says the path may expire.
     */
    public boolean isExpired(String path, long lastUpdated) {
        long age = System.currentTimeMillis() - lastUpdated;
        if (age < descriptor.getRetrievalCachePeriodSecs() * 1000) {
            return false;
        }
        return isExpirable(path);
    }

    public boolean isExpirable(String path) {
        for (CacheExpirable expirable : beans(CacheExpirable.class)) {
            if (expirable.isExpirable(cache, path)) {
                return true;
            }
        }
        for (IndexChecker checker : beans(IndexChecker.class)) {
            if (checker.isExpirable(descriptor.getType(), cache.getKey(), path)) {
                return true;
            }
        }
        for (org.talleto.repo.cache.expirable.CacheExpiryChecker checker
                : beans(org.talleto.repo.cache.expirable.CacheExpiryChecker.class)) {
            if (checker.isExpirable(descriptor.getType(), cache.getKey(), path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeFromCaches(String path, boolean removeSubItems) {
        if (removeSubItems || !cache.getFile(path).isDirectory()) {
            cache.delete(path);
        }
    }

    @Override
    public org.talleto.resource.ResourceStreamHandle downloadResource(String relPath) throws IOException {
        return fetch(relPath, null);
    }

    @Override
    public org.talleto.resource.ResourceStreamHandle conditionalRetrieveResource(String relPath,
            boolean forceRemoteDownload) throws IOException {
        java.io.File cached = cache.getFile(relPath);
        return fetch(relPath, !forceRemoteDownload && cached.isFile() ? cached.lastModified() : null);
    }

    private org.talleto.resource.ResourceStreamHandle fetch(String relPath, Long ifModifiedSince) throws IOException {
        String url = remoteUrl(new InternalArtifactoryRequest(RepoPathFactory.create(getKey(), relPath)));
        HttpGet get = new HttpGet(url);
        if (ifModifiedSince != null) {
            get.setHeader("If-Modified-Since", org.apache.http.client.utils.DateUtils.formatDate(new java.util.Date(ifModifiedSince)));
        }
        try (CloseableHttpResponse response = execute(get, null, RepoPathFactory.create(getKey(), relPath), true)) {
            int status = response.getStatusLine().getStatusCode();
            if (status == 304) {
                return new org.talleto.io.NullResourceStreamHandle();
            }
            if (status != 200 || response.getEntity() == null) {
                throw new IOException(url + ": " + response.getStatusLine());
            }
            byte[] content = org.apache.http.util.EntityUtils.toByteArray(response.getEntity());
            return new org.talleto.resource.ResourceStreamHandle() {
                @Override
                public InputStream getInputStream() {
                    return new java.io.ByteArrayInputStream(content);
                }

                @Override
                public long getSize() {
                    return content.length;
                }

                @Override
                public void close() {
                }
            };
        }
    }

    private static <T> Collection<T> beans(Class<T> type) {
        Map<String, T> beans = ContextHelper.get() == null ? null : ContextHelper.get().beansForType(type);
        return beans == null ? java.util.Collections.emptyList() : beans.values();
    }

    /**
     * What serves the remote's URL (asked of the research service).
     */
    public org.talleto.api.repo.UpstreamRepoKind getUpstreamRepoKind() {
        org.talleto.model.RemoteRepoConfig config = new org.talleto.model.RemoteRepoConfig();
        config.setKey(getKey());
        config.setUrl(getUrl());
        return org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.rest.common.service.ResearchServiceImpl.class).getUpstreamRepoKind(config);
    }
}
