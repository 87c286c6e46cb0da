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

    @Override
    public void deployBundle(File bundle, org.talleto.descriptor.repo.LocalRepoDescriptor targetRepo,
            org.talleto.api.common.BasicStatusHolder status, boolean failFast, String prefix, Properties properties) {
        deployEntries(bundle, targetRepo, status, failFast, prefix, properties, false);
    }

    @Override
    public void deployBundleAtomic(File bundle, org.talleto.descriptor.repo.LocalRepoDescriptor targetRepo,
            org.talleto.api.common.BasicStatusHolder status, boolean failFast, String prefix, Properties properties) {
        deployEntries(bundle, targetRepo, status, true, prefix, properties, true);
    }

    private void deployEntries(File bundle, org.talleto.descriptor.repo.LocalRepoDescriptor targetRepo,
            org.talleto.api.common.BasicStatusHolder status, boolean failFast, String prefix, Properties properties,
            boolean atomic) {
        java.util.List<RepoPath> deployed = new java.util.ArrayList<>();
        String folder = prefix == null || prefix.isEmpty() ? "" : org.jalrenor.client.util.PathUtils
                .addTrailingSlash(prefix);
        try (java.io.InputStream file = new java.io.BufferedInputStream(new FileInputStream(bundle));
             org.apache.commons.compress.archivers.ArchiveInputStream archive = archiveOf(bundle.getName(), file)) {
            org.apache.commons.compress.archivers.ArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String entryPath = entry.getName().replace('\\', '/');
                if (entryPath.startsWith("/") || java.util.Arrays.asList(entryPath.split("/")).contains("..")) {
                    status.error("Illegal path in archive: '" + entry.getName() + "'", 400);
                } else {
                    RepoPath repoPath = RepoPathFactory.create(targetRepo.getKey(), folder + entryPath);
                    if (!authorizationService.canDeploy(repoPath)) {
                        status.error("The user '" + authorizationService.currentUsername() + "' may not deploy to '"
                                + repoPath + "'", 403);
                    } else {
                        repositoryService.deploy(repoPath, org.apache.commons.io.input.CloseShieldInputStream
                                .wrap(archive), properties);
                        deployed.add(repoPath);
                    }
                }
                if (status.isError() && failFast) {
                    break;
                }
            }
        } catch (IOException | org.apache.commons.compress.archivers.ArchiveException e) {
            status.error("Could not explode archive '" + bundle.getName() + "': " + e.getMessage(), 400);
        }
        if (atomic && status.isError()) {
            deployed.forEach(repoPath -> repositoryService.undeploy(repoPath));
        }
    }

    private static org.apache.commons.compress.archivers.ArchiveInputStream archiveOf(String name,
            java.io.InputStream in) throws IOException, org.apache.commons.compress.archivers.ArchiveException {
        String lower = name.toLowerCase();
        if (lower.endsWith(".tar.gz") || lower.endsWith(".tgz")) {
            return new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
                    new java.util.zip.GZIPInputStream(in));
        }
        if (lower.endsWith(".tar")) {
            return new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(in);
        }
        return new org.apache.commons.compress.archivers.zip.ZipArchiveInputStream(in);
    }
}
