// Stand-in for the server core: the repository service of the package-format handlers: stored files and permissions
// of a repository by its key (a remote's key stands for its cache), item queries, and a remote's upstream (fetched
// with the remote's HTTP client, kept in its cache until the cache period ends).
package org.talleto.addon.common.repomd.v2;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.v2.RepoService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlConverts;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.fs.RepoResource;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.BasicHttpUtils;

@Component
public class ArtifactoryRepoService implements RepoService {

    @Autowired
    private InternalRepositoryService repositoryService;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private AqlService aqlService;

    @Override
    public boolean exists(String repoKey, String path) {
        return repositoryService.exists(RepoPathFactory.create(repoKey, path));
    }

    @Override
    public PermissionHandler permissionHandler() {
        return (repoKey, path) -> authorizationService.canRead(RepoPathFactory.create(repoKey, path));
    }

    @Override
    public Finder finder() {
        return (repoKey, name, depth, path) -> {
            AqlBase.AndClause<AqlApiItem> filter = AqlBase.and(AqlApiItem.repo().equal(repoKey),
                    AqlApiItem.name().equal(name), AqlApiItem.depth().equals(depth));
            if (path != null) {
                filter.append(AqlApiItem.path().matches(path + "*"));
            }
            List<Artifact> artifacts = aqlService.executeQueryEager(AqlApiItem.create().filter(filter)).getResults()
                    .stream().map(AqlConverts.toFileInfo).map(ArtifactoryArtifact::new).collect(Collectors.toList());
            return artifacts;
        };
    }

    @Override
    public <C extends WorkContext> Repo<C> repo(String repoKey, C workContext) {
        return new ArtifactoryService<>(workContext, repoKey);
    }

    @Override
    public String remoteRepoUrl(String repoKey) {
        return remote(repoKey).getUrl();
    }

    @Override
    public CloseableHttpResponse executeGet(String repoKey, String url) throws IOException {
        return remote(repoKey).executeMethod(new HttpGet(url));
    }

    @Override
    public InputStream readRemote(String repoKey, String path, String url) {
        HttpRepo remote = remote(repoKey);
        LocalCacheRepo cache = remote.getLocalCacheRepo();
        try {
            RepoResource cached = cache.getInfo(path);
            if (!cached.isFound() || remote.isExpired(path, cached.getLastModified())) {
                try (CloseableHttpResponse response = remote.executeMethod(new HttpGet(url))) {
                    if (!BasicHttpUtils.isSuccessfulResponseCode(response.getStatusLine().getStatusCode())) {
                        return null;
                    }
                    try (InputStream in = response.getEntity().getContent()) {
                        cache.store(path, in, null);
                    }
                }
            }
            return cache.getResourceStreamHandle(path).getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't read " + url + " for " + repoKey + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Response existsRemote(String repoKey, String path, String url) {
        HttpRepo remote = remote(repoKey);
        RepoResource cached = remote.getLocalCacheRepo().getInfo(path);
        if (cached.isFound()) {
            return Response.ok().header("Content-Length", cached.getSize()).build();
        }
        try (CloseableHttpResponse response = remote.executeMethod(new HttpHead(url))) {
            if (!BasicHttpUtils.isSuccessfulResponseCode(response.getStatusLine().getStatusCode())) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            Response.ResponseBuilder ok = Response.ok();
            if (response.getFirstHeader("Content-Length") != null) {
                ok.header("Content-Length", response.getFirstHeader("Content-Length").getValue());
            }
            return ok.build();
        } catch (IOException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    private HttpRepo remote(String repoKey) {
        RemoteRepo remote = repositoryService.remoteRepositoryByKey(repoKey);
        if (!(remote instanceof HttpRepo)) {
            throw new IllegalArgumentException("No remote repository '" + repoKey + "'");
        }
        return (HttpRepo) remote;
    }
}
