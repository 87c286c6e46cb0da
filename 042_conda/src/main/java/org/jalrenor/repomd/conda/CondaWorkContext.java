// Stand-in for the maker's Conda repository-metadata library: what a Conda handler works with besides the repository.
package org.jalrenor.repomd.conda;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.conda.rest.CondaRequestContext;

public interface CondaWorkContext extends WorkContext {

    /**
     * The repository's repodata.json (or current_repodata.json) of the subdir, bzip2-compressed, for a path ending
     * in ".json.bz2".
     */
    Response getBz2RepoData(String repoKey, String repoDataBZPath, CondaRequestContext condaRequestContext);
}
