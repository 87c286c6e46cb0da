// Stand-in for the server core: deploys a file to a repository, as a client's upload does.
package org.talleto.api.repo;

import java.io.File;

import org.talleto.api.artifact.ArtifactInfo;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.md.Properties;

public interface DeployService {

    /**
     * Deploys the file at the artifact's path (storage events told); refused when the current user may not deploy
     * there.
     */
    void deploy(RepoDescriptor targetRepo, ArtifactInfo artifactInfo, File fileToDeploy, String pomString,
            boolean forceDeployPom, boolean partOfBuildDeploy, Properties properties) throws RepoRejectException;
}
