/*
 * Serves Conda repodata and package requests for a remote repository by handing each one to the
 * repository's own download. The client's HTTP headers are passed along, and both request kinds
 * take the same path, differing only in the path they give.
 */
package org.talleto.addon.conda.repo;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conda.CondaWorkContext;
import org.jalrenor.repomd.conda.rest.CondaRequestContext;
import org.jalrenor.repomd.conda.rest.handler.CondaRepositoryHandler;

/**
 * Define protocol logic.
 */
public class CondaRemoteRepositoryHandler implements CondaRepositoryHandler {

    @Override
    public Response getRepoData(Repo<CondaWorkContext> repo, String repoDataPath, CondaRequestContext condaRequestContext) {
        // The client's request headers go into the context first, and the redirect setting is then
        // added on top; the package download below builds its context the same way.
        return repo.download(new DownloadContext(repoDataPath, condaRequestContext.getHttpHeaders())
                .header("artifactory.disableRedirect", "false"));
    }

    @Override
    public Response downloadPackage(Repo<CondaWorkContext> repo, String packagePath, CondaRequestContext condaRequestContext) {
        return repo.download(new DownloadContext(packagePath, condaRequestContext.getHttpHeaders())
                .header("artifactory.disableRedirect", "false"));
    }
}
