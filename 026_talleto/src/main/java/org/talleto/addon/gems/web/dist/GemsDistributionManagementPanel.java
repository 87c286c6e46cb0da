/*
 * Builds a fieldset panel with shell snippets that show gem clients how to use a repository. The
 * constructor passes the path's repository key to addDistributionManagement, which looks up the
 * descriptor and picks the snippet. A non-cache local repository gets both a "gem sources" line
 * and a RUBYGEMS_HOST export for pushing. Every other case gets only the sources line: remote,
 * virtual, cache, or a key that has no descriptor. Each URL is built from the REST API base URL of
 * the current request plus "gems/" and a repository key.
 */
package org.talleto.addon.gems.web.dist;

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
import org.talleto.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GemsDistributionManagementPanel extends FieldSetPanel {

    private static final Logger log = LoggerFactory.getLogger(GemsDistributionManagementPanel.class);
    private boolean isCache;

    public GemsDistributionManagementPanel(String id, RepoPath repoPath) {
        super(id);

        this.isCache = false;
        addDistributionManagement(repoPath);
    }

    @Override
    public String getTitle() {
        return "RubyGems Sources";
    }

    private void addDistributionManagement(RepoPath repoPath) {
        String repoKey = repoPath.getRepoKey();
        InternalRepositoryService repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        RepoDescriptor repoDescriptor = repoService.repoDescriptorByKey(repoKey);
        // A null descriptor fails both instanceof tests and falls to the else branch, which builds
        // the URL from the key alone.
        if (repoDescriptor instanceof LocalRepoDescriptor && !((LocalRepoDescriptor) repoDescriptor).isCache()) {
            String repoUrl = buildRepoUrl((LocalRepoDescriptor) repoDescriptor);
            StringBuilder localRepoSnippet = new StringBuilder();
            // The export uses the same URL with its trailing slashes trimmed, so a URL ending in
            // "/gems/libs/" is exported as ending in "/gems/libs".
            localRepoSnippet.append("#Usage as source: Add this source URL to your ~/.gemrc or use:\n")
                    .append("gem sources -a ")
                    .append(repoUrl)
                    .append("\n")
                    .append("\n")
                    .append("\n")
                    .append("#Usage as target: Export RUBYGEMS_HOST with the target local repository:\n")
                    .append("export RUBYGEMS_HOST=").append(PathUtils.trimTrailingSlashes(repoUrl));
            // Auto-linking is switched off only when the returned component is a
            // SyntaxHighlighter; any other component is added as it is.
            Component webComponent = WicketUtils.getSyntaxHighlighter("distributionManagementContainer", localRepoSnippet.toString(), Syntax.shellForDistManagement);
            if (webComponent instanceof SyntaxHighlighter) {
                add(((SyntaxHighlighter) webComponent).setAutoLinksEnabled(false));
            } else {
                add(webComponent);
            }
            log.debug("addDistributionManagement: {}", localRepoSnippet);
        } else {
            // A local descriptor reaching this branch is a cache, so buildRepoUrl points it at its
            // remote repository's key; any other descriptor uses the raw key.
            String repoUrl = repoDescriptor instanceof LocalRepoDescriptor
                    ? buildRepoUrl((LocalRepoDescriptor) repoDescriptor) : buildRepoUrlForKey(repoKey);
            StringBuilder message = new StringBuilder();
            message.append("#Add this source URL to your ~/.gemrc or use :\n")
                    .append("gem sources -a ")
                    .append(repoUrl);
            Component webComponent = WicketUtils.getSyntaxHighlighter("distributionManagementContainer", message.toString(), Syntax.shellForDistManagement);
            if (webComponent instanceof SyntaxHighlighter) {
                add(((SyntaxHighlighter) webComponent).setAutoLinksEnabled(false));
            } else {
                add(webComponent);
            }
            log.debug("addDistributionManagement: {}", message);
        }
    }

    /**
     * Uses the same slash-normalised base URL as buildRepoUrlForKey, but chooses the key according
     * to the descriptor kind.
     */
    private String buildRepoUrl(LocalRepoDescriptor repo) {
        HttpServletRequest request = WicketUtils.getHttpServletRequest();
        String baseUrl = HttpUtils.getRestApiUrl(request);
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        // A cache repository is addressed through its remote repository's key. With no remote
        // descriptor, every "-cache" is removed from its own key, so "rubygems-cache" becomes
        // "rubygems".
        if (repo instanceof LocalCacheRepoDescriptor) {
            RemoteRepoDescriptor remoteRepoDescriptor = ((LocalCacheRepoDescriptor) repo).getRemoteRepo();
            if (remoteRepoDescriptor != null) {
                return baseUrl
                        + "gems" + "/"
                        + remoteRepoDescriptor.getKey() + "/";
            } else {
                return baseUrl
                        + "gems" + "/"
                        + StringUtils.remove(repo.getKey(), "-cache") + "/";
            }
        }
        // A plain local repository keeps its own key, with a trailing slash added.
        return baseUrl
                + "gems" + "/"
                + repo.getKey() + "/";
    }

    /**
     * Builds the URL for a repository known only by its key, in the same base + "gems/" + key +
     * "/" form.
     */
    private String buildRepoUrlForKey(String repoKey) {
        String baseUrl = HttpUtils.getRestApiUrl(WicketUtils.getHttpServletRequest());
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        return baseUrl + "gems" + "/" + repoKey + "/";
    }
}
