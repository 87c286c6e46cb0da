/*
 * Answers release bundle status queries by posting the request as JSON to Xray's
 * releaseBundleStatus endpoint. Each answer is kept in a bounded Guava cache keyed by the request
 * object. Entries expire a configured number of seconds after being written, and the cache holds
 * at most the configured count. A transport error or an unsuccessful Xray reply reaches the caller
 * as an HttpResponseException with status 500.
 */
package org.jalrenor.xray.client.releasebundle;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.config.XrayReleaseBundleConfig;
import org.jalrenor.xray.client.models.releasebundle.ReleaseBundleStatus;
import org.jalrenor.xray.client.models.releasebundle.ReleaseBundleStatusRequest;
import org.jalrenor.xray.client.utils.XrayJsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XrayReleaseBundleHandlerImpl implements XrayReleaseBundleHandler {
    private static final Logger log = LoggerFactory.getLogger(XrayReleaseBundleHandlerImpl.class);

    private XrayHttpClient xrayHttpClient;
    private Cache<ReleaseBundleStatusRequest, ReleaseBundleStatus> statusCache;

    public XrayReleaseBundleHandlerImpl(XrayHttpClient xrayHttpClient,
                                        XrayReleaseBundleConfig config) {
        this.xrayHttpClient = xrayHttpClient;
        // Size and expiry are read once here and the config is not kept, so a later config change
        // does not resize or re-time this cache.
        statusCache = CacheBuilder.newBuilder()
                .maximumSize(config.getCacheMaxSize())
                .expireAfterWrite(config.getCacheExpirationTimeSecs(), TimeUnit.SECONDS)
                .build();
    }

    @Override
    public ReleaseBundleStatus getReleaseBundleStatus(ReleaseBundleStatusRequest request) throws HttpResponseException {
        try {
            // Guava runs the loader only on a miss and stores nothing when loading throws, so a
            // failed lookup is retried on the next call instead of being cached.
            return statusCache.get(request, () -> getStatusFromXrayServer(request));
        } catch (ExecutionException e) {
            log.error("Error while getting releasebundle status", e);
            // Throw 500 with the error message
            throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    private ReleaseBundleStatus getStatusFromXrayServer(ReleaseBundleStatusRequest request) throws HttpResponseException {
        try {
            XrayHttpRequest statusRequest =
                    new XrayHttpRequest
                            .XrayRequestBuilder("/api/v1/releaseBundleStatus")
                            .responseType(ReleaseBundleStatusHttpResponse.class)
                            .addContentTypeHeader("application/json")
                            .payload(XrayJsonUtil.jsonToString(request))
                            .build();
            ReleaseBundleStatusHttpResponse response;
            response = xrayHttpClient.post(statusRequest);
            if (!response.requestSucceeded()) {
                log.error("Xray releasebundle status check failed with error: {}", response.statusMessage());
                // Throw 500 with the error message
                throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, response.statusMessage());
            }
            return response.getStatus();
        } catch (IOException e) {
            log.error("Error getting xray status response.", e);
            // Return 500 with the error message
            throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
