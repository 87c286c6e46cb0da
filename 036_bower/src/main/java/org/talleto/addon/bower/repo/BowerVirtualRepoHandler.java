/*
 * Serves Bower client requests for a virtual repository. Most operations copy their inputs into a
 * fresh BowerMergeContext and pass it, with the virtual repo key, to a merger bean's
 * getMergedResult. Git package fetches work differently: they gather refs mapped to the key of the
 * repository holding them, resolve the requested version to one ref, and hand the fetch to a local
 * or remote handler for that repository. A remote hit is then downloaded again through the virtual
 * key, using a path looked up with AQL. Versions carrying a resolver prefix skip ref matching and
 * are downloaded from the "_external" area. Package info falls back to properties stored for
 * external dependencies.
 */
package org.talleto.addon.bower.repo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.bower.git.GitRefsMatcher;
import org.talleto.addon.bower.helpers.BowerRepositoryTypeHelper;
import org.talleto.addon.bower.helpers.BowerResolverUtil;
import org.talleto.addon.bower.repo.virtual.merge.BowerDownloadMerger;
import org.talleto.addon.bower.repo.virtual.merge.BowerDownloadRefMerger;
import org.talleto.addon.bower.repo.virtual.merge.BowerGitPackageMerger;
import org.talleto.addon.bower.repo.virtual.merge.BowerGitRefsMerger;
import org.talleto.addon.bower.repo.virtual.merge.BowerInfoMerger;
import org.talleto.addon.bower.repo.virtual.merge.BowerMergeContext;
import org.talleto.addon.bower.repo.virtual.merge.BowerRegisterMerger;
import org.talleto.addon.bower.repo.virtual.merge.BowerSearchMerger;
import org.talleto.addon.bower.repomd.BowerPackageWorkContext;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.npm.repo.remote.external.NpmDependencyFetcherFactory;
import org.talleto.addon.npm.repo.remote.external.NpmRemoteFetcher;
import org.talleto.addon.vcs.model.git.GitRef;
import org.talleto.addon.vcs.model.git.GitRefs;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.descriptor.repo.ExternalDependenciesConfig;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.exception.RestException;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.BowerWorkContext;
import org.jalrenor.repomd.bower.rest.BowerPackageInfo;
import org.jalrenor.repomd.bower.rest.BowerRequestContext;
import org.jalrenor.repomd.bower.rest.handler.BowerLocalRepoHandler;
import org.jalrenor.repomd.bower.rest.handler.BowerRepoHandler;
import org.jalrenor.repomd.bower.util.BowerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds only injected beans and no per-request state; every method builds its own merge context,
 * so calls share nothing between them.
 */
@Component
public class BowerVirtualRepoHandler implements BowerRepoHandler {

    private static final Logger log = LoggerFactory.getLogger(BowerVirtualRepoHandler.class);

    /**
     * Used to fetch a package into a remote repository before it is downloaded again through the
     * virtual key.
     */
    @Autowired
    private BowerRemoteRepoHandler remoteHandler;
    @Autowired
    private BowerRepositoryTypeHelper typeHelper;
    @Autowired
    private DownloadService downloadService;
    /**
     * Finds where a remotely fetched file landed in the remote's "-cache" repository.
     */
    @Autowired
    private AqlService aqlService;
    @Autowired
    private BowerGitPackageMerger gitPackageMerger;
    @Autowired
    private BowerGitRefsMerger gitRefsMerger;
    @Autowired
    private BowerInfoMerger infoMerger;
    @Autowired
    private BowerSearchMerger searchMerger;
    @Autowired
    private BowerDownloadMerger downloadMerger;
    @Autowired
    private BowerDownloadRefMerger downloadRefMerger;
    @Autowired
    private BowerRegisterMerger registerMerger;
    @Autowired
    private InternalRepositoryService repoService;


