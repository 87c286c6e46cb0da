// Stand-in for the server core: a remote repository over HTTP. It fetches only from the URL its settings give
// (or from the alternative URL a request names) and keeps what it fetched in its cache repository.
package org.talleto.repo;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.cache.expirable.CacheExpirable;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.RemoteRepoResource;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.storage.fs.repo.ItemStore;

import java.io.IOException;

public class HttpRepo implements RemoteRepo<HttpRepoDescriptor> {
    private static final Logger log = LoggerFactory.getLogger(HttpRepo.class);

    private final HttpRepoDescriptor descriptor;
    private final ItemStore store;
    private final boolean priorityResolution;
    private final long retrievalCachePeriodSecs;
    private LocalCacheRepo localCacheRepo;
    private CloseableHttpClient client;

    public HttpRepo(HttpRepoDescriptor descriptor, ItemStore store, boolean priorityResolution, long retrievalCachePeriodSecs) {
        this.descriptor = descriptor;
        this.store = store;
        this.priorityResolution = priorityResolution;
        this.retrievalCachePeriodSecs = retrievalCachePeriodSecs;
    }

    public void setLocalCacheRepo(LocalCacheRepo localCacheRepo) {
        this.localCacheRepo = localCacheRepo;
    }

    @Override
    public String getKey() {
        return descriptor.getKey();
    }

    @Override
    public HttpRepoDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public boolean isReal() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isCache() {
        return false;
    }

    @Override
    public boolean isBlackedOut() {
        return descriptor.isBlackedOut();
    }

    @Override
    public boolean isPriorityResolution() {
        return priorityResolution;
    }

    @Override
    public String getUrl() {
        return descriptor.getUrl();
    }

    @Override
    public boolean isOffline() {
        return descriptor.isOffline() || (ContextHelper.get() != null && ContextHelper.get().isOffline());
    }

    @Override
    public LocalCacheRepo getLocalCacheRepo() {
        return localCacheRepo;
    }

    public synchronized CloseableHttpResponse executeMethod(HttpRequestBase request) throws IOException {
        if (client == null) {
            HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
            if (StringUtils.isNotBlank(descriptor.getUsername())) {
                CredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(descriptor.getUsername(), descriptor.getPassword()));
                builder.setDefaultCredentialsProvider(credentials);
            }
            client = builder.build();
        }
        return client.execute(request);
    }

    /**
     * The cached copy while it is fresh, else fetched from the URL and cached; a stale copy when the fetch fails.
     */
    @Override
    public RepoResource getInfo(InternalRequestContext context) {
        RepoPath remotePath = RepoPathFactory.create(getKey(), context.getResourcePath());
        if (isBlackedOut()) {
            return new UnfoundRepoResource(remotePath, "Repository '" + getKey() + "' is blacked out");
        }
        RepoPath cachePath = RepoPathFactory.create(localCacheRepo.getKey(), context.getResourcePath());
        FileInfo cached = store.getFileInfo(cachePath);
        if (cached != null && !isExpired(cached)) {
            return new RemoteRepoResource(remotePath, cached);
        }
        if (isOffline()) {
            return cached != null ? new RemoteRepoResource(remotePath, cached)
                    : new UnfoundRepoResource(remotePath, "Repository '" + getKey() + "' is offline");
        }
        String url = remoteUrl(context);
        HttpGet get = new HttpGet(url);
        InternalArtifactoryRequest request = context.getRequest();
        if (request != null) {
            request.getHeaders().forEach(get::setHeader);
        }
        log.debug("Fetching {} for {}", url, remotePath);
        try (CloseableHttpResponse response = executeMethod(get)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (status != 200 || entity == null) {
                EntityUtils.consumeQuietly(entity);
                if (cached != null) {
                    return new RemoteRepoResource(remotePath, cached);
                }
                return new UnfoundRepoResource(remotePath, "Remote answered " + status + " for " + url, status);
            }
            FileInfo stored = store.save(cachePath, entity.getContent());
            RemoteRepoResource resource = new RemoteRepoResource(remotePath, stored);
            for (RemoteRepoInterceptor interceptor : ContextHelper.get().beansForType(RemoteRepoInterceptor.class).values()) {
                interceptor.afterRemoteDownload(resource);
            }
            return resource;
        } catch (IOException e) {
            log.warn("Failed to fetch {}: {}", url, e.getMessage());
            return cached != null ? new RemoteRepoResource(remotePath, cached)
                    : new UnfoundRepoResource(remotePath, "Failed to fetch " + url + ": " + e.getMessage(), 404);
        }
    }

    private String remoteUrl(InternalRequestContext context) {
        String base = StringUtils.stripEnd(getUrl(), "/") + "/";
        InternalArtifactoryRequest request = context.getRequest();
        String alternative = request == null ? null : request.getAlternativeRemoteDownloadUrl();
        if (StringUtils.isNotBlank(alternative)) {
            return alternative.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? alternative
                    : base + StringUtils.stripStart(alternative, "/");
        }
        return base + context.getResourcePath();
    }

    private boolean isExpired(FileInfo cached) {
        boolean expirable = ContextHelper.get().beansForType(CacheExpirable.class).values().stream()
                .anyMatch(expirableRule -> expirableRule.isExpirable(localCacheRepo, cached.getRelPath()));
        return expirable && System.currentTimeMillis() - cached.getLastModified() >= retrievalCachePeriodSecs * 1000;
    }

    @Override
    public String toString() {
        return getKey();
    }
}
