/*
 * Fulfils the CocoaPods repo handler contract for virtual repos: index fetch and push, podspec
 * JSON rewrite, pod and git fetches, git refs, and branch and tag downloads. Each of these methods
 * returns null instead of a Response.
 */
package org.talleto.addon.cocoapods.rest.handler;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.talleto.addon.cocoapods.rest.CocoaPodsRequestContext;

public class CocoaPodsVirtualRepoHandler implements CocoaPodsRepoHandler {

    /**
     * repoKey, context and modifyIndex are never read, so callers receive null whatever index is
     * requested.
     */
    @Override
    public Response fetchIndex(String repoKey, CocoaPodsRequestContext context, boolean modifyIndex) {
        return null;
    }

    @Override
    public Response pushToIndex(String repoKey, String specName, String specVersion,
            CocoaPodsRequestContext context) {
        return null;
    }

    @Override
    public Response getModifiedJson(String repoKey, String podspecJsonContent, String specName, String specVersion,
            CocoaPodsRequestContext context) {
        return null;
    }

    @Override
    public Response gitFetchPod(String repoKey, String gitOrg, String gitRepo, String tagOrBranch,
            CocoaPodsRequestContext context) {
        return null;
    }

    @Override
    public Response fetchPod(String repoKey, String name, String version,
            CocoaPodsRequestContext context) {
        return null;
    }

    @Override
    public Response gitRefs(String repoKey, String gitOrg, String gitRepo) {
        return null;
    }

    /**
     * Unlike the other methods, both archive downloads take HttpHeaders, but no argument is read
     * and null is returned.
     */
    @Override
    public Response downloadBranch(String repoKey, HttpHeaders httpHeaders, String gitOrg, String gitRepo, String branchName) {
        return null;
    }

    @Override
    public Response downloadTag(String repoKey, HttpHeaders httpHeaders, String gitOrg, String gitRepo, String tagName) {
        return null;
    }
}
