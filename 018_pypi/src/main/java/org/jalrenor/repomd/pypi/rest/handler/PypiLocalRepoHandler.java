/*
 * Serves PyPI requests against a local repository, answering each one from repository content and
 * attributes. Index pages come from PypiLocalIndexProvider. Uploads are stored under
 * name/version/filename and then tagged with pypi.* attributes. PypiLocalSearchHelper later
 * queries those same attributes, so a search finds only packages whose upload reached the tagging
 * step. Downloads and the repository index return 403 with a JSON error when read access is
 * denied.
 */
package org.jalrenor.repomd.pypi.rest.handler;

import com.google.common.base.Joiner;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.pypi.PypiAuthorizationException;
import org.jalrenor.repomd.pypi.PypiNaming;
import org.jalrenor.repomd.pypi.PypiWorkContext;
import org.jalrenor.repomd.pypi.indexer.PypiSimpleIndex;
import org.jalrenor.repomd.pypi.indexer.local.PypiLocalIndexProvider;
import org.jalrenor.repomd.pypi.model.PypiMetadata;
import org.jalrenor.repomd.pypi.rest.PypiFormRequest;
import org.jalrenor.repomd.pypi.rest.PypiRequestContext;
import org.jalrenor.repomd.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiLocalRepoHandler
        implements PypiRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(PypiLocalRepoHandler.class);

    @Override
    public Response getDistribution(Repo repo, String distribution, PypiRequestContext context) {
        // A fresh provider is built per call. A null index means the distribution is not in this
        // repository and becomes a 404.
        PypiSimpleIndex pypiSimpleIndex = new PypiLocalIndexProvider().getDistribution(repo, distribution);
        if (pypiSimpleIndex == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // The index object renders itself through toString and is sent as text/html.
        return Response.ok().entity(pypiSimpleIndex.toString()).type(MediaType.TEXT_HTML_TYPE).build();
    }

    @Override
    public Response downloadPackage(Repo repo, String path, PypiRequestContext context) {
        // Read permission is checked on the exact requested path before any content is touched.
        if (repo.canRead(path)) {
            // The caller's HTTP headers are passed on, plus one extra header set to "false".
            return repo.download(new DownloadContext(path, context.httpHeaders).header("artifactory.disableRedirect", "false"));
        } else {
            return Response.status(403).entity("{\"error\":\"unauthorized\",\"reason\":\"Name or password is incorrect.\"}").build();
        }
    }

    @Override
    public Response getRepoList(Repo repo, PypiRequestContext context, String path) {
        try {
            // The stream is opened here, before the response exists. An authorization failure
            // therefore surfaces now as a 403 instead of in the middle of writing the body.
            InputStream ist = new PypiLocalIndexProvider().getRepoIndexStream(repo);
            StreamingOutput so = outputStream -> {
                try {
                    // This runs later, when JAX-RS writes the response body, not while getRepoList
                    // is executing.
                    IOUtils.copy(ist, outputStream);
                } finally {
                    // The stream is closed in finally so it is released even when copying to the
                    // client throws.
                    IOUtils.closeQuietly(ist);
                }
            };
            return Response.ok(so).build();
        } catch (PypiAuthorizationException e) {
            return Response.status(403).entity("{\"error\":\"unauthorized\",\"reason\":\"Name or password is incorrect.\"}").build();
        }
    }

    @Override
    public Response register(Repo repo, PypiFormRequest pypiRequest, PypiRequestContext context) {
        return null;
    }

    @Override
    public Response upload(Repo repo, PypiFormRequest pypiRequest, PypiRequestContext context) {
        PypiMetadata metadata = pypiRequest.getMetadata();
        // For example, name "foo", version "1.0" and file "foo-1.0.tar.gz" give
        // "foo/1.0/foo-1.0.tar.gz". Guava's Joiner throws NullPointerException if any of the three
        // is null.
        String path = Joiner.on("/").join(metadata.name, metadata.version, pypiRequest.getFilename());
        log.info("Deploying pypi package '{}' into repo '{}'", path, repo.getId());
        Response response = repo.upload(new UploadContext(path)
                .content(pypiRequest.getFileContent())
                .md5(pypiRequest.getMd5Digest()));
        int responseStatus = response.getStatus();
        // Attributes are written only after a 200 or 201 from the store. Any other status is
        // returned to the client untouched and leaves no attributes.
        if ((responseStatus == Response.Status.OK.getStatusCode()) || (responseStatus == Response.Status.CREATED.getStatusCode())) {
            Map<String, String> pypiProperties = new HashMap<>();
            // PypiLocalSearchHelper reads these keys back. It returns pypi.name, pypi.version and
            // pypi.summary in results and matches queries against pypi.normalized.name and
            // pypi.summary.
            CollectionUtils.addNotNullPropertyToMap(pypiProperties, "pypi.name", metadata.name);
            CollectionUtils.addNotNullPropertyToMap(pypiProperties, "pypi.normalized.name", PypiNaming.normalizeName(metadata.name));
            CollectionUtils.addNotNullPropertyToMap(pypiProperties, "pypi.version", metadata.version);
            CollectionUtils.addNotNullPropertyToMap(pypiProperties, "pypi.summary", metadata.summary);
            CollectionUtils.addNotNullPropertyToMap(pypiProperties, "pypi.requires.python", metadata.requiresPython);
            CollectionUtils.addNotNullPropertyToMap(pypiProperties, "pypi.yanked", metadata.yanked);
            repo.setAttributes(path, pypiProperties);
            // A 201 is rewritten to 200, while fromResponse keeps the store's headers and entity.
            response = Response.fromResponse(response).status(Response.Status.OK).build();
        }
        return response;
    }

    @Override
    public Response search(Repo<PypiWorkContext> repo, InputStream inputStream, PypiRequestContext context) {
        PypiWorkContext workContext = repo.getWorkContext();
        // Whether results are reduced to the newest version per package is a per-repository
        // setting read from the work context.
        return new PypiLocalSearchHelper().search(repo, inputStream, workContext.isPreferLatestVersionsInSearchResult());
    }

    @Override
    public Response scopedSearch(String projectKey, Repo repo, InputStream inputStream, PypiRequestContext context) {
        // Always rejected; JAX-RS maps BadRequestException to a 400 response.
        throw new BadRequestException("Scoped searches are not supported in PyPI local repositories");
    }
}
