/*
 * Forwards a package registration to the remote Bower repo whose host appears in the registered
 * URL. Only HTTP repos that are not blacked out are considered. For each one, the host of its
 * configured URL is matched as a substring of the request URL, and on a match the remote handler
 * registers the package there. A 201 Created answer is returned; anything else throws
 * NotFoundException, so the base loop tries the next repo.
 */
package org.talleto.addon.bower.repo.virtual.merge;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.utils.URIUtils;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RealRepo;
import org.talleto.rest.exception.NotFoundException;
import org.jalrenor.repomd.bower.util.BowerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Check if this registration should be forwarded to the matching remote Bower repo
 */
@Component
public class BowerRegisterMerger extends BowerMerger<Response> {
    private static final Logger log = LoggerFactory.getLogger(BowerRegisterMerger.class);

    @Override
    protected Response initMergedResult() {
        // If no repo accepts the registration, getMergedResult returns this package-not-found
        // response rather than null.
        return BowerUtils.constructPkgNotFoundResponse();
    }

    @Override
    protected Response merge(RealRepo realRepo, Response mergedResponse, BowerMergeContext context) {
        String repoKey = realRepo.getKey();

        Response response = null;
        if (!realRepo.isBlackedOut()) {
            // Check if the remote repo's URL matches this request
            if (realRepo instanceof HttpRepo) {
                String repoHost = getRemoteRepoHost((HttpRepo) realRepo);
                // StringUtils.contains is false when repoHost is null, so a repo whose URL cannot
                // be parsed or has no host never matches.
                if (StringUtils.contains(context.url, repoHost)) {
                    response = remoteHandler.register(createBowerRepo(repoKey), context.packageName, context.url);
                }
            }
        }
        if (response != null && response.getStatus() == Response.Status.CREATED.getStatusCode()) {
            return response;
        } else {
            throw new NotFoundException("Remote repo '" + repoKey + "' does not match for '" + context.url + "'");
        }
    }

    /**
     * Extract the remote repo's host name
     */
    private String getRemoteRepoHost(HttpRepo realRepo) {
        try {
            HttpHost httpHost = URIUtils.extractHost(new URI(realRepo.getUrl()));
            // extractHost yields null for a URI that has no host, such as a relative one.
            return httpHost == null ? null : httpHost.getHostName();
        } catch (URISyntaxException e) {
            log.error("Unable to parse the host '{}' of repo '{}'", realRepo.getUrl(), realRepo.getKey());
        }
        return null;
    }
}
