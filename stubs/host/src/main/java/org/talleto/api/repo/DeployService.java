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

    /**
     * Deploys each file of the archive (zip, tar, tar.gz/tgz) under the prefix folder of the repository, with the
     * properties; what fails goes to the status holder (the rest is deployed, unless failFast stops at the first).
     */
    void deployBundle(File bundle, org.talleto.descriptor.repo.LocalRepoDescriptor targetRepo,
            org.talleto.api.common.BasicStatusHolder status, boolean failFast, String prefix, Properties properties);

    /**
     * As deployBundle, but all or nothing: when a file cannot be deployed, none stays deployed.
     */
    void deployBundleAtomic(File bundle, org.talleto.descriptor.repo.LocalRepoDescriptor targetRepo,
            org.talleto.api.common.BasicStatusHolder status, boolean failFast, String prefix, Properties properties);
}
