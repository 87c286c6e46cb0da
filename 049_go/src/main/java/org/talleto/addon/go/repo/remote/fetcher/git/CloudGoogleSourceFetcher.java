/*
 * Points the GitHub-based Go fetcher at one fixed repository. Owner and repo lookups ignore the
 * requested path, so every tag, commit, zipball and go.mod URL the parent builds targets
 * GoogleCloudPlatform/gcloud-golang.
 */
package org.talleto.addon.go.repo.remote.fetcher.git;

import org.talleto.addon.vcs.rest.VcsRemoteHandler;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.request.DownloadService;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.repo.service.InternalRepositoryService;

public class CloudGoogleSourceFetcher extends GoGithubFetcher {

    public CloudGoogleSourceFetcher(String projectName, String projectUrl, InternalRepositoryService repoService,
                                PropertiesService propertiesService, DownloadService downloadService,
                                VcsGitConfiguration gitConfig, VcsRemoteHandler vcsRemoteHandler) {
        super(projectName, projectUrl, repoService, propertiesService, downloadService, gitConfig, vcsRemoteHandler);
    }

    @Override
    public String getOwner(String path) {
        // The path argument is unused, so any module path maps to this same owner.
        return "GoogleCloudPlatform";
    }

    @Override
    public String getRepo(String path) {
        return "gcloud-golang";
    }
}
