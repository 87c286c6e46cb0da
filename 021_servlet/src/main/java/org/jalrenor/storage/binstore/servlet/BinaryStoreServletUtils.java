/*
 * Static helpers shared by the servlet classes. They read and validate the SHA-1 checksum header,
 * build the header map and BinaryElementRequest handed to providers, and serialize a stored
 * BinaryElement back to the client. They keep no state besides constants.
 */
package org.jalrenor.storage.binstore.servlet;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.utils.BinStoreJacksonUtil;
import org.jalrenor.storage.binstore.utils.Checksum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BinaryStoreServletUtils {

    private static final Logger log = LoggerFactory.getLogger(BinaryStoreServletUtils.class);
    /**
     * Read once from the SHA-1 checksum definition, so validation follows that definition's
     * length.
     */
    private static final long SHA1_LENGTH = Checksum.sha1().getLength();

    static final String JSON_CONTENT_TYPE = "application/json";
    static final String TEXT_PLAIN_CONTENT_TYPE = "text/plain;charset=UTF-8";
    static final String OCTET_STREAM_CONTENT_TYPE = "application/octet-stream";

    /**
     * Headers are added before the JSON body is written, because writing to the output stream can
     * commit the response and headers set afterwards would be lost.
     */
    static void writeToResponse(BinaryElement binaryElement, HttpServletResponse resp) throws IOException {
        resp.addHeader(BinaryElementHeaders.CHECKSUM_MD5.getHeaderName(), binaryElement.getMd5());
        resp.addHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), binaryElement.getSha1());
        resp.addHeader(BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName(), binaryElement.getLength() + "");
        resp.setContentType(JSON_CONTENT_TYPE);
        BinStoreJacksonUtil.getObjectMapper().writeValue(resp.getOutputStream(), binaryElement);
    }

    static BinaryElementRequest getBinaryElementRequestFrom(HttpServletRequest req, String sha1) {
        return new BinaryElementRequestImpl(sha1, getHeaderMapToPropagate(req));
    }

    /**
     * Only the LOCAL_ONLY header is forwarded, and only when present; each call returns a new map,
     * which is empty if the header is absent.
     */
    static Map<String, String> getHeaderMapToPropagate(HttpServletRequest req) {
        String localOnlyHeader = req.getHeader(BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
        Map<String, String> headers = Maps.newHashMap();
        if (localOnlyHeader != null) {
            headers.put(BinaryElementHeaders.LOCAL_ONLY.getHeaderName(), localOnlyHeader);
        }
        return headers;
    }

    /**
     * Returns the header value when it is valid. Otherwise it returns null after answering 400, or
     * after setting 500 if sending that error fails, so callers just stop on null.
     */
    static String getAndVerifyChecksum(HttpServletRequest req, HttpServletResponse resp) {
        String sha1 = null;
        try {
            sha1 = req.getHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName());
            if (!isSha1Valid(sha1)) {
                log.error("Received invalid checksum '{}' for request {}", sha1, req.getPathInfo());
                sendErrorProviderNoSha1(resp);
                return null;
            }
        } catch (IOException ioe) {
            log.error("Can't send error back to client: checksum {} is not valid --> {}", req.getHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName()), ioe.getMessage());
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }
        return sha1;
    }

    private static boolean isSha1Valid(String sha1) {

        // A missing header fails here as well as a value of the wrong length.
        if (sha1 == null || sha1.length() != SHA1_LENGTH) {
            return false;
        }

        for (char c : sha1.toCharArray()) {
            // Hex digits of either case are accepted; for example, a value of the right length
            // containing 'g' is rejected.
            if (!(c >= '0' && c <= '9') && !(c >= 'A' && c <= 'F') && !(c >= 'a' && c <= 'f')) {
                return false;
            }
        }

        return true;
    }

    private static void sendErrorProviderNoSha1(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "X-Checksum-Sha1 header is expected for this request");
    }
}
