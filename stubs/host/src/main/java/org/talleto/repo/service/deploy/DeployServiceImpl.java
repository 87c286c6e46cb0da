// Stand-in for the server core: deploys a file through the repository service after checking DEPLOY permission.
package org.talleto.repo.service.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.api.artifact.ArtifactInfo;
import org.talleto.api.repo.DeployService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.security.AuthorizationService;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;

@Service
public class DeployServiceImpl implements DeployService {

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private AuthorizationService authorizationService;

    @Override
    public void deploy(RepoDescriptor targetRepo, ArtifactInfo artifactInfo, File fileToDeploy, String pomString,
            boolean forceDeployPom, boolean partOfBuildDeploy, Properties properties) throws RepoRejectException {
        RepoPath repoPath = RepoPathFactory.create(targetRepo.getKey(), artifactInfo.getPath());
        if (!authorizationService.canDeploy(repoPath)) {
            throw new RepoRejectException("The user '" + authorizationService.currentUsername()
                    + "' may not deploy to '" + repoPath + "'");
        }
        try (FileInputStream in = new FileInputStream(fileToDeploy)) {
            repositoryService.deploy(repoPath, in);
        } catch (IOException e) {
            throw new RepoRejectException("Could not deploy '" + repoPath + "': " + e.getMessage(), e);
        }
    }
}
