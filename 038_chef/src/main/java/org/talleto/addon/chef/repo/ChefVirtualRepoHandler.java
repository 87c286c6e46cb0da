/*
 * Answers Chef API requests for a virtual repository by combining what its local repositories
 * hold, obtained through the cookbooks provider from ChefCacheUtils, with what each resolved
 * remote repository returns through ChefService. Merged data passes through CookbooksMerger or
 * UniverseMerger, each built with ChefRepoUrlUtils on baseUrl and the virtual key, so links point
 * at the virtual repository. Every public method except delete and deploy first resolves the
 * virtual repo by the request's repo id and answers not found when it is absent. A remote that
 * throws is logged and skipped, so callers still get whatever the other sources produced. The
 * cookbook list may instead come from a cached ".chef/cookbooks.json" in the virtual cache while
 * it is still fresh, and uploads go to the virtual repo's default deployment repository through a
 * local handler.
 */
package org.talleto.addon.chef.repo;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.chef.ChefService;
import org.talleto.addon.chef.util.ChefCacheUtils;
import org.talleto.addon.chef.util.ChefRepoUrlUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.util.StreamUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.chef.ChefCookbooksProvider;
import org.jalrenor.repomd.chef.ChefWorkContext;
import org.jalrenor.repomd.chef.model.ChefUniverse;
import org.jalrenor.repomd.chef.model.CookbookDetails;
import org.jalrenor.repomd.chef.model.CookbookList;
import org.jalrenor.repomd.chef.model.CookbookListCriteria;
import org.jalrenor.repomd.chef.model.CookbookVersion;
import org.jalrenor.repomd.chef.model.InvalidDataException;
import org.jalrenor.repomd.chef.rest.ChefRequestContext;
import org.jalrenor.repomd.chef.rest.handler.ChefLocalRepoHandler;
import org.jalrenor.repomd.chef.rest.handler.ChefRepoHandler;
import org.jalrenor.repomd.chef.util.ChefUtils;
import org.jalrenor.repomd.chef.util.CookbooksMerger;
import org.jalrenor.repomd.chef.util.UniverseMerger;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state, so the three injected collaborators are the only shared values
 * across calls.
 */
public class ChefVirtualRepoHandler implements ChefRepoHandler {
  private static final Logger log = LoggerFactory.getLogger(ChefVirtualRepoHandler.class);
  /**
   * Prefix for the not-found message; the missing repo key is appended to it.
   */
  private static final String ERR_NO_SUCH_REPO = "No such repo: ";

  /**
   * Base URL used to build ChefRepoUrlUtils for URL rewriting and passed to the AQL provider on
   * deploy; downloadCookbookVersion shadows it with the request's own base URL.
   */
  private String baseUrl;
  private ChefService chefService;
  private InternalRepositoryService repositoryService;

  public ChefVirtualRepoHandler(@Nonnull String baseUrl, ChefService chefService,
      InternalRepositoryService repositoryService) {
    this.baseUrl = baseUrl;
    this.chefService = chefService;
    this.repositoryService = repositoryService;
  }

  /**
   * Builds the cookbook index from the cached virtual list when one is fresh, otherwise from local
   * repos plus remotes, and applies the criteria to whichever list it got. Validation runs before
   * the cache lookup, so bad criteria are rejected even when a cached list exists.
   */
  @Override
  public Response getCookbooks(Repo<ChefWorkContext> repo, @Nonnull CookbookListCriteria criteria) {
    log.debug("Attempting to retrieve cookbooks index for: '{}'", repo.getId());
    String repoKey = repo.getId();
    org.talleto.repo.virtual.VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoKey);
    if (virtualRepo == null) {
      return ChefUtils.buildNotFoundResponse(ERR_NO_SUCH_REPO + repoKey);
    }
    // only ordering by name is supported for virtual repos
    try {
      criteria.validate();
      // The caller's criteria object is changed in place, so the order it carries after this call
      // is always NAME.
      if (CookbookListCriteria.Order.NAME != criteria.getOrder()) {
        log.warn("Order other than \"name\" is not supported for Virtual, falling back to \"name\"");
        criteria.setOrder(CookbookListCriteria.Order.NAME);
      }
    } catch (InvalidDataException e) {
      return ChefUtils.buildErrorResponse(e.getErrorCode(), e);
    }

