/*
 * Adjusts each outgoing remote HTTP request just before it runs. A refs request to a Bitbucket
 * host gets a git User-Agent header. A request aimed at another server's VCS REST API has its
 * repository-key and action path segments swapped.
 */
package org.talleto.addon.vcs.repo;

import com.google.common.collect.ImmutableSet;

import java.net.URI;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.repo.RepoPath;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.Request;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcsRemoteInterceptor implements RemoteRepoInterceptor {
    private static final Logger log = LoggerFactory.getLogger(VcsRemoteInterceptor.class);
    /**
     * Action segments that trigger the rewrite below; any other path under the VCS API passes
     * through unchanged.
     */
    private static ImmutableSet<String> ACTIONS = ImmutableSet.of("refs", "tags", "downloadTag", "downloadTagFile",
            "branches", "downloadBranch", "downloadBranchFile");

    @Override
    public void beforeRemoteHttpMethodExecution(HttpRequestBase outgoingRequest,
            @Nullable Request incomingRequest, HeadersMultiMap headers, RepoPath repoPath) {

        URI uri = outgoingRequest.getURI();
        String path = uri.getPath();

        if ((uri.getHost().contains("bitbucket.org")) && (path.contains("/info/refs"))) {
            log.debug("Setting User-Agent to git/1.9 for bitbucket refs request");
            headers.setHeader("User-Agent", "git/1.9");
        }
        if (StringUtils.startsWith(path, "/artifactory/api/vcs/")) {
            String pathWithoutApi = StringUtils.removeStart(path, "/artifactory/api/vcs/");
            String remoteRepoKey = PathUtils.getFirstPathElement(pathWithoutApi);
            pathWithoutApi = PathUtils.stripFirstPathElement(pathWithoutApi);
            // Must be one of the actions going forward
            String action = PathUtils.getFirstPathElement(pathWithoutApi);
            // If the action is not in the set, the URI is left as it is.
            if (ACTIONS.contains(action)) {
                // For /artifactory/api/vcs/git-remote/tags/org/repo, remoteRepoKey is git-remote
                // and action is tags. The text git-remote/tags becomes tags/git-remote, which
                // gives /artifactory/api/vcs/tags/git-remote/org/repo.
                String original = remoteRepoKey + "/" + action;
                String replacement = action + "/" + remoteRepoKey;
                // StringUtils.replace substitutes every occurrence in the whole URI string, not
                // only the first match in the path.
                outgoingRequest.setURI(URI.create(StringUtils.replace(uri.toString(), original, replacement)));
            }
        }
    }
}
