// Stand-in for the server core: what a request's client supports.
package org.talleto.request;

import org.talleto.api.request.InternalArtifactoryRequest;

public abstract class RequestResponseHelper {

    /**
     * Whether the client reads Maven 3 snapshot versions in metadata: a Maven 3 (or later) client, by its user agent.
     */
    public static boolean clientSupportsM3SnapshotVersions(InternalArtifactoryRequest request) {
        String userAgent = request == null ? null : request.getHeader("User-Agent");
        if (userAgent == null) {
            return false;
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("Apache-Maven/(\\d+)").matcher(userAgent);
        return matcher.find() && Integer.parseInt(matcher.group(1)) >= 3;
    }
}
