// Stand-in for the server core: splits a repository URL of a server like this one into the server's base URL and the
// repository key (the last path element; a "/api/<format>/" before it belongs to neither).
package org.talleto.repo;

public class ArtifactoryStandardUrlResolver {

    private final String baseUrl;
    private final String repoKey;

    public ArtifactoryStandardUrlResolver(String url) {
        String trimmed = url.replaceAll("/+$", "");
        int last = trimmed.lastIndexOf('/');
        int scheme = trimmed.indexOf("://");
        if (last < 0 || last <= scheme + 2) {
            throw new IllegalArgumentException("No repository in the URL '" + url + "'");
        }
        repoKey = trimmed.substring(last + 1);
        String base = trimmed.substring(0, last);
        base = base.replaceFirst("/api/[^/]+$", "");
        baseUrl = base;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getRepoKey() {
        return repoKey;
    }
}
