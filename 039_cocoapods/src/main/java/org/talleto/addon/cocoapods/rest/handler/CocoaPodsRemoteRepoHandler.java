/*
 * Serves CocoaPods requests for remote HTTP repositories. fetchIndex, gitFetchPod, fetchPod and
 * gitRefs first check RemoteRepositoryUtils.shouldDelegateToCache. When it holds, they pass the
 * call to the local handler on "<repoKey>-cache"; otherwise they go upstream. The spec index comes
 * from the specs repo's fetchIndex endpoint when the specs provider is ARTIFACTORY, or from a Git
 * specs repo's master branch through VcsRemoteHandler. Refs, branches and tags go through
 * VcsRemoteHandler. Pods go through the pods service with an upstream URL, and push requests are
 * refused with 400.
 */
package org.talleto.addon.cocoapods.rest.handler;

import com.google.common.base.Joiner;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;
import org.talleto.addon.cocoapods.CocoaPodsService;
import org.talleto.addon.cocoapods.rest.CocoaPodsRequestContext;
import org.talleto.addon.cocoapods.util.PodsUtils;
import org.talleto.addon.common.utils.RemoteRepositoryUtils;
import org.talleto.addon.vcs.model.git.GitRef;
import org.talleto.addon.vcs.model.git.GitRefs;
import org.talleto.addon.vcs.rest.VcsRemoteHandler;
import org.talleto.descriptor.repo.CocoaPodsConfiguration;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.descriptor.repo.vcs.VcsGitProvider;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.HttpUtils;
import org.jalrenor.common.archive.ArchiveType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CocoaPodsRemoteRepoHandler implements CocoaPodsRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(CocoaPodsRemoteRepoHandler.class);

    @Autowired
    private InternalRepositoryService repoService;

    /**
     * Target of every cache delegation; it receives the "-cache" key, not the remote key.
     */
    @Autowired
    private CocoaPodsLocalRepoHandler localRepoHandler;

    @Autowired
    private VcsRemoteHandler vcsRemoteHandler;

    @Autowired
    private CocoaPodsService podsService;

    /**
     * The modified and unmodified index forms are stored under separate paths in this repo. The
     * provider mismatch check throws UnsupportedOperationException, which this method does not
     * turn into a Response.
     */
    @Override
    public Response fetchIndex(String repoKey, CocoaPodsRequestContext context, boolean modifyIndex) {
        HttpRepo httpRepo = (HttpRepo) repoService.remoteRepositoryByKey(repoKey);
        if (RemoteRepositoryUtils.shouldDelegateToCache(httpRepo)) {
            return localRepoHandler.fetchIndex(repoKey + "-cache", context, modifyIndex);
        }

        HttpRepoDescriptor descriptor = (HttpRepoDescriptor) httpRepo.getDescriptor();
        String downloadPath = modifyIndex ? ".specs/master.tar.gz" : ".specs/unmodified-master.tar.gz";
        // The specs provider must be ARTIFACTORY or equal to the repo's own git provider; any
        // other pairing throws before anything is downloaded.
        if (specsGitProviderMismatch(descriptor)) {
            throw new UnsupportedOperationException("Remote Specs repo Git provider must be of the same type as the " +
                    "remote repo's provider or Artifactory.");
        }

        if (descriptor.getCocoaPods().getSpecRepoProvider().getProvider().equals(VcsGitProvider.ARTIFACTORY)) {
            return fetchSpecsFromRemoteArtifactory(httpRepo, downloadPath);
        } else {
            return fetchSpecsFromRemoteGit(httpRepo, downloadPath);
        }
    }

    /**
     * Builds "<specs repo url>/index/fetchIndex?doNotModifyIndex=true", encodes its query and
     * downloads it into downloadPath of this repo. The unmodified index is always requested
     * upstream, whichever form the client asked for.
     */
    private Response fetchSpecsFromRemoteArtifactory(HttpRepo httpRepo, String downloadPath) {
        String url = Joiner.on("/").join(((HttpRepoDescriptor) httpRepo.getDescriptor()).getCocoaPods()
                .getCocoaPodsSpecsRepoUrl(), "index", "fetchIndex");
        url += "?doNotModifyIndex=true";
        url = HttpUtils.encodeQuery(url);

        return podsService.download(RepoPathFactory.create(httpRepo.getKey(), downloadPath), url);
    }

    /**
     * Takes the last two URL segments as org and repo and removes every ".git" from the last one.
     * Example: ".../org/Specs.git" gives org "org" and repo "Specs". The master branch is then
     * downloaded as TARGZ into downloadPath, with ".specs/gitrefs" passed as the second path.
     */
    private Response fetchSpecsFromRemoteGit(HttpRepo httpRepo, String downloadPath) {
        String repoKey = httpRepo.getKey();
        String url = getSpecsRepoUrl(httpRepo);
        String[] urlParts = url.split("/");
        String gitOrg = urlParts[urlParts.length - 2];
        String gitRepo = urlParts[urlParts.length - 1].replaceAll("\\.git", "");

        return vcsRemoteHandler
                .downloadBranch(repoKey, downloadPath, ".specs/gitrefs", gitOrg, gitRepo, "master", "",
                        ArchiveType.TARGZ.value(), null);
    }

    /**
     * Always refuses with 400; getModifiedJson below answers the same way.
     */
    @Override
    public Response pushToIndex(String repoKey, String specName, String specVersion, CocoaPodsRequestContext context) {
        String err = "Unsupported operation: push a spec to remote repo";
        log.debug(err);
        return Response.status(HttpStatus.SC_BAD_REQUEST).entity(err).build();
    }

    @Override
    public Response getModifiedJson(String repoKey, String podspecJsonContent, String specName, String specVersion,
                                    CocoaPodsRequestContext context) {
        String err = "Unsupported operation: push a spec to remote repo";
        log.debug(err);
        return Response.status(HttpStatus.SC_BAD_REQUEST).entity(err).build();
    }

    /**
     * Without cache delegation, fetches the upstream refs using the repo's configured git provider
     * and lets PodsUtils.findRef pick the ref named by tagOrBranch. If no ref is found, the
     * not-found response names only the repo.
     */
    @Override
    public Response gitFetchPod(String repoKey, String gitOrg, String gitRepo, String tagOrBranch,
                                CocoaPodsRequestContext context) {
        final HttpRepo httpRepo = (HttpRepo) repoService.remoteRepositoryByKey(repoKey);
        if (RemoteRepositoryUtils.shouldDelegateToCache(httpRepo)) {
            return localRepoHandler.gitFetchPod(repoKey + "-cache", gitOrg, gitRepo, tagOrBranch, context);
        }
        VcsGitConfiguration gitConfig = vcsRemoteHandler.getGitConfig(repoKey);
        GitRefs gitRefs = vcsRemoteHandler.fetchGitRefs(repoKey, null, gitOrg, gitRepo, gitConfig.getProvider());
        GitRef foundRef = PodsUtils.findRef(gitRefs, tagOrBranch);
        if (foundRef == null) {
            return PodsUtils.constructPkgNotFoundResponse(gitRepo, tagOrBranch);
        }

        // A branch ref goes to downloadBranch with both path arguments null, and a tag ref goes to
        // downloadTag; both use the matched ref's own name.
        return foundRef.isBranch ? vcsRemoteHandler.downloadBranch(repoKey, null, null, gitOrg, gitRepo, foundRef.name,
                "", ArchiveType.TARGZ.value(), null) : vcsRemoteHandler
                .downloadTag(repoKey, gitOrg, gitRepo, foundRef.name, "", ArchiveType.TARGZ.value(), null);
    }

    /**
     * Served upstream only when the repo's git provider is ARTIFACTORY. Example: name "Foo",
     * version "1.2" is stored at "Foo/1.2/Foo-1.2.<TARGZ value>" from "<repo
     * url>/pod/pkg/Foo/1.2". Any other provider gets a not-found response.
     */
    @Override
    public Response fetchPod(String repoKey, String name, String version, CocoaPodsRequestContext context) {
        HttpRepo httpRepo = (HttpRepo) repoService.remoteRepositoryByKey(repoKey);
        if (RemoteRepositoryUtils.shouldDelegateToCache(httpRepo)) {
            return localRepoHandler.fetchPod(repoKey + "-cache", name, version, context);
        }

        RemoteRepoDescriptor descriptor = httpRepo.getDescriptor();
        if (descriptor.getVcs().getGit().getProvider().equals(VcsGitProvider.ARTIFACTORY)) {
            String downloadPath = name + '/' + version + '/' + name + "-" + version + "." + ArchiveType.TARGZ.value();
            String url = descriptor.getUrl() + "/pod/pkg/" + name + '/' + version;
            return podsService.download(RepoPathFactory.create(httpRepo.getKey(), downloadPath), url);
        }

        return PodsUtils.constructPkgNotFoundResponse(name, version);
    }

    /**
     * Unlike the local handler, returns the fetched refs without checking whether they are empty.
     */
    @Override
    public Response gitRefs(String repoKey, String gitOrg, String gitRepo) {
        HttpRepo remoteRepo = (HttpRepo) repoService.remoteRepositoryByKey(repoKey);
        if (RemoteRepositoryUtils.shouldDelegateToCache(remoteRepo)) {
            return localRepoHandler.gitRefs(repoKey + "-cache", gitOrg, gitRepo);
        }

        VcsGitConfiguration gitConfig = vcsRemoteHandler.getGitConfig(repoKey);
        GitRefs gitRefs = vcsRemoteHandler.fetchGitRefs(repoKey, null, gitOrg, gitRepo, gitConfig.getProvider());
        return Response.ok().entity(gitRefs.constructOriginalRefsStream()).build();
    }

    /**
     * Skips the cache delegation check and always goes to the VCS handler; downloadTag below does
     * the same.
     */
    @Override
    public Response downloadBranch(String repoKey, HttpHeaders httpHeaders, String gitOrg, String gitRepo,
                                   String branchName) {
        return vcsRemoteHandler.downloadBranch(repoKey, null, null, gitOrg, gitRepo, branchName, "",
                ArchiveType.TARGZ.value(), null);
    }

    @Override
    public Response downloadTag(String repoKey, HttpHeaders httpHeaders, String gitOrg, String gitRepo, String tagName) {
        return vcsRemoteHandler.downloadTag(repoKey, gitOrg, gitRepo, tagName, "", ArchiveType.TARGZ.value(),
                null);
    }

    /**
     * Falls back to the URL of a fresh CocoaPodsConfiguration when the descriptor has no CocoaPods
     * configuration.
     */
    private String getSpecsRepoUrl(HttpRepo repo) {
        CocoaPodsConfiguration cocoConfig = ((HttpRepoDescriptor) repo.getDescriptor()).getCocoaPods();
        return cocoConfig == null ? new CocoaPodsConfiguration().getCocoaPodsSpecsRepoUrl() : cocoConfig
                .getCocoaPodsSpecsRepoUrl();
    }

    /**
     * True only when the specs provider is not ARTIFACTORY and differs from the repo's git
     * provider.
     */
    private boolean specsGitProviderMismatch(HttpRepoDescriptor descriptor) {
        return !descriptor.getCocoaPods().getSpecRepoProvider().getProvider().equals(VcsGitProvider.ARTIFACTORY) &&
                descriptor.getCocoaPods().getSpecRepoProvider().getProvider() != descriptor.getVcs().getGit()
                        .getProvider();
    }
}
