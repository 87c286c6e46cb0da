package org.talleto.addon.gitlfs;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.request.RepoRequests;
import org.talleto.util.HttpUtils;
import org.talleto.util.PathUtils;
import org.springframework.stereotype.Service;

@Service
public class GitLfsServiceImpl implements GitLfsService {

    @Override
    public String getBaseUrl(@Nullable HttpServletRequest httpRequest) {
        // A live request wins over the configured URL base, so the result follows the host the
        // client addressed.
        if (httpRequest != null) {
            // get the context URL from httpRequest
            return PathUtils.addTrailingSlash(HttpUtils.getServletContextUrl(httpRequest));
        }
        // no request => use customUrlBase of current server configuration
        String url = ContextHelper.get().getCentralConfig().getDescriptor()
                .getUrlBase();
        // A whitespace-only URL base counts as unset. The fallback below is returned without an
        // added trailing slash.
        if (StringUtils.isNotBlank(url)) {
            return PathUtils.addTrailingSlash(url);
        }
        // if no custom url base - fall back to the servlet context url
        return RepoRequests.getServletContextUrl();
    }
}
