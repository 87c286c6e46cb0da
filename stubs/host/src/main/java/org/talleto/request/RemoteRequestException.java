// Stand-in for the server core: a remote repository answered a fetch with an error status.
package org.talleto.request;

import java.io.IOException;

public class RemoteRequestException extends IOException {

    private final int remoteReturnCode;

    public RemoteRequestException(String message, int remoteReturnCode) {
        super(message);
        this.remoteReturnCode = remoteReturnCode;
    }

    public int getRemoteReturnCode() {
        return remoteReturnCode;
    }
}
