// Stand-in for the server core: a core response written straight to the servlet response of the request.
package org.talleto.webapp.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.talleto.api.request.ArtifactoryResponse;

public class HttpArtifactoryResponse implements ArtifactoryResponse {

    private final HttpServletResponse response;
    private int status = HttpServletResponse.SC_OK;

    public HttpArtifactoryResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public void sendError(int statusCode, String reason, Logger logger) throws IOException {
        status = statusCode;
        if (logger != null) {
            logger.debug("Sending error {}: {}", statusCode, reason);
        }
        response.sendError(statusCode, reason);
    }

    @Override
    public void setStatus(int statusCode) {
        status = statusCode;
        response.setStatus(statusCode);
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

    @Override
    public void setContentLength(long length) {
        response.setContentLengthLong(length);
    }

    @Override
    public void setLastModified(long lastModified) {
        response.setDateHeader("Last-Modified", lastModified);
    }

    @Override
    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return response.getOutputStream();
    }
}
