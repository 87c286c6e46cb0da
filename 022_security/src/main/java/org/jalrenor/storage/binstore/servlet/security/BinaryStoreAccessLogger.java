package org.jalrenor.storage.binstore.servlet.security;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs binary store access attempts.
 */
public class BinaryStoreAccessLogger {
    private static final Logger log = LoggerFactory.getLogger(BinaryStoreAccessLogger.class);

    private BinaryStoreAccessLogger() {
    }


    /**
     * Logs an access attempt with the HTTP method, the request path, the sha1 checksum header,
     * the user name and the remote address. For denied attempts the binary element headers are
     * logged as well, and a blank or anonymous user name is logged as "NA".
     *
     * @param request HTTP request.
     * @param auth    Authentication object.
     * @param denied  Whether the access was denied.
     */
    public static void logAction(final HttpServletRequest request, BinaryStoreAuthentication auth, boolean denied) {
        String sha1 = request.getHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName());
        String userName = auth.getUser();

        if (denied) {
            // Only denied attempts mask the user. Accepted attempts log the name as given, even if
            // it is blank.
            userName = isUsername(userName) ? userName : "NA";
        }
        if (log.isInfoEnabled()) {
            // Headers are added only for denied attempts. The sha1 follows the path with no
            // separator, and the remote address is prefixed with "/" only when present.
            log.info("[" + (denied ? "DENIED" : "ACCEPTED") + " " + request.getMethod() + "] " + request.getPathInfo() + (sha1 != null ? sha1 : "") + (denied ? printHeaders(request) : "") + " for " + userName +
                    (request.getRemoteAddr() != null ? "/" + request.getRemoteAddr() : "") + ".");
        }
    }

    /**
     * Prints given request headers out.
     *
     * @param request the request containing information to print.
     */
    private static String printHeaders(HttpServletRequest request) {
        StringBuilder headerValues = new StringBuilder("{");
        for (BinaryElementHeaders header : BinaryElementHeaders.values()) {
            Enumeration<String> value = request.getHeaders(header.getHeaderName());
            // The servlet API returns null here when the container disallows header access, so
            // that header is skipped.
            if (value == null) {
                continue;
            }
            headerValues.append(header.getHeaderName()).append(" : ");
            // Every value ends with a comma, and a header with no values still shows its name,
            // e.g. "{name : a,b,other : }".
            while (value.hasMoreElements()) {
                headerValues.append(value.nextElement()).append(",");
            }
        }
        headerValues.append("}");
        return headerValues.toString();
    }

    private static boolean isUsername(String userName) {
        return StringUtils.isNotBlank(userName) && !"anonymous".equals(userName);
    }
}
