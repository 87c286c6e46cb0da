/*
 * Shows a read-only, shell-highlighted snippet telling users how to point Git LFS at this
 * repository. The constructor puts the repo's endpoint URL into a .gitconfig template and wraps it
 * in a syntax highlighter component. The URL is built from the current request's servlet context
 * URL plus api/lfs/<repoKey>.
 */
package org.talleto.addon.gitlfs.web.dist;

import com.google.common.base.Joiner;

import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.Component;
import org.talleto.common.wicket.component.label.highlighter.Syntax;
import org.talleto.common.wicket.component.label.highlighter.SyntaxHighlighter;
import org.talleto.common.wicket.component.panel.fieldset.FieldSetPanel;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.repo.RepoPath;
import org.talleto.util.HttpUtils;

public class GitLfsDistributionManagementPanel extends FieldSetPanel {
    private static final String LFS_ENDPOINT_USAGE =
            "#To use this repository as a Git LFS endpoint add the following to .gitconfig:\n" +
            "[lfs]\nurl = %s\n\n";

    public GitLfsDistributionManagementPanel(String id, RepoPath repoPath) {
        super(id);
        Component panel = WicketUtils.getSyntaxHighlighter(
                "distributionManagementContainer",
                 addEndpointUsage(repoPath.getRepoKey()), Syntax.shellForDistManagement);
        // The helper may return a component that is not a SyntaxHighlighter, so link
        // auto-detection is only turned off when the cast is valid.
        if (panel instanceof SyntaxHighlighter) {
            // disable auto detection of links in the distribution markup
            panel = ((SyntaxHighlighter) panel).setAutoLinksEnabled(false);
        }
        add(panel);
    }

    private String addEndpointUsage(String repoKey) {
        return String.format(LFS_ENDPOINT_USAGE, buildUrl(repoKey));
    }

    //        <artifactoryURL>/api/lfs/<repoKey>
    private String buildUrl(String repoKey) {
        HttpServletRequest request = WicketUtils.getHttpServletRequest();
        String servletContextUrl = HttpUtils.getServletContextUrl(request);
        if (!servletContextUrl.endsWith("/") ) {
            servletContextUrl += "/";
        }
        // Guava's Joiner throws a NullPointerException if repoKey is null, because it does not
        // skip null elements by default.
        return servletContextUrl + Joiner.on('/').join("api", "lfs", repoKey);
    }

}