    @Override
    public Response gitFetchPackage(Repo<BowerWorkContext> repo, String gitOrg, String gitRepo, String version,
                                    BowerRequestContext bowerRequestContext) {
        // Prefixed versions are checked before any refs are merged, so they never reach range
        // matching. For example, "$$$art-external$$$-foo.tgz" loses its prefix and is downloaded
        // as "_external/foo.tgz".
        if (StringUtils.startsWith(version, "$$$art-external$$$-")) {
            return getExternalDependencyResponse(version, "$$$art-external$$$-", repo);
        }
        if (StringUtils.startsWith(version, "$$$art-shorthand-resolver$$$-")) {
            return getExternalDependencyResponse(version, "$$$art-shorthand-resolver$$$-", repo);
        }
        Map<GitRefs, String> refsToRepo = mergeGitRefs(repo, gitOrg, gitRepo);
        // A null or empty map means no repository knows this git org and repo.
        if (refsToRepo == null || refsToRepo.isEmpty()) {
            return BowerUtils.constructPkgNotFoundResponse();
        }
        // Matching runs against the union of all refs, so a range can resolve to a tag that only
        // one repository has. The version-not-found response lists these combined tags and
        // branches.
        GitRefs allAvailableVersions = getAllAvailableVersions(refsToRepo);
        GitRef foundRef = findGitRefInRange(version, allAvailableVersions);
        if (foundRef == null) {
            return BowerUtils.constructVerNotFoundResponse(version,
                    allAvailableVersions.tagsRefsStrings(), allAvailableVersions.branchesRefsStrings());
        }
        // The first entry whose refs contain the matched name serves the package. When several
        // repositories hold it, the map's iteration order decides which one.
        for (Map.Entry<GitRefs, String> refsRepoPair : refsToRepo.entrySet()) {
            if (refsRepoPair.getKey().contains(foundRef.name)) {
                String containingRepoKey = refsRepoPair.getValue();
                // A local repository is served directly by a new BowerLocalRepoHandler bound to
                // that repository's key, with the resolved ref name in place of the requested
                // range.
                if (typeHelper.isLocal(containingRepoKey)) {
                    return new BowerLocalRepoHandler().gitFetchPackage(createBowerRepo(containingRepoKey),
                            gitOrg, gitRepo, foundRef.name, bowerRequestContext);
                }
                return fetchFromRemote(repo, gitOrg, gitRepo, bowerRequestContext, foundRef, containingRepoKey);
            }
        }
        // Reached when no single entry's refs contain the matched name.
        return BowerUtils.constructPkgNotFoundResponse();
    }

    /**
     * The merger is called with false, and its result is cast unchecked to a map from each
     * repository's refs to that repository's key.
     */
    private Map<GitRefs, String> mergeGitRefs(Repo<BowerWorkContext> repo, String gitOrg, String gitRepo) {
        BowerMergeContext bowerMergeContext = new BowerMergeContext();
        bowerMergeContext.gitOrg = gitOrg;
        bowerMergeContext.gitRepo = gitRepo;
        //noinspection unchecked
        return (Map) gitPackageMerger.getMergedResult(repo.getId(), false, bowerMergeContext);
    }

    private GitRefs getAllAvailableVersions(Map<GitRefs, String> refsToRepo) {
        GitRefs allAvailableVersions = new GitRefs();
        for (GitRefs refs : refsToRepo.keySet()) {
            allAvailableVersions.merge(refs);
        }
        return allAvailableVersions;
    }

    /**
     * For example, with no tags, "*" becomes "master". Once any tag exists, "*" is passed to the
     * matcher unchanged.
     */
    private GitRef findGitRefInRange(String version, GitRefs allAvailableVersions) {
        // A "*" range on a repository without tags means the latest commit on the master branch.
        String range = (allAvailableVersions.tags.isEmpty() && StringUtils.equals(version, "*")) ? "master" : version;
        return GitRefsMatcher.match(allAvailableVersions, range);
    }

    /**
     * The remote handler is called against the member repository so that the package gets fetched
     * there. A 200 answer is not returned as is; the file is found in the cache and downloaded
     * again through the virtual repo key. Any other status, or null, goes back to the caller
     * unchanged.
     */
    private Response fetchFromRemote(Repo<BowerWorkContext> repo, String gitOrg, String gitRepo,
                                     BowerRequestContext bowerRequestContext,
                                     GitRef foundRef, String containingRepoKey) {
        Response response = remoteHandler.gitFetchPackage(createBowerRepo(containingRepoKey),
                gitOrg, gitRepo, foundRef.name, bowerRequestContext);
        if (responseNotEmpty(response)) {
            // The filename comes from this response header and becomes the exact name filter of
            // the cache query.
            String filename = (String) response.getMetadata().getFirst("X-Artifactory-Filename");
            return download(repo.getId(), findFilePath(containingRepoKey, filename));
        }
        return response;
    }

