// Stand-in for the maker's Conda repository-metadata library: serves the files a local (or cache) repository stores;
// a local repository without packages for noarch answers an empty noarch repodata.json, as conda asks for it always.
package org.jalrenor.repomd.conda.rest.handler;

import java.io.UncheckedIOException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conda.CondaMetadataIndexer;
import org.jalrenor.repomd.conda.CondaWorkContext;
import org.jalrenor.repomd.conda.rest.CondaRequestContext;

public class CondaLocalRepositoryHandler implements CondaRepositoryHandler {

    @Override
    public Response getRepoData(Repo<CondaWorkContext> repo, String repoDataPath,
            CondaRequestContext condaRequestContext) {
        if (!repo.exists(repoDataPath)) {
            // Only a missing path ending in 'noarch/repodata.json' gets a built answer; any other
            // missing repodata gets a 404.
            if (repoDataPath.endsWith("noarch/repodata.json")) {
                try {
                    // The empty body is built for each request and never stored, so the repository
                    // stays unchanged; it names subdir 'noarch', carries the current format
                    // version and has empty package maps.
                    String empty = JsonUtils.getInstance().valueToString(
                            new CondaMetadataIndexer().createNewRepoData("noarch"), true);
                    return Response.ok(empty, MediaType.APPLICATION_JSON_TYPE).build();
                } catch (UncheckedIOException e) {
                    // Only an UncheckedIOException from serialization becomes a 500.
                    return Response.serverError().entity("Could not write an empty noarch repodata.json").build();
                }
            }
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.TEXT_PLAIN_TYPE)
                    .entity("'" + repoDataPath + "' not found in " + repo.getId()).build();
        }
        // An existing repodata file is served through the repository's download with the caller's
        // headers, as packages are.
        return repo.download(new DownloadContext(repoDataPath, condaRequestContext.getHttpHeaders()));
    }

    @Override
    public Response downloadPackage(Repo<CondaWorkContext> repo, String packagePath,
            CondaRequestContext condaRequestContext) {
        return repo.download(new DownloadContext(packagePath, condaRequestContext.getHttpHeaders()));
    }
}
