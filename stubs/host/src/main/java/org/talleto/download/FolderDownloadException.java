// Stand-in for the server core: a folder that can't be downloaded as an archive, with the HTTP status to answer.
package org.talleto.download;

public class FolderDownloadException extends RuntimeException {

    private final int code;

    public FolderDownloadException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
