/*
 * Shows NuGet command-line snippets for a repository inside a fieldset titled "NuGet Gallery". The
 * constructor looks up the repo descriptor by the path's repo key. A non-cache local repo gets
 * both a command to add it as a package source and a push command, while every other descriptor
 * gets only the add-source command. Each URL starts from the REST API base of the current HTTP
 * request, followed by "nuget/" and a repo key. The snippet is rendered through WicketUtils'
 * syntax highlighter, with auto links turned off whenever the returned component is a
 * SyntaxHighlighter.
 */
package org.talleto.addon.nuget.web.dist;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.wicket.component.label.highlighter.Syntax;
import org.talleto.common.wicket.component.label.highlighter.SyntaxHighlighter;
import org.talleto.common.wicket.component.panel.fieldset.FieldSetPanel;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NuGetDistributionManagementPanel extends FieldSetPanel {
    private static final Logger log = LoggerFactory.getLogger(NuGetDistributionManagementPanel.class);

    public NuGetDistributionManagementPanel(String id, RepoPath repoPath) {
        super(id);
        // All content is built once here, so the commands reflect the request that created the
        // panel.
        addDistributionManagement(repoPath);
    }

    @Override
    public String getTitle() {
        return "NuGet Gallery";
    }

    private void addDistributionManagement(RepoPath repoPath) {
        String repoKey = repoPath.getRepoKey();

        InternalRepositoryService repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        RepoDescriptor repoDescriptor = repoService.repoDescriptorByKey(repoKey);
        // Publishing commands are offered only for local repos that are not caches.
        if ((repoDescriptor instanceof LocalRepoDescriptor) && !((LocalRepoDescriptor) repoDescriptor).isCache()) {
            String url = buildRepoUrl((LocalRepoDescriptor) repoDescriptor);
            StringBuilder distMgmtBuilder = new StringBuilder();
            distMgmtBuilder.append("#Usage as gallery: Add this gallery URL to Visual Studio or use:").append("\n");
            distMgmtBuilder.append("nuget sources Add -Name Artifactory -Source ").append(url).append("\n");
            distMgmtBuilder.append("\n").append("\n");
            distMgmtBuilder.append("#Use this command to publish packages into this repository:").append("\n");
            // The package file name is a fixed sample that the user edits; only the source URL
            // comes from the repo.
            distMgmtBuilder.append("nuget push mypackage.1.0.0.nupkg -Source ").append(url);

            String distMgmt = distMgmtBuilder.toString();
            Component component = WicketUtils.getSyntaxHighlighter("distributionManagementContainer", distMgmt,
                    Syntax.shellForDistManagement);
            // Auto links are switched off only on a SyntaxHighlighter; any other component type is
            // added as returned.
            if (component instanceof SyntaxHighlighter) {
                add(((SyntaxHighlighter) component).setAutoLinksEnabled(false));
            } else {
                add(component);
            }
            log.debug("addDistributionManagement: {}", distMgmt);
        } else {
            // Reached by cache repos and by any descriptor that is not a LocalRepoDescriptor.
            String url;
            if (repoDescriptor instanceof LocalRepoDescriptor) {
                // Local cache repos go through buildRepoUrl, which points them at their remote
                // repo's key.
                url = buildRepoUrl((LocalRepoDescriptor) repoDescriptor);
            } else {
                String restApiUrl = HttpUtils.getRestApiUrl(WicketUtils.getHttpServletRequest());
                // removeEnd drops a single trailing slash so the join adds exactly one, e.g. a
                // base ending in "/api/" becomes "/api/nuget/<key>".
                url = StringUtils.removeEnd(restApiUrl, "/") + "/nuget/" + repoDescriptor.getKey();
            }
            StringBuilder distMgmtBuilder = new StringBuilder();
            distMgmtBuilder.append("#Add this gallery URL to Visual Studio or use:").append("\n");
            distMgmtBuilder.append("nuget sources Add -Name Artifactory -Source ").append(url);

            String distMgmt = distMgmtBuilder.toString();
            Component component = WicketUtils.getSyntaxHighlighter("distributionManagementContainer", distMgmt,
                    Syntax.shellForDistManagement);
            if (component instanceof SyntaxHighlighter) {
                add(((SyntaxHighlighter) component).setAutoLinksEnabled(false));
            } else {
                add(component);
            }
            log.debug("addDistributionManagement: {}", distMgmt);
        }
    }

    /**
     * Builds the same base prefix as the branch above, but appends the slash instead of stripping
     * it before adding "nuget/".
     */
    private String buildRepoUrl(final LocalRepoDescriptor repo) {
        HttpServletRequest request = WicketUtils.getHttpServletRequest();
        String restApiUrl = HttpUtils.getRestApiUrl(request);

        if (!restApiUrl.endsWith("/")) {
            restApiUrl += "/";
        }

        // For cache repos, the URL names the backing remote repo rather than the cache's own key.
        if (repo instanceof LocalCacheRepoDescriptor) {
            RemoteRepoDescriptor remoteRepoDescriptor = ((LocalCacheRepoDescriptor) repo).getRemoteRepo();
            // When there is no remote repo, every "-cache" occurrence is removed from the key and
            // a trailing slash is added; for example, "foo-cache" gives ".../nuget/foo/".
            if (remoteRepoDescriptor != null) {
                return restApiUrl + "nuget" + "/" + remoteRepoDescriptor.getKey();
            } else {
                //Remote repo was not found - default to repo without the cache suffix
                return restApiUrl + "nuget" + "/" + StringUtils.remove(repo.getKey(), "-cache") + "/";
            }
        } else {
            return restApiUrl + "nuget" + "/" + repo.getKey();
        }
    }
}
