// Stand-in for the server core: a download request the core makes on its own (not from an HTTP client).
package org.talleto.api.request;

import org.talleto.repo.RepoPath;

import java.util.LinkedHashMap;
import java.util.Map;

public class InternalArtifactoryRequest {

    private final RepoPath repoPath;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String alternativeRemoteDownloadUrl;
    private boolean disableRedirect;
    private boolean skipEncoding;
    private boolean replicationOriginatedDownloadRequest;
    private boolean replaceHeadRequestWithGet;
    private boolean headOnly;

    public InternalArtifactoryRequest(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }

    public String getRepoKey() {
        return repoPath.getRepoKey();
    }

    public String getPath() {
        return repoPath.getPath();
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * A URL (absolute, or relative to the remote repository's URL) to fetch from instead of the path.
     */
    public String getAlternativeRemoteDownloadUrl() {
        return alternativeRemoteDownloadUrl;
    }

    public void setAlternativeRemoteDownloadUrl(String alternativeRemoteDownloadUrl) {
        this.alternativeRemoteDownloadUrl = alternativeRemoteDownloadUrl;
    }

    public boolean isDisableRedirect() {
        return disableRedirect;
    }

    public void setDisableRedirect(boolean disableRedirect) {
        this.disableRedirect = disableRedirect;
    }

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

    public boolean isReplaceHeadRequestWithGet() {
        return replaceHeadRequestWithGet;
    }

    public void setReplaceHeadRequestWithGet(boolean replaceHeadRequestWithGet) {
        this.replaceHeadRequestWithGet = replaceHeadRequestWithGet;
    }

    public boolean isHeadOnly() {
        return headOnly && !replaceHeadRequestWithGet;
    }

    public void setHeadOnly(boolean headOnly) {
        this.headOnly = headOnly;
    }
}