    CookbookList cookbookList;
    // Fixed cache location inside the virtual repo; getVirtualCachedResourceIfExists returns null
    // when nothing is stored there.
    RepoPath cachedCookbooksRepoPath = RepoPathFactory.create(repo.getId(), ".chef/cookbooks.json");
    log.debug("Attempting to fetch Cookbooks from '{}' virtual repository cache if exists", repoKey);
    CookbookList cachedResource = getVirtualCachedResourceIfExists(cachedCookbooksRepoPath);
    if (cachedResource != null) {
      log.debug("Found cached cookbooks list with {} cookbooks in it", cachedResource.getTotal());
      CookbooksMerger cookbooksMerger = new CookbooksMerger(new ChefRepoUrlUtils(baseUrl, repo.getId()));
      // Cached entries are passed through the merger so their URLs are rewritten against this
      // handler's baseUrl and the virtual key.
      cookbookList = cookbooksMerger.rewriteCookbookListUrls(cachedResource);
    } else {
      log.debug("Fetching Cookbooks in all local repos in {}", repoKey);
      try {
        cookbookList = getCookbooksInternal(repo, virtualRepo, repoKey, criteria);
      } catch (InvalidDataException e) {
        return ChefUtils.buildErrorResponse(e.getErrorCode(), e);
      }
    }
    // Filtering runs after either path, so the cached list and the freshly merged list are
    // narrowed by the same criteria.
    cookbookList.filterWithCriteria(criteria);
    return Response.ok().entity(cookbookList).build();
  }

  /**
   * Produces the unfiltered merged list: local cookbooks first, then the cookbooks of every
   * resolved remote repo merged in by ChefService. It repeats the validation and the NAME-order
   * fallback, so those rules also hold when it is called on its own, and it throws
   * InvalidDataException instead of building a response.
   */
  public CookbookList getCookbooksInternal(Repo<ChefWorkContext> repo, org.talleto.repo.virtual.VirtualRepo virtualRepo,
      String repoKey, @Nonnull CookbookListCriteria criteria) throws InvalidDataException {
    criteria.validate();

    // only ordering by name is supported for virtual repos
    if (CookbookListCriteria.Order.NAME != criteria.getOrder()) {
      log.warn("Order other than \"name\" is not supported for Virtual, falling back to \"name\"");
      criteria.setOrder(CookbookListCriteria.Order.NAME);
    }

    ChefCookbooksProvider cookbooksProvider = ChefCacheUtils.getCookbooksProvider(repo);
    CookbookList cookbookList = cookbooksProvider.getAllCookbooks();
    log.debug("Found {} Cookbooks in all local repos in {}", cookbookList.getCookbooks().size(), repoKey);
    // create the cookbooklist from all remote repos
    Set<RemoteRepo> remoteRepos = virtualRepo.getResolvedRemoteRepos();
    cookbookList = chefService.mergeCookbooksFromRemoteRepos(repoKey, baseUrl, cookbookList, remoteRepos);
    return cookbookList;
  }

  /**
   * Returns the cached CookbookList, or null if the path is null, the virtual repo is unknown, the
   * resource is missing or expired, or reading it fails. Callers treat null as a cache miss and
   * fall back to building the list.
   */
  private CookbookList getVirtualCachedResourceIfExists(RepoPath path) {
    if (path != null) {
      org.talleto.repo.virtual.VirtualRepo virtualRepo =
          repositoryService.virtualRepositoryByKey(path.getRepoKey());
      if (virtualRepo != null) {
        DownloadRequestContext downloadCtx = new DownloadRequestContext(
            InternalRequestFactory.createInternalRequestDisableRedirect(path));
        RepoResource repoResource = virtualRepo.getInfoFromVirtualCache(downloadCtx);
        if (repoResource.isFound()) {
          if (isExpiredVirtualCachedResource(virtualRepo, repoResource)) {
            log.debug("Cached cookbooks virtual metadata {} has expired", repoResource.getRepoPath());
          } else {
            ResourceStreamHandle handle = null;
            try {
              handle = virtualRepo.getResourceStreamHandle(downloadCtx, repoResource);
              // The inner catch handles read and parse errors on the stream. The outer catch
              // covers failures while obtaining the handle, and the finally closes the handle in
              // both cases; closeQuietly also accepts the null left when no handle was obtained.
              try (
                  InputStream inputStream = handle.getInputStream()) {
                return JacksonReader.streamAsClass(inputStream, CookbookList.class);
              } catch (IOException e) {
                log.error("Unable to read cached metadata from: '{}'. {}", path, e.getMessage());
                log.debug("", e.getMessage());
              }
            } catch (Exception e) {
              log.error("Unable to read cached metadata from: '{}'", path);
              log.debug("", e.getMessage());
            } finally {
              IOUtils.closeQuietly(handle);
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * A cache age of -1 counts as expired. Otherwise the entry stays valid while timeout minus age
   * is at least 1: with a 600000 ms timeout, an age of 599999 leaves 1 (valid) and an age of
   * 600000 leaves 0 (expired). A timeout of 0 expires every entry.
   */
  private boolean isExpiredVirtualCachedResource(
      org.talleto.repo.virtual.VirtualRepo virtualRepo, RepoResource resource) {
    long cacheAge = resource.getCacheAge();
    long validFor = virtualRepo.getVirtualCacheTimeoutMillis() - cacheAge;
    return cacheAge == -1 || validFor < 1;
  }


  /**
   * Local details, possibly null, seed the aggregation and each remote's details are merged on
   * top; not found is returned only when the aggregated result is still null.
   */
  @Override
  public Response getCookbook(Repo<ChefWorkContext> repo, @Nonnull String cookbookName) {
    String repoKey = repo.getId();
    org.talleto.repo.virtual.VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoKey);
    if (virtualRepo == null) {
      return ChefUtils.buildNotFoundResponse(ERR_NO_SUCH_REPO + repoKey);
    }

    log.debug("Trying to find Cookbook {} in all local repos in {}", cookbookName, repoKey);
    ChefCookbooksProvider cookbooksProvider = ChefCacheUtils.getCookbooksProvider(repo);
    CookbookDetails cookbookDetails = cookbooksProvider.getCookbook(cookbookName);
    // get Cookbook details from all remote repos
    Set<RemoteRepo> remoteRepos = virtualRepo.getResolvedRemoteRepos();
    cookbookDetails = addCookbookDetailsFromRemoteRepos(cookbookName, repoKey, cookbookDetails, remoteRepos);
    if (cookbookDetails == null) {
      return ChefUtils.buildNotFoundResponse(cookbookName + " not found in " + repo.getId());
    }
    return Response.ok().entity(cookbookDetails).build();
  }

  /**
   * Visits every remote in set order and folds each non-null response into the running details
   * with a fresh merger. The try-with-resources closes each remote stream. Any exception from
   * fetching, merging or closing is logged and the loop moves on, keeping what was aggregated so
   * far.
   */
  private CookbookDetails addCookbookDetailsFromRemoteRepos(@Nonnull String cookbookName, String repoKey,
      CookbookDetails cookbookDetails, Set<RemoteRepo> remoteRepos) {
    CookbookDetails aggregatedCookbookDetails = cookbookDetails;
    Iterator<RemoteRepo> iterator = remoteRepos.iterator();
    while (iterator.hasNext()) {
      RemoteRepo remoteRepo = iterator.next();
      try {
        try (InputStream remoteCookbookStream = chefService.fetchCookbook(remoteRepo, cookbookName)) {

          log.debug("Fetching Cookbook details from remote repo {}", remoteRepo.getUrl());
          if (remoteCookbookStream != null) {
            log.debug("Found Cookbook details results from remote repo {}, adding to the whole result",
                remoteRepo.getUrl());
            CookbooksMerger cookbooksMerger = new CookbooksMerger(new ChefRepoUrlUtils(baseUrl, repoKey));
            aggregatedCookbookDetails =
                cookbooksMerger.mergeCookbookDetail(aggregatedCookbookDetails, remoteCookbookStream);
          }
        }
      } catch (Exception e) {
        log.error("An error occured when trying to fetch or merge Cookbook metadatas from {}", remoteRepo.getUrl(), e);
      }
    }
    return aggregatedCookbookDetails;
  }

  /**
   * A local hit answers straight away and remotes are not contacted. On a miss, a not-found
   * response is built first and kept as the fallback when no remote supplies the version.
   */
  @Override
  public Response getCookbookVersion(Repo<ChefWorkContext> repo, String cookbookName, String cookbookVersion) {
    String repoKey = repo.getId();
    org.talleto.repo.virtual.VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoKey);
    if (virtualRepo == null) {
      return ChefUtils.buildNotFoundResponse(ERR_NO_SUCH_REPO + repoKey);
    }

    ChefCookbooksProvider cookbooksProvider = ChefCacheUtils.getCookbooksProvider(repo);
    CookbookVersion cookbookVersionObj = cookbooksProvider.getCookbookVersion(cookbookName, cookbookVersion);
    Response response;
    if (cookbookVersionObj == null) {
      response = ChefUtils.buildNotFoundResponse(cookbookName + " : " + cookbookVersion + " not found in "
          + repo.getId());
      Set<RemoteRepo> remoteRepos = virtualRepo.getResolvedRemoteRepos();
      response = getStreamingResponseOfCookbookVersionFromRemote(cookbookName, cookbookVersion, repoKey, response,
          remoteRepos);
    } else {
      response = Response.ok().entity(cookbookVersionObj).build();
    }
    return response;
  }

  /**
   * Stops at the first remote that returns a non-null stream. That stream is handed to a
   * StreamingOutput that rewrites its URLs and is not closed here. When a remote throws, its
   * stream is closed and the next remote is tried. If none succeeds, the response passed in is
   * returned unchanged.
   */
  private Response getStreamingResponseOfCookbookVersionFromRemote(@Nonnull String cookbookName,
      @Nonnull String cookbookVersion, String repoKey, Response response,
      Set<RemoteRepo> remoteRepos) {
    InputStream remoteCookbookStream = null;
    for (RemoteRepo remoteRepo : remoteRepos) {
      try {
        log.debug("Fetching Cookbook version from remote repo {}", remoteRepo.getUrl());
        remoteCookbookStream = chefService.fetchCookbookVersion(remoteRepo, cookbookName, cookbookVersion);
        if (remoteCookbookStream == null) {
          continue;
        }
        log.debug("Found Cookbook version results from remote repo {}, adding to the whole result",
            remoteRepo.getUrl());
        CookbooksMerger cookbooksMerger = new CookbooksMerger(new ChefRepoUrlUtils(baseUrl, repoKey));
        StreamingOutput streamingOutput =
            cookbooksMerger.changeUrlsInRemoteVersionDetails(remoteCookbookStream);

        response = Response.ok().entity(streamingOutput).build();
        break;
      } catch (Exception e) {
        IOUtils.closeQuietly(remoteCookbookStream);
        log.error("An error occured when trying to fetch or merge Cookbook metadatas from {}", remoteRepo.getUrl(), e);
      }
    }
    return response;
  }

  /**
   * Starts from the local universe and merges every available remote universe stream into it. If
   * merging throws IOException, the assignment is skipped, so the response carries the local
   * universe only. The finally closes every collected remote stream whether merging succeeded or
   * not.
   */
  @Override
  public Response getUniverse(Repo<ChefWorkContext> repo) {
    String repoKey = repo.getId();
    org.talleto.repo.virtual.VirtualRepo virtualRepo =
        repositoryService.virtualRepositoryByKey(repoKey);
    if (virtualRepo == null) {
      return ChefUtils.buildNotFoundResponse(ERR_NO_SUCH_REPO + repoKey);
    }
    log.debug("Attempting to retrieve {} Universe from local repositories", repoKey);
    ChefCookbooksProvider cookbooksProvider = ChefCacheUtils.getCookbooksProvider(repo);
    ChefUniverse universe = cookbooksProvider.getUniverse();

    log.debug("Attempting to retrieve {} Universe from remote repositories", repoKey);
    Set<RemoteRepo> remoteRepos = virtualRepo.getResolvedRemoteRepos();
    List<InputStream> remoteInputStreams = null;
    try {
      remoteInputStreams = getUniverseInputStreamsFromRemoteRepos(remoteRepos);
      UniverseMerger universeMerger = new UniverseMerger(new ChefRepoUrlUtils(baseUrl, repoKey));
      universe = universeMerger.mergeRemoteStreams(universe, remoteInputStreams);
    } catch (IOException e) {
      log.warn("Error while parsing remote streams", e);
    } finally {
      if (remoteInputStreams != null) {
        remoteInputStreams.forEach(IOUtils::closeQuietly);
      }
    }
    return Response.ok().entity(universe).build();
  }

  /**
   * Collects one open stream per remote that returned one; remotes returning null are skipped. A
   * stream whose remote throws after fetching is closed and left out. The caller owns the returned
   * streams and must close them.
   */
  private List<InputStream> getUniverseInputStreamsFromRemoteRepos(Set<RemoteRepo> remoteRepos) {
    List<InputStream> remoteInputStreams = Lists.newArrayList();
    for (RemoteRepo remoteRepo : remoteRepos) {
      InputStream remoteUniverseStream = null;

      try {
        log.debug("Fetching Universe from remote repo {}", remoteRepo.getUrl());
        remoteUniverseStream = chefService.fetchUniverse(remoteRepo);
        if (remoteUniverseStream != null) {
          log.debug("Found Universe results from remote repo {}", remoteRepo.getUrl());
          remoteInputStreams.add(remoteUniverseStream);
        }
      } catch (Exception e) {
        IOUtils.closeQuietly(remoteUniverseStream);
        log.error("An error occurred when trying to fetch Universe from {}", remoteRepo.getUrl(), e);
      }
    }
    return remoteInputStreams;
  }

  /**
   * Searches local repos, then merges each remote's search results into that list. The total is
   * reset to the final list size because merging changes the number of cookbooks. An
   * InvalidDataException from the local search becomes an error response before any remote is
   * queried.
   */
  @Override
  public Response searchCookbooks(Repo<ChefWorkContext> repo, String term, CookbookListCriteria criteria) {
    String repoKey = repo.getId();
    org.talleto.repo.virtual.VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoKey);
    if (virtualRepo == null) {
      return ChefUtils.buildNotFoundResponse(ERR_NO_SUCH_REPO + repoKey);
    }
    log.debug("Searching virtual repo {}", virtualRepo);

    CookbookList cookbooks;
    try {
      ChefCookbooksProvider cookbooksProvider = ChefCacheUtils.getCookbooksProvider(repo);
      cookbooks = cookbooksProvider.searchCookbooks(term, criteria);
      log.debug("Cookbooks from local repositories {}", cookbooks.description());
    } catch (InvalidDataException e) {
      return ChefUtils.buildErrorResponse(e.getErrorCode(), e);
    }

    Set<RemoteRepo> remoteRepos = virtualRepo.getResolvedRemoteRepos();
    cookbooks = addSearchResultsFromRemoteRepos(term, criteria, repoKey, cookbooks, remoteRepos);
    cookbooks.setTotal(cookbooks.getCookbooks().size());
    log.debug("Final search result {}: ", cookbooks);
    return Response.ok().entity(cookbooks).build();
  }

  /**
   * Each remote's stream is merged into the running list with a fresh merger, and the list in the
   * MergeResult becomes the new running list. Errors from one remote are logged and the others are
   * still searched.
   */
  private CookbookList addSearchResultsFromRemoteRepos(String term, CookbookListCriteria criteria, String repoKey,
      CookbookList cookbooks, Set<RemoteRepo> remoteRepos) {
    CookbookList aggregatedCookbooks = cookbooks;
    Iterator<RemoteRepo> iterator = remoteRepos.iterator();
    while (iterator.hasNext()) {
      RemoteRepo remoteRepo = iterator.next();
      log.debug("Searching Cookbooks in remote repo {}", remoteRepo.getUrl());
      try {
        try (InputStream remoteCookbooksStream = chefService.searchCookbooks(remoteRepo, term, criteria)) {
          if (remoteCookbooksStream != null) {
            CookbooksMerger cookbooksMerger = new CookbooksMerger(new ChefRepoUrlUtils(baseUrl, repoKey));
            CookbooksMerger.MergeResult mergeResult =
                cookbooksMerger.mergeCookbooks(aggregatedCookbooks, remoteCookbooksStream);
            aggregatedCookbooks = mergeResult.getCookbookList();
            log.debug("Merging Cookbooks from remote {}: {}", remoteRepo, aggregatedCookbooks.description());
          }
        }
      } catch (Exception e) {
        log.error("An error occured when trying to fetch or merge Cookbook metadatas from {}", remoteRepo.getUrl(), e);
      }
    }
    return aggregatedCookbooks;
  }

  /**
   * When a local repo holds the version, the client is redirected with 301 to the request base
   * URL, then the virtual repo id, then the internal path. For example, base "b/", repo "v" and
   * path "c/x.tgz" give "b/v/c/x.tgz" once the trailing slash is trimmed. Otherwise the remotes
   * are asked in turn.
   */
  @Override
  public Response downloadCookbookVersion(Repo<ChefWorkContext> repo, ChefRequestContext context, String cookbookName,
      String cookbookVersion) {
    String repoKey = repo.getId();
    org.talleto.repo.virtual.VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoKey);
    if (virtualRepo == null) {
      return ChefUtils.buildNotFoundResponse(ERR_NO_SUCH_REPO + repoKey);
    }

    Response response;
    ChefCookbooksProvider cookbooksProvider = ChefCacheUtils.getCookbooksProvider(repo);
    String internalPath = cookbooksProvider.getCookbookVersionInternalPath(cookbookName, cookbookVersion);
    if (internalPath != null) {
      // This local shadows the baseUrl field, so the redirect follows the URL the client used, not
      // the configured one.
      String baseUrl = PathUtils.trimTrailingSlashes(context.getBaseUrl());
      String url = Joiner.on("/").join(baseUrl, repo.getId(), internalPath);
      response = Response.status(Response.Status.MOVED_PERMANENTLY).location(URI.create((url))).build();
    } else {
      Set<RemoteRepo> remoteRepos = virtualRepo.getResolvedRemoteRepos();
      response = getStreamingResponseOfDownloadCookbookVersionFromRemote(context, cookbookName, cookbookVersion,
          remoteRepos, repoKey);
    }
    return response;
  }

  /**
   * Always answers UNSUPPORTED_OPERATION, whatever the cookbook or version, because a virtual
   * repository cannot delete cookbook versions.
   */
  @Override
  public Response deleteCookbookVersion(Repo<ChefWorkContext> repo, String cookbookName, String cookbookVersion) {
    return ChefUtils.buildErrorResponse("UNSUPPORTED_OPERATION",
        new UnsupportedOperationException("Cannot delete cookbook version from virtual repository"));
  }

  /**
   * Deploys through ChefLocalRepoHandler into the virtual repo's default deployment repository.
   * The work context is rooted at that local key plus the cookbook name, and the cookbooks
   * provider is AQL-based on the same key. The descriptor is looked up through the context's
   * RepositoryService bean rather than the injected repositoryService.
   */
  @Override
  public Response deployCookbook(Repo<ChefWorkContext> repo, String cookbookName, String category, InputStream in) {
    String repoKey = repo.getId();

    VirtualRepoDescriptor virtualDescriptor =
        ContextHelper.get().beanForType(RepositoryService.class).virtualRepoDescriptorByKey(repoKey);
    if (virtualDescriptor == null) {
      return ChefUtils.buildNotFoundResponse(ERR_NO_SUCH_REPO + repoKey);
    }
    LocalRepoDescriptor deploymentRepo = virtualDescriptor.getDefaultDeploymentRepo();
    // With no default deployment repository there is nowhere to write, so the request is rejected
    // as bad.
    if (deploymentRepo == null) {
      return ChefUtils.buildErrorResponse(
          new BadRequestException("Virtual repository " + repoKey + " did not define any default deployment "
              + "repository."));
    }

    try {
      String localKey = deploymentRepo.getKey();
      ChefLocalRepoHandler handler = new ChefLocalRepoHandler();
      ChefCookbooksProvider cookbooksProvider = getLocalAqlCookbooksProvider(localKey, baseUrl);
      ChefWorkContext context = new ChefPackageWorkContext(RepoPathFactory.create(localKey, cookbookName),
          cookbooksProvider);
      ChefLocalAdapter localAdapter = new ChefLocalAdapter(context, localKey);
      return handler.deployCookbook(localAdapter, cookbookName, category, in);
    } catch (BadRequestException bre) {
      return ChefUtils.buildErrorResponse("BAD_REQUEST", bre);
    } catch (Exception e) {
      return ChefUtils.buildErrorResponse(e);
    } finally {
      // Runs after every deploy attempt that reaches the try block, whether it succeeds or fails.
      StreamUtils.close(in);
    }
  }

  /**
   * Resolves the repository by key among local and cached repositories, throwing
   * BadRequestException when none exists. The provider is then built from context beans for AQL
   * and authorization, with the given base URL.
   */
  private AqlCookbooksProvider getLocalAqlCookbooksProvider(String repoKey, String baseUrl) {
    InternalRepositoryService repoService =
        ContextHelper.get().beanForType(InternalRepositoryService.class);
    org.talleto.repo.Repo repo = repoService.localOrCachedRepositoryByKey(repoKey);
    if (repo == null) {
      throw new BadRequestException("No such local repository '" + repoKey + "'");
    }

    return new AqlCookbooksProvider(
        ContextHelper.get().beanForType(AqlService.class),
        baseUrl,
        ContextHelper.get().beanForType(AuthorizationService.class),
        repo);
  }

  /**
   * Returns the first remote response whose status is 200, 301 or 302; null responses and any
   * other status move on to the next remote. When no remote qualifies, the 404 names the virtual
   * key whose aggregated repositories were searched.
   */
  private Response getStreamingResponseOfDownloadCookbookVersionFromRemote(@Nonnull ChefRequestContext context,
      @Nonnull String cookbookName, @Nonnull String cookbookVersion, Set<RemoteRepo> remoteRepos,
      String
          aggregatingVirtualKey) {
    Iterator<RemoteRepo> iterator = remoteRepos.iterator();
    while (iterator.hasNext()) {
      RemoteRepo remoteRepo = iterator.next();
      log.debug("Trying to fetch download Cookbook from remote repo {}", remoteRepo.getUrl());
      Response response = chefService.downloadCookbookVersion(remoteRepo, context, cookbookName, cookbookVersion);
      if (response != null &&
          (response.getStatus() == HttpServletResponse.SC_OK
              || response.getStatus() == HttpServletResponse.SC_MOVED_PERMANENTLY
              || response.getStatus() == HttpServletResponse.SC_MOVED_TEMPORARILY)) {
        log.debug("Found Download Cookbook in remote repo {}", remoteRepo.getUrl());
        return response;
      }
    }
    return ChefUtils.buildErrorResponse(HttpServletResponse.SC_NOT_FOUND, "NOT_FOUND",
        cookbookName + " : " + cookbookVersion + " not found in any of " + aggregatingVirtualKey + "'s aggregated "
            + "repositories.");
  }

}
