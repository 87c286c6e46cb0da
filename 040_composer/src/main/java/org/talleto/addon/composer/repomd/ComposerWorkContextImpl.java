/*
 * Works out the base URL for Composer metadata in a fixed order: the servlet request when one was
 * supplied, then the configured URL base, then RepoRequests. The packages RepoPath is passed to
 * PackageWorkContext.
 */
package org.talleto.addon.composer.repomd;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.repo.RepoPath;
import org.talleto.request.RepoRequests;
import org.talleto.util.HttpUtils;
import org.jalrenor.repomd.composer.context.ComposerWorkContext;
import org.jalrenor.repomd.util.PathUtils;

public class ComposerWorkContextImpl extends PackageWorkContext implements ComposerWorkContext {

    private HttpServletRequest request;

    public ComposerWorkContextImpl(RepoPath packagesPath, HttpServletRequest request) {
        super(packagesPath);
        this.request = request;
    }

    @Override
    public String getBaseUrl() {
        // The request wins even when a URL base is configured. A null request drops to the config
        // lookup, where a blank value counts as unset.
        if (request != null) {
            return PathUtils.addTrailingSlash(HttpUtils.getServletContextUrl(request));
        }
        // if no request try to get it from config
        String url = ContextHelper.get().getCentralConfig().getDescriptor().getUrlBase();
        if (StringUtils.isNotBlank(url)) {
            return PathUtils.addTrailingSlash(url);
        }
        // fallback
        return RepoRequests.getServletContextUrl();
    }
}
