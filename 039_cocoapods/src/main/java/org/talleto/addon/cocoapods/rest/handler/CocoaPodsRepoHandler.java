/*
 * Lists the CocoaPods operations that the local and remote handlers implement, each returning a
 * complete JAX-RS Response. Errors are reported mainly through the returned status rather than
 * through exceptions.
 */
package org.talleto.addon.cocoapods.rest.handler;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.talleto.addon.cocoapods.rest.CocoaPodsRequestContext;

public interface CocoaPodsRepoHandler {

    /**
     * modifyIndex chooses between the two index forms; the remote handler stores them under
     * separate paths.
     */
    Response fetchIndex(String repoKey, CocoaPodsRequestContext context, boolean modifyIndex);

    Response pushToIndex(String repoKey, String specName, String specVersion, CocoaPodsRequestContext context);

    Response getModifiedJson(String repoKey, String specName, String specVersion, String podspecJsonContent, CocoaPodsRequestContext context);

    Response gitFetchPod(String repoKey, String gitOrg, String gitRepo, String tagOrBranch,
                         CocoaPodsRequestContext context);

    Response fetchPod(String repoKey, String name, String version, CocoaPodsRequestContext context);

    /**
     * Implementations answer with the refs stream produced by GitRefs.constructOriginalRefsStream.
     */
    Response gitRefs(String repoKey, String gitOrg, String gitRepo);

    Response downloadBranch(String repoKey, HttpHeaders httpHeaders, String gitOrg, String gitRepo, String branchName);

    Response downloadTag(String repoKey, HttpHeaders httpHeaders, String gitOrg, String gitRepo, String tagName);

}
