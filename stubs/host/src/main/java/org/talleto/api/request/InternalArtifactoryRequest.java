// Stand-in for the server core: a request the server makes to itself for a repository item, with what a remote
// repository needs to fetch it (another path or site on the remote, a file inside a zip, headers to pass on).
package org.talleto.api.request;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

public class InternalArtifactoryRequest implements ArtifactoryRequest {

    private boolean disableFolderRedirectAssertion;
    private final RepoPath repoPath;
    private final org.talleto.md.Properties properties = new org.talleto.md.Properties();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> delegatedHeaders = new LinkedHashMap<>();
    private final boolean redirectsEnabled;
    private String alternativeRemoteDownloadUrl;
    private String requestMethod = "GET";
    private String alternateRemoteSiteUrl;
    private String zipResourcePath;
    private boolean replaceHeadRequestWithGet;

    private boolean skipEncoding;
    private boolean replicationOriginatedDownloadRequest;

    public InternalArtifactoryRequest(RepoPath repoPath) {
        this(repoPath, true);
    }

    /**
     * A path ending in matrix parameters ("a/b.zip;x=1;y=2") is split into the path and its properties; a path holding
     * "!/" ("a/b.zip!/dir/c.txt") into the archive's path and the entry asked for (a zip resource request).
     */
    public InternalArtifactoryRequest(RepoPath repoPath, boolean redirectsEnabled) {
        String path = repoPath.getPath();
        int semicolon = path.indexOf(';');
        if (semicolon >= 0) {
            for (String param : path.substring(semicolon + 1).split(";")) {
                if (!param.isEmpty()) {
                    int eq = param.indexOf('=');
                    properties.put(eq < 0 ? param : param.substring(0, eq), eq < 0 ? "" : param.substring(eq + 1));
                }
            }
            repoPath = RepoPathFactory.create(repoPath.getRepoKey(), path.substring(0, semicolon));
        }
        int entry = repoPath.getPath().indexOf("!/");
        if (entry >= 0) {
            zipResourcePath = repoPath.getPath().substring(entry + 2);
            repoPath = RepoPathFactory.create(repoPath.getRepoKey(), repoPath.getPath().substring(0, entry));
        }
        this.repoPath = repoPath;
        this.redirectsEnabled = redirectsEnabled;
    }

    @Override
    public RepoPath getRepoPath() {
        return repoPath;
    }

    @Override
    public org.talleto.md.Properties getProperties() {
        return properties;
    }

    @Override
    public String getHeader(String name) {
        return headers.get(name);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public String getParameter(String name) {
        return null;
    }

    public boolean isRedirectsEnabled() {
        return redirectsEnabled;
    }

    /**
     * The HTTP method the request stands for (GET by default).
     */
    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getAlternativeRemoteDownloadUrl() {
        return alternativeRemoteDownloadUrl;
    }

    /**
     * The path (relative to the remote's URL) or the full URL to fetch instead of the repository path.
     */
    public void setAlternativeRemoteDownloadUrl(String alternativeRemoteDownloadUrl) {
        this.alternativeRemoteDownloadUrl = alternativeRemoteDownloadUrl;
    }

    /**
     * A request for a folder path is not redirected to the folder with a trailing slash.
     */
    public void setDisableFolderRedirectAssertion(boolean disableFolderRedirectAssertion) {
        this.disableFolderRedirectAssertion = disableFolderRedirectAssertion;
    }

    public boolean isDisableFolderRedirectAssertion() {
        return disableFolderRedirectAssertion;
    }

    public String getAlternateRemoteSiteUrl() {
        return alternateRemoteSiteUrl;
    }

    /**
     * The site to fetch from instead of the remote's URL.
     */
    public void setAlternateRemoteSiteUrl(String alternateRemoteSiteUrl) {
        this.alternateRemoteSiteUrl = alternateRemoteSiteUrl;
    }

    public String getZipResourcePath() {
        return zipResourcePath;
    }

    /**
     * Serve this entry of the (zip) item rather than the item itself.
     */
    public void setZipResourcePath(String zipResourcePath) {
        this.zipResourcePath = zipResourcePath;
    }

    public boolean isReplaceHeadRequestWithGet() {
        return replaceHeadRequestWithGet;
    }

    public void setReplaceHeadRequestWithGet(boolean replaceHeadRequestWithGet) {
        this.replaceHeadRequestWithGet = replaceHeadRequestWithGet;
    }

    /**
     * A header the remote repository sends on with its request to the remote.
     */
    public void setHeaderEligibleForDelegation(String name, String value) {
        delegatedHeaders.put(name, value);
    }

    public Map<String, String> getDelegatedHeaders() {
        return delegatedHeaders;
    }

    public void addHeader(String name, String value) {
        setHeader(name, value);
    }

    /**
     * Whether the path is sent to the remote as it is (already encoded).
     */
    public boolean isSkipEncoding() {
        return skipEncoding;
    }

    public void setSkipEncoding(boolean skipEncoding) {
        this.skipEncoding = skipEncoding;
    }

    public boolean isReplicationOriginatedDownloadRequest() {
        return replicationOriginatedDownloadRequest;
    }

    public void setReplicationOriginatedDownloadRequest(boolean replicationOriginatedDownloadRequest) {
        this.replicationOriginatedDownloadRequest = replicationOriginatedDownloadRequest;
    }

    private boolean forceDownloadIfNewer;
    private boolean replicationDownloadRequest;
    private boolean searchForExistingResourceOnRemoteRequest;

    /**
     * The repository path of the request.
     */
    public String getPath() {
        return getRepoPath().getPath();
    }

    /**
     * The last modified time of the caller's copy (If-Modified-Since), 0 for none.
     */
    public long getLastModified() {
        return 0;
    }

    /**
     * Whether a remote's newer file replaces the cached one.
     */
    public boolean isForceDownloadIfNewer() {
        return forceDownloadIfNewer;
    }

    public void setForceDownloadIfNewer(boolean forceDownloadIfNewer) {
        this.forceDownloadIfNewer = forceDownloadIfNewer;
    }

    /**
     * Whether the request is a pull replication's download.
     */
    public boolean isReplicationDownloadRequest() {
        return replicationDownloadRequest;
    }

    public void setReplicationDownloadRequest(boolean replicationDownloadRequest) {
        this.replicationDownloadRequest = replicationDownloadRequest;
    }

    public boolean isSearchForExistingResourceOnRemoteRequest() {
        return searchForExistingResourceOnRemoteRequest;
    }

    public void setSearchForExistingResourceOnRemoteRequest(boolean searchForExistingResourceOnRemoteRequest) {
        this.searchForExistingResourceOnRemoteRequest = searchForExistingResourceOnRemoteRequest;
    }
}