    /**
     * Tries the "_external/" location first, then the bare path left after the prefix is stripped.
     */
    private Response getExternalDependencyResponse(String version, String resolverPrefix,
                                                   Repo<BowerWorkContext> repo) {
        String pkg = StringUtils.removeStart(version, resolverPrefix);
        try {
            return download(repo.getId(), "_external/" + pkg);
        } catch (RestException e) {
            // Only a 404 triggers the second lookup at the bare path. A RestException from that
            // second download propagates, while any other status is logged and returned as is.
            if (e.getStatusCode() == 404) {
                return download(repo.getId(), pkg);
            }

            log.error("Error returning external dependency download response for package '{}' in repo {}" +
                            "  and resolver {} : {}",
                    pkg, repo.getId(), resolverPrefix, e.getMessage());
            log.debug("", e);
            return Response.status(e.getStatusCode()).build();
        }
    }

    /**
     * Builds an internal request for the given key and path, with redirects enabled, and lets the
     * download service write into a Jersey response. A RestException thrown by the service is not
     * caught here; the prefixed-version path catches it above.
     */
    private Response download(String repoKey, String filepath) {
        RepoPath fileRepoPath = RepoPathFactory.create(repoKey, filepath);
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestEnableRedirect(fileRepoPath);
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        try {
            downloadService.process(req, res);
            return res.build();
        } catch (IOException e) {
            // An IOException is logged and turns into a server error response rather than propagating.
            log.error(e.getMessage(), e);
            return Response.serverError().build();
        }
    }

    /**
     * Expects at least one item named filename in the "<remoteRepoKey>-cache" repository and uses
     * only the first row. For example, path "a/b" and name "x.tgz" give "a/b/x.tgz".
     */
    private String findFilePath(String remoteRepoKey, String filename) {
        AqlApiItem query = AqlApiItem.create()
                .filter(AqlApiItem.and(
                        AqlApiItem.repo().equal(remoteRepoKey + "-cache"),
                        AqlApiItem.name().equal(filename)));
        AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(query);
        AqlItem foundItem = result.getResults().get(0);
        return foundItem.getPath() + "/" + foundItem.getName();
    }

    private boolean responseNotEmpty(Response response) {
        // Only a 200 counts. Redirects and errors are passed back to the client unchanged rather
        // than triggering a cache lookup.
        return response != null && response.getStatus() == Response.Status.OK.getStatusCode();
    }

    @Override
    public Response gitRefs(Repo<BowerWorkContext> repo, String gitOrg, String gitRepo) {
        BowerMergeContext bowerMergeContext = new BowerMergeContext();
        bowerMergeContext.gitOrg = gitOrg;
        bowerMergeContext.gitRepo = gitRepo;
        // The merged refs are returned in the form built by constructOriginalRefsStream; empty
        // refs mean package not found.
        GitRefs mergedRefs = gitRefsMerger.getMergedResult(repo.getId(), false, bowerMergeContext);
        if (mergedRefs.isEmpty()) {
            return BowerUtils.constructPkgNotFoundResponse();
        }
        return Response.ok().entity(mergedRefs.constructOriginalRefsStream()).build();
    }

    /**
     * Tags and branches differ only in the name placed in refName, so both go through the same
     * merger with identical contexts.
     */
    @Override
    public Response downloadTag(Repo<BowerWorkContext> repo, HttpHeaders httpHeaders, String gitOrg, String gitRepo,
                                String tagName) {
        BowerMergeContext bowerMergeContext = new BowerMergeContext();
        bowerMergeContext.gitOrg = gitOrg;
        bowerMergeContext.gitRepo = gitRepo;
        bowerMergeContext.refName = tagName;
        // Unlike the refs and info lookups, this merger is called with true and returns a Response
        // directly.
        return downloadRefMerger.getMergedResult(repo.getId(), true, bowerMergeContext);
    }

    @Override
    public Response downloadBranch(Repo<BowerWorkContext> repo, HttpHeaders httpHeaders, String gitOrg, String gitRepo,
                                   String branchName) {
        BowerMergeContext bowerMergeContext = new BowerMergeContext();
        bowerMergeContext.gitOrg = gitOrg;
        bowerMergeContext.gitRepo = gitRepo;
        bowerMergeContext.refName = branchName;
        return downloadRefMerger.getMergedResult(repo.getId(), true, bowerMergeContext);
    }

