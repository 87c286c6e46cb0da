package org.talleto.addon.gems.helpers;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHeaders;
import org.talleto.addon.gems.GemsService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.rest.response.JerseyArtifactoryResponse;

/**
 * Static helpers for copying and setting HTTP headers between gem requests and responses;
 * instantiation is blocked by the private constructor.
 */
public final class HeadersUtils {

    public static void setEtag(JerseyArtifactoryResponse res, String value) {
        //The following HTTP headers is considered as response header:
        //Accept-Ranges, Age, ETag, Location, Proxy-Authenticate, Retry-After, Server, Vary, WWW-Authenticate.
        //Removing the header so it won't be duplicated, then setting the quoted value
        res.setHeader(HttpHeaders.ETAG, null);
        res.setHeader(HttpHeaders.ETAG, "\"" + value + "\"");
    }

    public static void addRangeHeaderIfPossible(HttpServletRequest source, InternalArtifactoryRequest target,
            String repoKey, GemsService gemsService) {
        // A null source request leaves the target untouched.
        if (source != null) {
            String ifNoneMatch = source.getHeader(HttpHeaders.IF_NONE_MATCH);
            String range = source.getHeader(HttpHeaders.RANGE);
            addRangeHeaderIfPossible(ifNoneMatch, range, target, repoKey, gemsService);
        }
    }

    public static void addRangeHeaderIfPossible(@Nullable String ifNoneMatch, @Nullable String range,
            InternalArtifactoryRequest req, String repoKey, GemsService gemsService) {
        // Range is copied only when the client's If-None-Match etag is one the service knows for
        // this repository. Otherwise the target request gets no Range header.
        if (checksumMatches(repoKey, ifNoneMatch, gemsService)) {
            copyRange(req, range);
        }
    }

    private static boolean checksumMatches(String repoKey, String ifNoneMatch, GemsService gemsService) {
        if (StringUtils.isBlank(ifNoneMatch)) {
            return false;
        }
        // Drops the first and last characters, i.e. the surrounding quotes: "abc" in quotes gives
        // abc. A one-character value gives null and so no match.
        String md5 = (ifNoneMatch.length() > 1) ? ifNoneMatch.substring(1, ifNoneMatch.length() - 1) : null;
        return md5 != null && gemsService.etagsContains(repoKey, md5);
    }

    private static void copyRange(InternalArtifactoryRequest req, String range) {
        //TODO: Consider copying all headers (or a selection of them) from the original request's headers
        if (StringUtils.isNotBlank(range)) {
            req.setHeader(HttpHeaders.RANGE, range);
        }
    }

    public static void addHeadersToRequest(HttpServletRequest originalRequest, InternalArtifactoryRequest req,
            String... headers) {
        for (String header : headers) {
            String value = originalRequest.getHeader(header);
            // Blank values are skipped. addHeader appends, so calling this twice with the same
            // names adds duplicate values.
            if (StringUtils.isNotBlank(value)) {
                req.addHeader(header, value);
            }
        }
    }

    private HeadersUtils() {
        // utility class, not permitted to instantiate
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
