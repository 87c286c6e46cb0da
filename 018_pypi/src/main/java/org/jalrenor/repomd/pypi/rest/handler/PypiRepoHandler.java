/*
 * Contract for serving PyPI operations on one repository, implemented for local repositories by
 * PypiLocalRepoHandler. Every operation answers with a JAX-RS Response.
 */
package org.jalrenor.repomd.pypi.rest.handler;

import java.io.InputStream;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.PypiWorkContext;
import org.jalrenor.repomd.pypi.rest.PypiFormRequest;
import org.jalrenor.repomd.pypi.rest.PypiRequestContext;

public interface PypiRepoHandler {
    Response getDistribution(Repo repo, String distribution, PypiRequestContext pypiRequestContext);

    Response downloadPackage(Repo repo, String path, PypiRequestContext pypiRequestContext);

    Response getRepoList(Repo repo, PypiRequestContext pypiRequestContext, String path);

    Response register(Repo repo, PypiFormRequest pypiRequest, PypiRequestContext pypiRequestContext);

    Response upload(Repo repo, PypiFormRequest pypiRequest, PypiRequestContext pypiRequestContext);

    /**
     * Only search takes a Repo typed with PypiWorkContext, so an implementation can read
     * per-repository search settings.
     */
    Response search(Repo<PypiWorkContext> repo, InputStream inputStream, PypiRequestContext pypiRequestContext);

    Response scopedSearch(String projectKey, Repo repo, InputStream inputStream, PypiRequestContext pypiRequestContext);
}
