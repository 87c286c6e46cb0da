/*
 * Adapts servlet requests to a BinaryProviderManager. Each operation reads what it needs from the
 * request, such as the checksum header, the propagated headers, a query parameter or the body. It
 * then calls the manager or its first binary provider and turns the outcome into a status, headers
 * and a body. The servlet calls these methods only after it has authenticated and authorized the
 * request. The checksum operations share one sequence: validate the SHA-1 header, log, build a
 * BinaryElementRequest, then call the provider.
 */
package org.jalrenor.storage.binstore.servlet;

import static org.jalrenor.storage.binstore.servlet.BinaryStoreServletUtils.OCTET_STREAM_CONTENT_TYPE;
import static org.jalrenor.storage.binstore.servlet.BinaryStoreServletUtils.TEXT_PLAIN_CONTENT_TYPE;
import static org.jalrenor.storage.binstore.servlet.BinaryStoreServletUtils.getBinaryElementRequestFrom;
import static org.jalrenor.storage.binstore.servlet.BinaryStoreServletUtils.getHeaderMapToPropagate;
import static org.jalrenor.storage.binstore.servlet.BinaryStoreServletUtils.writeToResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.client.AccessAdminClient;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryProviderManager;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BinaryProviderWrapper {

    private static final Logger log = LoggerFactory.getLogger(BinaryProviderWrapper.class);

    private final BinaryProviderManager binaryProviderManager;

    BinaryProviderWrapper(@Nonnull BinaryProviderManager binaryProviderManager) {
        this.binaryProviderManager = binaryProviderManager;
    }

    /**
     * Pass-through accessors that the servlet uses to build its service id and to validate bearer
     * tokens.
     */
    String getAccessServiceId() {
        return binaryProviderManager.getAccessServiceId();
    }

    AccessClient getAccessClient() {
        return binaryProviderManager.getAccessClient();
    }

    AccessAdminClient getAccessAdminClient() {
        return binaryProviderManager.getAccessAdminClient();
    }

    /**
     * info, errors and optimize answer 400 without touching the manager, although the servlet
     * still demands the m permission before reaching them.
     */
    void info(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported Operation");
    }

    void errors(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported Operation");
    }

    void optimize(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported Operation");
    }

    void listFiles(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        logAction("file list", req);

        try {
            String queryParam = req.getParameter("dir");
            // A missing or blank dir parameter becomes null rather than an empty string, so
            // '?dir=' and no parameter at all reach the manager the same way.
            String subDir = StringUtils.isBlank(queryParam) ? null : queryParam;

            // Status and content type are set before the manager writes into the output stream,
            // because writing the body can commit the response and later header changes would be
            // lost.
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(OCTET_STREAM_CONTENT_TYPE);
            binaryProviderManager.writeFileListToStream(subDir, getHeaderMapToPropagate(req), resp.getOutputStream());
        } catch (Exception e) {
            log.error("Failed to serve file list request: {}", e.getMessage());
            log.debug("", e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Health check reached without authentication: any exception from the manager's ping maps to
     * 503 with its message, otherwise the plain text body is PONG!.
     */
    void ping(HttpServletResponse resp) throws IOException {
        try {
            binaryProviderManager.ping();
            resp.setContentType(TEXT_PLAIN_CONTENT_TYPE);
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().print("PONG!");
        } catch (Exception e) {
            log.debug("Ping failed", e);
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getMessage());
        }
    }

    void exists(HttpServletRequest req, HttpServletResponse resp) {
        boolean exists = false;
        String sha1 = BinaryStoreServletUtils.getAndVerifyChecksum(req, resp);
        // getAndVerifyChecksum has already answered the client when it returns null.
        if (sha1 == null) return;
        logAction("exists", req);

        BinaryElementRequest request = getBinaryElementRequestFrom(req, sha1);
        try {
            // Only the first provider is asked. An exception is logged and leaves exists false, so
            // a provider failure is answered with 404, the same as a missing binary.
            exists = binaryProviderManager.getFirstBinaryProvider().exists(request).exists();
        } catch (Exception e) {
            log.error("Error while checking existence of checksum: {} : {}", sha1, e.getMessage());
            log.debug("", e);
        }
        if (exists) {
            resp.setStatus(HttpServletResponse.SC_OK);
        } else {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * SneakyThrows lets checked exceptions escape undeclared: only BinaryNotFoundException is
     * mapped to 404, and any other failure propagates to the container.
     */
    @SneakyThrows
    void getStream(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String sha1 = BinaryStoreServletUtils.getAndVerifyChecksum(req, resp);
        if (sha1 == null) return;
        logAction("get stream", req);

        BinaryElementRequest request = getBinaryElementRequestFrom(req, sha1);
        // try-with-resources closes the provider stream whether or not the copy succeeds, and the
        // headers are set before IOUtils.copy starts the body.
        try (InputStream inputStream = binaryProviderManager.getFirstBinaryProvider().getStream(request)) {
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(OCTET_STREAM_CONTENT_TYPE);
            resp.setHeader("Content-Disposition", "attachment");
            IOUtils.copy(inputStream, resp.getOutputStream());
        } catch (BinaryNotFoundException e) {
            log.debug("Sha1 '{}' not found due to: {}. Request headers: {}", sha1, e.getMessage(), request.getHeaders());
            log.trace("", e);
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        }
    }

    /**
     * No SHA-1 header is required here. The whole request body goes to the manager with the
     * propagated headers, and the stored element comes back as checksum and length headers plus a
     * JSON body with 201.
     */
    void addStream(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> headers = getHeaderMapToPropagate(req);

        logAction("add stream", req);

        try {
            BinaryElement binaryElement = binaryProviderManager.getFirstBinaryProvider()
                    .addStream(binaryProviderManager.createBinaryStream(req.getInputStream(), headers));
            resp.setStatus(HttpServletResponse.SC_CREATED);
            writeToResponse(binaryElement, resp);
        } catch (Exception e) {
            log.error("Failed to add stream for request originating from {} : {}", req.getRemoteAddr(), e.getMessage());
            log.debug(e.getMessage(), e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error encountered while trying to add stream.");
        }
    }

    void delete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String sha1 = BinaryStoreServletUtils.getAndVerifyChecksum(req, resp);
        if (sha1 == null) return;
        logAction("delete", req);

        BinaryElementRequest request = getBinaryElementRequestFrom(req, sha1);
        try {
            // A false result and an exception both end in 500, and only success echoes the
            // checksum in the SHA-1 header.
            if (binaryProviderManager.getFirstBinaryProvider().delete(request)) {
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.setHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), sha1);
            } else {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not delete " + sha1);
            }
        } catch (Exception e) {
            String err = "Could not delete " + sha1 + " : " + e.getMessage();
            log.error(err);
            log.debug("", e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, err);
        }
    }

    /**
     * The checksum fragment is empty when the header is absent or blank; for example, header
     * 'ab12' yields ' for checksum ab12'.
     */
    private void logAction(String action, HttpServletRequest req) {
        String sha1 = req.getHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName());
        sha1 = StringUtils.isBlank(sha1) ? "" : " for checksum " + sha1;
        log.trace("Handling {} request: {} {} originating in {}", action, sha1, req.getPathInfo(), req.getRemoteAddr());
    }
}
