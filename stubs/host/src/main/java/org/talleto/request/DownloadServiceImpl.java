// Stand-in for the server core: serves internal download requests from local, remote (fetching into the cache)
// and virtual repositories.
package org.talleto.request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.fs.RepoResource;
import org.talleto.repo.Repo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.resource.UnfoundRepoResourceReason;

import java.io.IOException;

@Service
public class DownloadServiceImpl implements DownloadService {
    private static final Logger log = LoggerFactory.getLogger(DownloadServiceImpl.class);

    @Autowired
    private InternalRepositoryService repositoryService;

    @Override
    public void process(InternalArtifactoryRequest request, ArtifactoryResponse response) throws IOException {
        Repo repo = repositoryService.repositoryByKey(request.getRepoKey());
        if (repo == null) {
            response.sendError(404, "Repository '" + request.getRepoKey() + "' not found", log);
            return;
        }
        DownloadRequestContext context = new DownloadRequestContext(request);
        RepoResource resource = repo.getInfo(context);
        if (!resource.isFound()) {
            int status = resource instanceof UnfoundRepoResourceReason ? ((UnfoundRepoResourceReason) resource).getStatusCode() : 404;
            String detail = resource instanceof UnfoundRepoResourceReason ? ((UnfoundRepoResourceReason) resource).getDetail() : null;
            response.sendError(status, detail != null ? detail : "Could not find resource", log);
            return;
        }
        response.setStatus(200);
        response.setContentLength(resource.getSize());
        if (resource.getInfo().getSha1() != null) {
            response.setHeader("ETag", resource.getInfo().getSha1());
            response.setHeader("X-Checksum-Sha1", resource.getInfo().getSha1());
        }
        if (request.isHeadOnly()) {
            return;
        }
        ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(context, repo, resource);
        response.sendStream(handle.getInputStream());
    }
}
