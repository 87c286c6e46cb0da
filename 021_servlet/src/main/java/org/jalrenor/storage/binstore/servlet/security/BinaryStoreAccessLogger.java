package org.jalrenor.storage.binstore.servlet.security;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryStoreAccessLogger {
    private static final Logger log = LoggerFactory.getLogger(BinaryStoreAccessLogger.class);

    /**
     * Logs an access action, both successful and failed
     *
     * @param request  - the request that was received
     * @param auth     - the authorization result of the request that was received
     * @param rejected - was the request rejected? (the main difference is whether to log headers or not)
     */
    public static void logAction(HttpServletRequest request, BinaryStoreAuthentication auth, boolean rejected) {
        // A null checksum header adds nothing. A present one is appended straight after the path
        // with no separator.
        String sha1 = request.getHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName());
        // [<verb>] <path><sha1>{<Headers>} for <user>/<address>.
        log.info(
                (rejected ? "[DENIED " : "[ACCEPTED ") +
                        request.getMethod() +
                        "] " +
                        request.getPathInfo() +
                        (sha1 != null ? sha1 : "") +
                        (rejected ? BinaryStoreAccessLogger.printHeaders(request) : "") +
                        " for "+
                        (rejected ? "NA" : auth.getUser()) +
                        (request.getRemoteAddr() != null ? "/" + request.getRemoteAddr() : "")
                        + "."
        );
    }

    /**
     * Walks every BinaryElementHeaders constant in declaration order. A header with two values
     * gives "{name : v1,v2,}". Every value is followed by a comma, and nothing separates one
     * header from the next. Under the servlet API an absent header yields an empty enumeration, so
     * its name still appears with no values.
     */
    private static String printHeaders(HttpServletRequest request) {
        StringBuilder headerValues = new StringBuilder("{");
        for (BinaryElementHeaders header : BinaryElementHeaders.values()) {
            Enumeration<String> values = request.getHeaders(header.getHeaderName());
            if (values != null) {
                headerValues.append(header.getHeaderName()).append(" : ");
                while (values.hasMoreElements()) {
                    headerValues.append(values.nextElement()).append(",");
                }
            }
        }
        headerValues.append("}");
        return headerValues.toString();
    }

}
