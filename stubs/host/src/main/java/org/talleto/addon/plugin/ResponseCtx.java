// Stand-in for the server core: the answer of a user plugin (status, message).
package org.talleto.addon.plugin;

public class ResponseCtx {

    private int status = -1;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private java.io.InputStream inputStream;

    /**
     * The stream the answer's body is read from (a plugin's source), or null.
     */
    public java.io.InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(java.io.InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
