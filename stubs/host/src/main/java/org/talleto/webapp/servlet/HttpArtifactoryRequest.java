// Stand-in for the server core: a client's HTTP request for a repository item (/<repoKey>/<path>).
package org.talleto.webapp.servlet;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.request.ArtifactoryRequest;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

public class HttpArtifactoryRequest implements ArtifactoryRequest {

    private final HttpServletRequest request;

    public HttpArtifactoryRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public RepoPath getRepoPath() {
        String path = StringUtils.removeStart(StringUtils.defaultString(request.getPathInfo()), "/");
        return RepoPathFactory.create(StringUtils.substringBefore(path, "/"), StringUtils.substringAfter(path, "/"));
    }

    @Override
    public org.talleto.md.Properties getProperties() {
        return new org.talleto.md.Properties();
    }

    @Override
    public String getHeader(String name) {
        return request.getHeader(name);
    }

    @Override
    public String getParameter(String name) {
        return request.getParameter(name);
    }
}
