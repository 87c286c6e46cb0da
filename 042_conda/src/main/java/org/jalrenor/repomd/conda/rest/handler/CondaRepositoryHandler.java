// Stand-in for the maker's Conda repository-metadata library: what a local, remote or virtual Conda repository
// answers.
package org.jalrenor.repomd.conda.rest.handler;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conda.CondaWorkContext;
import org.jalrenor.repomd.conda.rest.CondaRequestContext;

public interface CondaRepositoryHandler {

    /**
     * The repodata.json or current_repodata.json of a subdir.
     */
    Response getRepoData(Repo<CondaWorkContext> repo, String repoDataPath, CondaRequestContext condaRequestContext);

    /**
     * A package (.tar.bz2 or .conda), or any other file of the channel.
     */
    Response downloadPackage(Repo<CondaWorkContext> repo, String packagePath, CondaRequestContext condaRequestContext);
}
