package org.talleto.addon.ha.propagate;

import org.apache.http.Header;
import org.talleto.storage.db.servers.model.ArtifactoryServer;

/**
 * One node's answer to a propagated call: its status (0 when no answer came), headers and content, or the error
 * that kept it from answering.
 */
public class PropagateResponse {

    private final ArtifactoryServer artifactoryServer;
    private int status;
    private Header[] headers;
    private Object content;
    private String errorMessage;
    private boolean serverInactive;

    public PropagateResponse(ArtifactoryServer artifactoryServer) {
        this.artifactoryServer = artifactoryServer;
    }

    public ArtifactoryServer getArtifactoryServer() {
        return artifactoryServer;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public void setHeaders(Header[] headers) {
        this.headers = headers;
    }

    /**
     * The value of the first header of that name (in any case), or null.
     */
    public String getHeader(String name) {
        if (headers != null) {
            for (Header header : headers) {
                if (header.getName().equalsIgnoreCase(name)) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isServerInactive() {
        return serverInactive;
    }

    public void setIsServerInactive(boolean serverInactive) {
        this.serverInactive = serverInactive;
    }
}