    @Override
    public Response packageInfo(Repo<BowerWorkContext> repo, String packageName) {
        BowerMergeContext bowerMergeContext = new BowerMergeContext();
        bowerMergeContext.packageName = packageName;
        //noinspection unchecked
        Map<String, BowerPackageInfo> mergedResult = (Map) infoMerger.getMergedResult(repo.getId(), false,
                bowerMergeContext);
        // An empty result may still be answerable from external dependency data, but only if the
        // virtual repo has external dependencies enabled and a remote repository set.
        if (mergedResult.isEmpty()) {
            VirtualRepoDescriptor descriptor = repoService.virtualRepoDescriptorByKey(repo.getId());
            ExternalDependenciesConfig externalDependenciesConfig = descriptor.getExternalDependencies();
            if (externalDependenciesConfig != null && externalDependenciesConfig.isEnabled()
                    && externalDependenciesConfig.getRemoteRepo() != null) {
                // The fetcher is built from the virtual descriptor and a path made of "dummy/"
                // plus the package name. Only its external dependency settings are read.
                NpmRemoteFetcher fetcher = NpmDependencyFetcherFactory.create(descriptor, "dummy/" + packageName, null);
                ExternalDependenciesConfig externalDependencies = fetcher.getExternalDependencies();
                List<String> patterns = externalDependencies.getPatterns();
                RemoteRepoDescriptor externalDependencyRepo = externalDependencies.getRemoteRepo();

                // The lookup runs only when the fetcher's config has a remote repository and at
                // least one pattern, and either some pattern is exactly "**" or some pattern
                // contains "github".
                if (externalDependencyRepo != null && !patterns.isEmpty() && ((patterns.contains("**") || isContainPattern(patterns)))) {
                    // This calls the two-argument overload, which reads stored properties rather
                    // than downloading a file. A null answer falls through to package not found.
                    Response infoResponse = getExternalDependencyResponse(externalDependencyRepo.getKey(), packageName);
                    if (infoResponse != null) {
                        return infoResponse;
                    }
                }
            }
            return BowerUtils.constructPkgNotFoundResponse();
        }

        // Only the first value in the map's iteration order is returned, even if the merger
        // produced several entries.
        return Response.ok().entity(mergedResult.values().iterator().next()).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    private boolean isContainPattern(List<String> patterns) {
        // This is a plain substring test, so any pattern mentioning "github" anywhere qualifies.
        return patterns.stream().anyMatch(pattern -> pattern.contains("github"));
    }

    private Response getExternalDependencyResponse(String remoteRepoKey, String packageName) {
        // Returns null unless the remote repository is of Bower type. Otherwise the info is read
        // from properties under "_external" in "<remoteRepoKey>-cache".
        RemoteRepo remoteRepo = repoService.remoteRepositoryByKey(remoteRepoKey);
        Response infoResponse = null;
        if (remoteRepo.getDescriptor().getType().equals(RepoType.Bower)) {
            RepoPath externalCacheRepoPath = RepoPathFactory.create(remoteRepoKey + "-cache", "_external");
            infoResponse = BowerResolverUtil.packageInfoFromProperties(externalCacheRepoPath, packageName);
        }
        return infoResponse;
    }

    @Override
    public Response register(Repo<BowerWorkContext> repo, String name, String url) {
        BowerMergeContext bowerMergeContext = new BowerMergeContext();
        bowerMergeContext.packageName = name;
        bowerMergeContext.url = url;
        // The package name and URL travel in the merge context. The merger's Response is returned
        // unchanged.
        return registerMerger.getMergedResult(repo.getId(), true, bowerMergeContext);
    }

    @Override
    public Response download(Repo<BowerWorkContext> repo, String filename,
                             BowerRequestContext context) {
        BowerMergeContext bowerMergeContext = new BowerMergeContext();
        // The requested filename travels as filepath together with the client's request context,
        // so the merger can act for the caller.
        bowerMergeContext.filepath = filename;
        bowerMergeContext.requestContext = context;
        return downloadMerger.getMergedResult(repo.getId(), true, bowerMergeContext);
    }

    @Override
    public Response search(Repo<BowerWorkContext> repo, final String searchString) {
        BowerMergeContext bowerMergeContext = new BowerMergeContext();
        bowerMergeContext.searchString = searchString;
        //noinspection unchecked
        Map<String, BowerPackageInfo> mergedResult = (Map) searchMerger.getMergedResult(repo.getId(), false,
                bowerMergeContext);
        // An empty merge still returns 200 with the literal JSON "[]", so clients always receive
        // an array.
        if (mergedResult.isEmpty()) {
            return Response.ok().entity("[]").type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        return Response.ok().entity(mergedResult.values()).type(MediaType.APPLICATION_JSON_TYPE).build();
    }


    // Private methods
    private Repo<BowerWorkContext> createBowerRepo(String repoKey) {
        // Wraps a bare repository key in a Repo backed by a package work context for the
        // repository root. This lets the local and remote handlers run against a single member
        // repository instead of the virtual one.
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        BowerPackageWorkContext bowerPackageWorkContext = new BowerPackageWorkContext(repoPath);
        return new ArtifactoryService(bowerPackageWorkContext, repoKey);
    }
}
