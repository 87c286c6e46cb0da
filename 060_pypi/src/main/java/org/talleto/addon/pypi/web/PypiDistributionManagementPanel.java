/*
 * Builds a block of client setup text for one PyPI repository and shows it in a syntax-highlighted
 * component. The constructor strips a trailing "-cache" from the repository key and notes whether
 * it was there. It then joins four sections in a fixed order: the pip.conf index settings, the pip
 * install command, the .pypirc upload settings and the setup.py upload command. Cache repositories
 * get only the two resolution sections. URLs come from the current servlet request's context URL,
 * so the panel must be built while a request is being handled.
 */
package org.talleto.addon.pypi.web;

import com.google.common.base.Joiner;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.talleto.common.wicket.component.label.highlighter.Syntax;
import org.talleto.common.wicket.component.label.highlighter.SyntaxHighlighter;
import org.talleto.common.wicket.component.panel.fieldset.FieldSetPanel;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.repo.RepoPath;
import org.talleto.util.HttpUtils;

/**
 * PyPI distribution management panel.
 */
public class PypiDistributionManagementPanel extends FieldSetPanel {

    /**
     * One placeholder, filled with the index URL from buildIndexUrl, which ends in "/simple".
     */
    private static final String RESOLUTION_USAGE_TEMPLATE =
            "#Usage for pip resolution: add the following to ~/.pip/pip.conf:\n" +
                    "#If credentials are required they must be embedded in the URL\n" +
                    "[global]\n" +
                    "index-url = %s\n\n";
    /**
     * Has no placeholder; the repoKey passed in addPipInstructions is an extra argument that
     * String.format ignores.
     */
    private static final String PIP_INSTRUCTIONS_TEMPLATE =
            "# Use the following command for resolution:\n" +
                    "pip install <package name> \n\n";
    /**
     * Three placeholders: the index-server name and the section header both get repoKey, and the
     * repository line gets buildUrl(), which has no "/simple" suffix.
     */
    private static final String PUBLISHING_USAGE_TEMPLATE =
            "#Usage for uploading using setuptools: add the following to ~/.pypirc:\n" +
                    "[distutils]\n" +
                    "index-servers =\n" +
                    "    %s\n" +
                    "\n" +
                    "[%s]\n" +
                    "repository: %s\n" +
                    "username: <your artifactory username>\n" +
                    "password: <password>\n\n";
    private static final String SETUP_INSTRUCTION_TEMPLATE =
            "#Use the following to publish:\n" +
                    "python setup.py <dist type e.g. sdist> upload -r %s\n\n";
    private final String repoKey;
    /**
     * True when the original key ended in "-cache"; addPublishSettings and addPublishInstructions
     * then return empty strings.
     */
    private boolean isCache = false;


    public PypiDistributionManagementPanel(String id, RepoPath repoPath) {
        super(id);
        // isCache is read from the original key before repoKey drops the suffix, so
        // "pypi-remote-cache" gives isCache true and repoKey "pypi-remote", and every URL and name
        // in the text uses "pypi-remote".
        isCache = StringUtils.endsWith(repoPath.getRepoKey(), "-cache");
        repoKey = StringUtils.removeEnd(repoPath.getRepoKey(), "-cache");
        // The append order sets the order of the sections in the shown text.
        StringBuilder sb = new StringBuilder(addResolutionSettings());
        sb.append(addPipInstructions())
                .append(addPublishSettings())
                .append(addPublishInstructions());
        Component syntaxHighlighter = WicketUtils.getSyntaxHighlighter("distributionManagementContainer",
                sb.toString(), Syntax.shellForDistManagement);
        // Auto-linking can be turned off only on a SyntaxHighlighter; any other component from the
        // factory is added unchanged.
        if (syntaxHighlighter instanceof SyntaxHighlighter) {
            add(((SyntaxHighlighter) syntaxHighlighter).setAutoLinksEnabled(false));
        } else {
            add(syntaxHighlighter);
        }
    }

    @Override
    public String getTitle() {
        return "PyPI Repository";
    }

    private String buildIndexUrl() {
        return buildUrl() + "/" + "simple";
    }

    /**
     * Adds a slash only when the context URL lacks one, so "<ctx>" and "<ctx>/" both give
     * "<ctx>/api/pypi/<repoKey>".
     */
    private String buildUrl() {
        HttpServletRequest request = WicketUtils.getHttpServletRequest();
        String servletContextUrl = HttpUtils.getServletContextUrl(request);
        if (!servletContextUrl.endsWith("/")) {
            servletContextUrl += "/";
        }
        return servletContextUrl + Joiner.on('/').join("api", "pypi", repoKey);
    }

    private String addPublishInstructions() {
        if (isCache) {
            return "";
        }
        return String.format(SETUP_INSTRUCTION_TEMPLATE, repoKey);
    }

    private String addPublishSettings() {
        if (isCache) {
            return "";
        }
        return String.format(PUBLISHING_USAGE_TEMPLATE, repoKey, repoKey, buildUrl());
    }

    private String addPipInstructions() {
        return String.format(PIP_INSTRUCTIONS_TEMPLATE, repoKey);
    }

    private String addResolutionSettings() {
        return String.format(RESOLUTION_USAGE_TEMPLATE, buildIndexUrl());
    }
}
