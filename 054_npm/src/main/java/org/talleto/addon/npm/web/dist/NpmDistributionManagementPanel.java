/*
 * Builds a Wicket fieldset panel titled "Npm Registry" that shows shell commands for using the
 * repository that a given repo path belongs to. The constructor looks up the repo descriptor by
 * the path's key through the internal repository service. A non-cache local repo gets both a
 * registry-setup and a publish command; any other descriptor gets only the registry-setup command.
 * The registry URL is the current request's REST API base plus "npm/" and a repo key, and the
 * snippet is added under the id "distributionManagementContainer".
 */
package org.talleto.addon.npm.web.dist;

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

/**
 * Npm distribution management (and registry) panel content.
 *
 */
public class NpmDistributionManagementPanel extends FieldSetPanel {

    /**
     * Used only in the non-simple branch, to debug-log the generated snippet text.
     */
    private static final Logger log = LoggerFactory.getLogger(NpmDistributionManagementPanel.class);

    /**
     * The snippet is built and added during construction, so the descriptor lookup and the URL
     * build both need an application context and a current HTTP request at this point.
     */
    public NpmDistributionManagementPanel(String id, RepoPath repoPath) {
        super(id);
        addDistributionManagement(repoPath);
    }

    @Override
    public String getTitle() {
        return "Npm Registry";
    }

    private void addDistributionManagement(RepoPath repoPath) {
        String repoKey = repoPath.getRepoKey();
        // The descriptor type chooses the branch below: only a LocalRepoDescriptor whose isCache()
        // is false gets the publish command.
        RepoDescriptor repoDescriptor = ContextHelper.get().beanForType(InternalRepositoryService.class).repoDescriptorByKey(repoKey);
        //handle simple local repo (no split repo nor local cache for)
        if(repoDescriptor instanceof LocalRepoDescriptor && !((LocalRepoDescriptor)repoDescriptor).isCache()) {
            // For a REST base ending in "/api" and key "npm-local", this yields
            // ".../api/npm/npm-local", with no trailing slash.
            String repoTargetUrl = buildRepoUrl((LocalRepoDescriptor)repoDescriptor);
            StringBuilder builder = new StringBuilder();
            builder.append("#Usage as registry: Add this registry URL to your ~/.npmrc or use:\n");
            builder.append("npm config set registry ").append(repoTargetUrl).append("\n");
            builder.append("\n");
            builder.append("\n");
            builder.append("#Use this command to publish packages into this repository:\n");
            builder.append("npm publish --registry ").append(repoTargetUrl);
            Component distributionManagementSnippet = WicketUtils.getSyntaxHighlighter(
                    "distributionManagementContainer", builder.toString(), Syntax.shellForDistManagement);
            // Auto-linking is disabled only when the component is a SyntaxHighlighter; any other
            // component is added as returned.
            if (distributionManagementSnippet instanceof SyntaxHighlighter) {
                add(((SyntaxHighlighter) distributionManagementSnippet).setAutoLinksEnabled(false));
            } else {
                add(distributionManagementSnippet);
            }
        } else {
            //resolve split repos urls if local/cache
            String repoTargetUrl = buildRepoUrl((LocalRepoDescriptor) repoDescriptor);
            StringBuilder builder = new StringBuilder();
            builder.append("#Add this registry URL to your ~/.npmrc or use:\n");
            builder.append("npm config set registry ").append(repoTargetUrl);
            Component distributionManagementSnippet = WicketUtils.getSyntaxHighlighter(
                    "distributionManagementContainer", builder.toString(), Syntax.shellForDistManagement);
            if (distributionManagementSnippet instanceof SyntaxHighlighter) {
                add(((SyntaxHighlighter) distributionManagementSnippet).setAutoLinksEnabled(false));
            } else {
                add(distributionManagementSnippet);
            }
            // Logs the full command text, which includes the resolved registry URL.
            log.debug("addDistributionManagement: {}", builder.toString());
        }
    }

    //builds (in the context of the provided repo) the npm repository target url according to the repo layout
    private String buildRepoUrl(LocalRepoDescriptor repo) {
        HttpServletRequest httpRequest = WicketUtils.getHttpServletRequest();
        String restApiUrl = HttpUtils.getRestApiUrl(httpRequest);
        // Ensures exactly one separator before "npm", so a base of ".../api" and a base of
        // ".../api/" both give ".../api/npm/...".
        if (!restApiUrl.endsWith("/")) {
            restApiUrl = restApiUrl + "/";
        }
        // A local cache resolves to its remote repo's key, so the shown registry is the remote
        // repo rather than the cache key.
        if (repo instanceof LocalCacheRepoDescriptor) {
            RemoteRepoDescriptor remoteRepoDescriptor = ((LocalCacheRepoDescriptor) repo).getRemoteRepo();
            if (remoteRepoDescriptor != null) {
                return restApiUrl + "npm" + "/" + remoteRepoDescriptor.getKey();
            } else {
                // With no remote repo, every "-cache" occurrence is removed and a trailing slash
                // is added; for example, "npmjs-cache" becomes ".../api/npm/npmjs/".
                return restApiUrl + "npm" + "/" + StringUtils.remove(repo.getKey(), "-cache") + "/";
            }
        } else {
            // A plain local repo uses its own key unchanged.
            return restApiUrl + "npm" + "/" + repo.getKey();
        }
    }

}
