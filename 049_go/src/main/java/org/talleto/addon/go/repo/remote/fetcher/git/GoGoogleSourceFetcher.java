/*
 * Resolves Go modules through the GitHub fetcher with the owner fixed to golang and the repository
 * taken from the module path. The parent therefore builds its GitHub URLs under golang/<last path
 * segment>.
 */
package org.talleto.addon.go.repo.remote.fetcher.git;

import org.talleto.addon.vcs.rest.VcsRemoteHandler;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.request.DownloadService;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.repo.service.InternalRepositoryService;

public class GoGoogleSourceFetcher extends GoGithubFetcher {

    public GoGoogleSourceFetcher(String projectName, String projectUrl, InternalRepositoryService repoService,
                                 PropertiesService propertiesService, DownloadService downloadService,
                                 VcsGitConfiguration gitConfig, VcsRemoteHandler vcsRemoteHandler) {
        super(projectName, projectUrl, repoService, propertiesService, downloadService, gitConfig, vcsRemoteHandler);
    }

    @Override
    public String getOwner(String path) {
        return "golang";
    }

    @Override
    public String getRepo(String path) {
        // go.googlesource.com/net yields net. A trailing slash does no harm because split drops
        // trailing empty strings.
        String[] pathParts = path.split("/");
        return pathParts[pathParts.length - 1];
    }
}
