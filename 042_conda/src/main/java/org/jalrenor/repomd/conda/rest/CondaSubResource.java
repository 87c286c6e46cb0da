// Stand-in for the maker's Conda repository-metadata library: the Conda channel routes under /api/conda/{repoKey}:
// <subdir>/repodata.json and current_repodata.json, their .bz2 forms, and the packages, handed to the repository's
// handler.
package org.jalrenor.repomd.conda.rest;

import java.util.Objects;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conda.CondaWorkContext;
import org.jalrenor.repomd.conda.rest.handler.CondaRepositoryHandler;
import org.jalrenor.repomd.conda.utils.CondaUtils;

public class CondaSubResource {

    private final CondaRepositoryHandler handler;
    private final Repo<CondaWorkContext> repo;
    private final CondaRequestContext context;

    public CondaSubResource(CondaRepositoryHandler handler, Repo<CondaWorkContext> repo, CondaRequestContext context) {
        // A missing handler or repo fails at construction rather than on a request.
        this.handler = Objects.requireNonNull(handler, "handler is required");
        this.repo = Objects.requireNonNull(repo, "repo is required");
        // context is not checked, so it may be null and is then passed on as null.
        this.context = context;
    }

    @GET
    @Path("{path: .+}")
    public Response get(@PathParam("path") String path) {
        // The .bz2 check comes first, so such a path goes to the work context instead of the
        // handler, even if isRepoData would also accept it.
        if (CondaUtils.isRepoDataBz2(path)) {
            return repo.getWorkContext().getBz2RepoData(repo.getId(), path, context);
        }
        if (CondaUtils.isRepoData(path)) {
            return handler.getRepoData(repo, path, context);
        }
        // Any path that is not repodata is handled as a package download.
        return handler.downloadPackage(repo, path, context);
    }
}
