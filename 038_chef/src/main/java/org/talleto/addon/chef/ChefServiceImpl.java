/*
 * Implements the Chef cookbook service: it serves cookbook lists, cookbook files, search results
 * and the universe document from remote repositories, and it builds and caches the combined
 * cookbook index for virtual repositories. Remote lists are read page by page over HTTP, saved as
 * a JSON file in the remote repository's cache, and merged into a caller's list one remote
 * repository at a time. Single files go through the remote repository's own download path, with
 * the upstream URL set explicitly on an internal request. Local tarballs are found with an AQL
 * query and then indexed one by one; a failure on one tarball is logged and does not stop the
 * others.
 */
package org.talleto.addon.chef;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.chef.index.ChefCookbookWorkItem;
import org.talleto.addon.chef.index.ChefVirtualCookbooksWorkItem;
import org.talleto.addon.chef.repo.AqlCookbooksProvider;
import org.talleto.addon.chef.repo.ChefLocalAdapter;
import org.talleto.addon.chef.repo.ChefPackageWorkContext;
import org.talleto.addon.chef.repo.ChefVirtualRepoHandler;
import org.talleto.addon.chef.util.ChefCacheUtils;
import org.talleto.addon.chef.util.ChefExternalRepoUrlUtils;
import org.talleto.addon.chef.util.ChefRepoUrlUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonFactory;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.util.CollectionUtils;
import org.talleto.util.HttpUtils;
import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.chef.ChefCookbooksProvider;
import org.jalrenor.repomd.chef.ChefMetadataExtractor;
import org.jalrenor.repomd.chef.ChefPackageMetadataIndexer;
import org.jalrenor.repomd.chef.ChefWorkContext;
import org.jalrenor.repomd.chef.model.Cookbook;
import org.jalrenor.repomd.chef.model.CookbookList;
import org.jalrenor.repomd.chef.model.CookbookListCriteria;
import org.jalrenor.repomd.chef.model.CookbookMetadata;
import org.jalrenor.repomd.chef.model.InvalidDataException;
import org.jalrenor.repomd.chef.rest.ChefRequestContext;
import org.jalrenor.repomd.chef.util.ChefUrlUtils;
import org.jalrenor.repomd.chef.util.CookbooksMerger;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ChefServiceImpl implements ChefService {
    private static final Logger log = LoggerFactory.getLogger(ChefServiceImpl.class);
    /**
     * Page size for each paged cookbook list request; the start offset grows by this amount after
     * each page that asks for more.
     */
    private final static int SUPERMARKET_MAX_BATCH_SIZE = 100;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private DownloadService downloadService;

    /**
     * Used both to find tarballs for indexing and, through the AQL provider, to build the virtual
     * repository index.
     */
    @Autowired
    private AqlService aqlService;

    /**
     * Used only to switch the current thread to system authentication while the virtual index is
     * calculated.
     */
    @Autowired
    private SecurityService securityService;

    @Override
    public CookbookList mergeCookbooksFromRemoteRepos(String repoKey, @Nonnull String baseUrl,
            CookbookList cookbooks, Set<RemoteRepo> remoteRepos) {
        // Starts from the caller's list, so the caller's list comes back unchanged when no remote
        // repository contributes anything.
        CookbookList aggregatedCookbooks = cookbooks;
        ChefUrlUtils chefUrlUtils = new ChefRepoUrlUtils(baseUrl, repoKey);
        CookbooksMerger cookbooksMerger = new CookbooksMerger(chefUrlUtils);

        // Repositories are merged in the set's iteration order; each merge takes the running
        // result as its first argument.
        for (RemoteRepo remoteRepo : remoteRepos) {
            CookbooksMerger.MergeResult mergeResult;

            log.debug("Fetching Cookbooks from remote repo or cache {}", remoteRepo.getUrl());
            CookbookList remoteCookbooksList = fetchAllCookbooksFromRemoteRepo(remoteRepo);
            // A null list means the fetch failed or found nothing, and that repository is skipped
            // rather than stopping the merge.
            if (remoteCookbooksList != null) {
                log.debug("Found Cookbooks results from remote repo {}, adding to the whole result", remoteRepo.getUrl());
                //MergeResult encapsulates the merged list
                mergeResult = cookbooksMerger.mergeCookbooks(aggregatedCookbooks, remoteCookbooksList);
                //get the merged list
                aggregatedCookbooks = mergeResult.getCookbookList();
            }
        }
        return aggregatedCookbooks;
    }

    /**
     * Returns null on any failure, because every exception is caught and logged here; callers must
     * treat null as "no cookbooks".
     */
    private CookbookList fetchAllCookbooksFromRemoteRepo(@Nonnull RemoteRepo remoteRepo) {
        RepoPath repoPath = InternalRepoPathFactory.create(remoteRepo.getKey(), ".chef/cookbooks.json");
        LocalCacheRepo cacheRepo = remoteRepo.getLocalCacheRepo();
        CookbookList cookbookList = null;
        try {
            // Without a cache repository nothing can be stored, so the remote is paged on every
            // call.
            if (cacheRepo != null) {
                RepoResource info = getCachedResource(cacheRepo, repoPath);
                if (cacheExpired(info)) {
                    log.debug("Cookbooks index '{}' does not exists or expired. Re-fetching the index", info.getRepoPath());
                    // The list is assigned before it is saved, so if saving throws, the caught
                    // exception is logged and the fetched list is still returned.
                    cookbookList = fetchCookbooksByBatch(remoteRepo);
                    cacheCookbookList(repoPath, cookbookList);
                } else {
                    // This read goes through the remote repository's download path, not the cache
                    // repository directly; a missing resource yields a null stream, which
                    // try-with-resources tolerates and the parser turns into null.
                    try (InputStream streamFromLocalResource = getInputStreamFromLocalResource(remoteRepo, repoPath)) {
                        cookbookList = cookbooksFromStream(streamFromLocalResource);
                    }
                }
            } else {
                cookbookList = fetchCookbooksByBatch(remoteRepo);
            }
        } catch (Exception e) {
            log.error("Error trying to get cookbooks from cache {}", repoPath, e);
        }
        return cookbookList;
    }

    /**
     * Asks the cache repository for metadata only, with redirects disabled; the result says
     * whether the index exists and whether it has expired.
     */
    private RepoResource getCachedResource(LocalCacheRepo cacheRepo, RepoPath repoPath) {
        DownloadRequestContext requestContext =
                new DownloadRequestContext(InternalRequestFactory.createInternalRequestDisableRedirect(repoPath));
        return cacheRepo.getInfo(requestContext);
    }

    /**
     * Pages through the remote cookbook listing until a page is empty or unreadable, or the page
     * reports a start past its total, and returns every cookbook collected with the total set to
     * the collected count.
     */
    private CookbookList fetchCookbooksByBatch(@Nonnull RemoteRepo remoteRepo) throws IOException, RepoRejectException {
        CookbookListCriteria rangeCriteria = new CookbookListCriteria();
        int batchSize = SUPERMARKET_MAX_BATCH_SIZE;
        int currentStart = 0;

        rangeCriteria.setStart(currentStart);
        rangeCriteria.setItems(batchSize);

        CookbookList cookbookList = new CookbookList();
        ChefUrlUtils urlUtils = getChefUrlUtils(remoteRepo);
        boolean moreResults = true;

        while (moreResults) {
            String url = urlUtils.getCookbooksUrl(rangeCriteria);
            log.debug("Attempting to retrieve cookbooks paged result from: '{}'", url);
            // The cast requires the remote repository to be an HttpRepo. A non-200 reply gives a
            // null stream, which parses to null and ends the loop on that page.
            try (InputStream is = getInputStreamFromRemote((HttpRepo) remoteRepo, url)) {
                CookbookList tmpCookbookList = cookbooksFromStream(is);
                // Pages with no cookbooks add nothing, but they still reach the next-page check
                // below.
                if (tmpCookbookList != null && CollectionUtils.notNullOrEmpty(tmpCookbookList.getCookbooks())) {
                    List<Cookbook> allCookbooks = cookbookList.getCookbooks();
                    allCookbooks.addAll(tmpCookbookList.getCookbooks());
                    cookbookList.setCookbooks(allCookbooks);
                }
                if (shouldQueryNextPage(tmpCookbookList)) {
                    currentStart += batchSize;
                    rangeCriteria.setStart(currentStart);
                } else {
                    moreResults = false;
                }
            }
        }
        // The total is recomputed from what was collected, not taken from any remote page, so it
        // matches the list even when the loop ended early.
        cookbookList.setTotal(cookbookList.getCookbooks().size());
        return cookbookList;
    }

    /**
     * For example, with pages of 100 starting at 0, 100 and 200: if the page at 200 reports total
     * 250 and holds 50 cookbooks, the next start is 300; if that page reports start 300 and total
     * 250, paging stops.
     */
    private boolean shouldQueryNextPage(CookbookList cookbookList) {
        if (cookbookList == null) {
            return false;
        }
        if (cookbookList.getStart() > cookbookList.getTotal()) {
            return false;
        }
        return !CollectionUtils.isNullOrEmpty(cookbookList.getCookbooks());
    }

    /**
     * Never throws: a null stream or any parse error gives null, and the error is logged.
     */
    private CookbookList cookbooksFromStream(InputStream stream) {
        try {
            if (stream == null) {
                return null;
            }
            JsonParser jsonParser = JacksonFactory.createJsonParser(stream);
            return jsonParser.readValueAs(CookbookList.class);

        } catch (Exception e) {
            log.error("Couldn't parse the remote stream", e);
        }
        return null;
    }

    /**
     * Writes the list as pretty-printed UTF-8 JSON to the given path; the JSON goes into the sink
     * provided by OutputToInputStream, and that stream is what saveFileInternal receives.
     */
    private void cacheCookbookList(RepoPath repoPath, CookbookList cookbookList) throws IOException, RepoRejectException {
        log.debug("Attempting to save cookbook list into '{}'", repoPath);
        OutputToInputStream outputToInputStream = new OutputToInputStream() {
            @Override
            protected void write(OutputStream sink) throws IOException {
                JsonFactory jsonFactory = new JsonFactory();
                JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(sink, JsonEncoding.UTF8);
                jsonGenerator.setCodec(new ObjectMapper()).useDefaultPrettyPrinter();
                jsonGenerator.writeObject(cookbookList);
            }
        };

        repoService.saveFileInternal(repoPath, outputToInputStream);
    }

    /**
     * A cached index counts as unusable when it is either absent or past its expiry.
     */
    private boolean cacheExpired(RepoResource repoResource) {
        return !repoResource.isFound() || repoResource.isExpired();
    }

    /**
     * Returns null when the resource is not found; otherwise the caller owns the returned stream
     * and must close it.
     */
    private InputStream getInputStreamFromLocalResource(@Nonnull RemoteRepo remoteRepo, @Nonnull RepoPath repoPath)
            throws IOException, RepoRejectException {
        DownloadRequestContext downloadRequestContext =
                new DownloadRequestContext(InternalRequestFactory.createInternalRequestDisableRedirect(repoPath));
        RepoResource indexRes = remoteRepo.getInfo(downloadRequestContext);
        if (indexRes.isFound()) {
            ResourceStreamHandle handle = remoteRepo.getResourceStreamHandle(downloadRequestContext, indexRes);
            return handle.getInputStream();
        }
        return null;
    }

    private InputStream getInputStreamFromRemote(@Nonnull HttpRepo remoteRepo, String url) {
        InputStream is = null;
        CloseableHttpResponse response = null;

        // Only the query part is encoded before the request is made; the log line below shows the
        // unencoded URL.
        String encodedUrl = HttpUtils.encodeQuery(url);
        log.debug("Executing chef request {}", url);
        try {
            HttpGet get = new HttpGet(encodedUrl);
            response = remoteRepo.executeMethod(get);
            log.debug("Getting response for {}: {}", url, response);
            // Only a 200 reply yields a stream. Any other status, or an exception, closes the
            // response and returns null, so callers must handle null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                is = HttpUtils.getResponseBody(response);
            } else {
                IOUtils.closeQuietly(response);
            }
        } catch (Exception e) {
            log.error("Error trying to query external repo on URL {}", encodedUrl, e);
            IOUtils.closeQuietly(response);
        }
        return is;
    }

    /**
     * Served through the remote repository's download path, so the result can come from the cache
     * path named below or from the upstream URL.
     */
    @Override
    public InputStream fetchCookbook(RemoteRepo remoteRepo, @Nonnull String cookbookName)
            throws IOException, RepoRejectException {
        ChefUrlUtils urlUtils = getChefUrlUtils(remoteRepo);
        String url = urlUtils.getCookbookUrl(cookbookName);
        String cachePath = ChefCacheUtils.getCookbookCache(cookbookName);

        return getCachedOrRemoteResource(remoteRepo, url, cachePath);
    }

    /**
     * Indexes one tarball by firing an add event through the Chef metadata indexer. The work
     * context has no cookbooks provider, and errors are logged instead of thrown so that batch
     * indexing continues.
     */
    private void index(RepoPath repoPath) {
            ChefWorkContext context = new ChefPackageWorkContext(repoPath, null);
            Repo<ChefWorkContext> repo = new ChefLocalAdapter(context, repoPath.getRepoKey());
            ChefMetadataExtractor extractor = new ChefMetadataExtractor();
            try {
                Artifact fileInfo = repo.artifact(repoPath.getPath());
                IndexEvent.Add addEvent = new IndexEvent.Add(fileInfo);
                new ChefPackageMetadataIndexer(extractor).index(repo, addEvent);
            } catch (Exception e) {
                log.error("Error encountered while trying to index Chef cookbook at " + repoPath, e);
        }
    }

    @Override
    public InputStream fetchCookbookVersion(RemoteRepo remoteRepo, String cookbookName, String cookbookVersion)
            throws IOException, RepoRejectException {
        ChefUrlUtils urlUtils = getChefUrlUtils(remoteRepo);
        String url = urlUtils.getCookbookVersionUrl(cookbookName, cookbookVersion);
        String cachePath = ChefCacheUtils.getCookbookVersionCache(cookbookName, cookbookVersion);

        return getCachedOrRemoteResource(remoteRepo, url, cachePath);
    }

    /**
     * Every upstream URL is derived from the remote repository's configured URL.
     */
    private ChefExternalRepoUrlUtils getChefUrlUtils(@Nonnull RemoteRepo remoteRepo) {
        RemoteRepoDescriptor descriptor = remoteRepo.getDescriptor();
        String repoUrl = descriptor.getUrl();

        return new ChefExternalRepoUrlUtils(repoUrl);
    }

    @Override
    public Response downloadCookbookVersion(RemoteRepo remoteRepo, ChefRequestContext chefRequestContext, @Nonnull String cookbookName,
            @Nonnull String cookbookVersion) {
        // For example, a cookbook named mycb at version 1.0.0 maps to mycb/1.0.0/mycb-1.0.0.tar.gz
        // in the remote repository.
        RepoPath repoPath = RepoPathFactory.create(remoteRepo.getKey(), cookbookName + "/" + cookbookVersion + "/" +
                cookbookName + "-" + cookbookVersion + ".tar.gz");
        ChefExternalRepoUrlUtils urlUtils = getChefUrlUtils(remoteRepo);
        String url = urlUtils.getDownloadCookbookVersionUrl(cookbookName, cookbookVersion);
        Response response;

        // Unlike the other internal requests in this class, this one allows redirects, because the
        // download result is streamed straight back to the client.
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestEnableRedirect(repoPath);
        // Pass the client's request headers on to the internal request
        HttpHeaders httpHeaders = chefRequestContext.getHttpHeaders();
        if (httpHeaders != null) {
            // Only the first value of each client header is copied, so a header with several
            // values keeps just its first.
            httpHeaders.getRequestHeaders()
                    .forEach((key, values) -> req.setHeader(key, values.get(0)));
        }
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        /*
         *  This URL is an alternative to the standard repo download by URL. Source URL is being set explicitly
         */
        req.setAlternativeRemoteDownloadUrl(url);
        try {
            downloadService.process(req, res);
            response = res.build();
        } catch (Exception e) {
            String message = String.format("Could not download Cookbook package from %s to %s", url, repoPath);
            log.error(message);
            log.debug(message, e);
            response = Response.status(HttpStatus.SC_NOT_FOUND).entity(message).build();
        }

        return response;
    }

    @Override
    public InputStream searchCookbooks(RemoteRepo remoteRepo, @Nonnull String term, @Nonnull CookbookListCriteria criteria) {
        InputStream is = null;
        // An offline repository returns null without a request, and search results are neither
        // cached nor read from cache.
        if (!remoteRepo.isOffline()) {
            ChefExternalRepoUrlUtils urlUtils = getChefUrlUtils(remoteRepo);
            String url = urlUtils.getSearchUrl(term, criteria);
            is = getInputStreamFromRemote((HttpRepo) remoteRepo, url);
        }
        return is;
    }

    @Override
    public InputStream fetchUniverse(RemoteRepo remoteRepo) throws IOException, RepoRejectException {
        ChefExternalRepoUrlUtils urlUtils = getChefUrlUtils(remoteRepo);
        String url = urlUtils.getUniverseUrl();

        // The universe document is cached under a fixed path in the remote repository.
        return getCachedOrRemoteResource(remoteRepo, url, ".chef/universe.json");
    }

    @Override
    public CookbookMetadata getCookbookMetadata(RepoPath repoPath) {
        ChefMetadataExtractor extractor = new ChefMetadataExtractor();
        ChefWorkContext context = new ChefPackageWorkContext(repoPath, null);
        ChefLocalAdapter repo = new ChefLocalAdapter(context, repoPath.getRepoKey());
        Artifact artifact = repo.artifact(repoPath.getPath());

        // A missing artifact is a hard error here, unlike the fetch methods, which return null.
        if (artifact == null) {
            throw new RuntimeException("Artifact not found at path " + repoPath);
        }

        return extractor.extract(repo, artifact);
    }

    @Override
    public void reindexAll(RepoPath path, boolean async) {
        ChefCookbookWorkItem workItem = new ChefCookbookWorkItem(path);

        // The asynchronous branch calls through the bean taken from the application context rather
        // than through this, so any proxy around the service can intercept the call. The
        // synchronous branch calls the method directly on the current thread.
        if (async) {
            getTransactionalMe().extractAndIndexChefCookbooks(workItem);
        } else {
            extractAndIndexChefCookbooks(workItem);
        }
    }

    @Override
    public void calculateVirtualRepoMetadata(ChefVirtualCookbooksWorkItem workItem) {
        String baseUrl = workItem.getBaseUrl();
        String repoKey = workItem.getRepoKey();
        // Without both values there is nothing to compute or cache, so the method returns quietly.
        if (StringUtils.isBlank(repoKey) || StringUtils.isBlank(baseUrl)) {
            log.debug("Unable to retrieve repository key or base url when calculating root index on virtual");
            return;
        }
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo != null) {
            // The caller's authentication is saved so that the finally block restores it, even if
            // building the index throws.
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            try {
                // Runs as system so the AQL-based index is not limited to the caller's
                // permissions.
                securityService.authenticateAsSystem();
                log.debug("Attempting to cache and calculate if needed chef virtual repository index for: '{}'", repoKey);
                CookbookList virtualRepoCookbooksIndex = getVirtualRepoCookbooksIndex(virtualRepo, baseUrl);
                // A null index means it was empty or could not be built, and in that case nothing
                // is written to the cache.
                if (virtualRepoCookbooksIndex != null) {
                    RepoPath repoPath = RepoPathFactory.create(virtualRepo.getKey(), ".chef/cookbooks.json");
                    try {
                        cacheCookbookList(repoPath, virtualRepoCookbooksIndex);
                    } catch (IOException | RepoRejectException | BinaryRejectedException e) {
                        log.error("Unable save the cookbooks index in the '{}' virtual repository cache. {}", repoKey, e.getMessage());
                        log.debug("", e);
                    }
                }
            } finally {
                SecurityContextHolder.getContext().setAuthentication(authentication);
            }
        }
    }

    /**
     * Builds the whole index in one request: start 0, unlimited items, ordered by name. It returns
     * null for a null repository, an empty result or invalid data.
     */
    private CookbookList getVirtualRepoCookbooksIndex(VirtualRepo repo, String baseUrl) {
        if (repo != null) {
            ChefCookbooksProvider provider = new AqlCookbooksProvider(aqlService, baseUrl, authorizationService, repo);
            // The handler receives this service and the repository service along with the base
            // URL.
            ChefVirtualRepoHandler chefVirtualRepoHandler = new ChefVirtualRepoHandler(baseUrl, this, repoService);
            CookbookListCriteria criteria = new CookbookListCriteria();
            criteria.setStart(0);
            criteria.setItems(Integer.MAX_VALUE);
            criteria.setOrder(CookbookListCriteria.Order.NAME);
            String repoKey = repo.getKey();
            ChefWorkContext workContext = new ChefPackageWorkContext(RepoPathFactory.create(repoKey), provider);
            Repo<ChefWorkContext> chefRepo = new ChefLocalAdapter(workContext, repoKey);
            try {
                CookbookList cookbookList = chefVirtualRepoHandler.getCookbooksInternal(chefRepo, repo, repoKey, criteria);
                if (cookbookList != null && cookbookList.getTotal() > 0) {
                    return cookbookList;
                }
            } catch (InvalidDataException e) {
                log.debug("Unable to retrieve cookbooks index for virtual repo: {}", repoKey);
            }
        }
        return null;
    }

    @Override
    public void extractAndIndexChefCookbooks(ChefCookbookWorkItem workItem) {
        log.info("Extracting and indexing Chef Cookbooks at {}", workItem.getPath());
        // Only the repository key of the work item's path is used, so the whole repository is
        // scanned whatever sub-path the item names.
        List<RepoPath> candidates = getAllPotentialCookbooksFromRepo(workItem.getPath().getRepoKey());
        log.debug("Found candidates for indexing at: {}", candidates);
        // Each candidate is indexed in turn; index() logs and absorbs its own failures.
        candidates.forEach(this::index);
    }

    @Override
    public void extractAndIndexSingleChefCookbook(ChefCookbookWorkItem workItem) {
        RepoPath repoPath = workItem.getPath();
        if (repoPath != null) {
            log.info("Extracting and indexing Chef Cookbook at {}", repoPath);
            index(repoPath);
        }
    }

    /**
     * Finds every file in the repository whose name ends in .tar.gz or .tgz and joins path and
     * name. For example, path mycb/1.0.0 and name mycb-1.0.0.tar.gz give
     * mycb/1.0.0/mycb-1.0.0.tar.gz.
     */
    private List<RepoPath> getAllPotentialCookbooksFromRepo(String repoKey) {
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlApiItem.and(AqlApiItem.repo().equal(repoKey),
                        // only consider tarballs
                        AqlApiItem.or(
                                AqlApiItem.name().matches("*.tar.gz"),
                                AqlApiItem.name().matches("*.tgz"))))
                .include(AqlApiItem.name(), AqlApiItem.itemId(), AqlApiItem.repo(), AqlApiItem.path());

        // The eager query loads all matching rows into memory at once.
        AqlEagerResult<AqlItem> aqlQueryResult = aqlService.executeQueryEager(query);

        return aqlQueryResult.getResults().stream()
                .map(item -> RepoPathFactory.create(item.getRepo(), item.getPath() + "/" + item.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Looks the service up in the application context, so the caller gets the registered bean, not
     * this instance.
     */
    private ChefService getTransactionalMe() {
        return ContextHelper.get().beanForType(ChefService.class);
    }

    /**
     * Resolves a cache path in the remote repository with redirects disabled and the upstream URL
     * set explicitly. It returns null when the resource is not found; otherwise the caller owns
     * and must close the stream.
     */
    private InputStream getCachedOrRemoteResource(RemoteRepo remoteRepo, String url, String cachePath) throws IOException, RepoRejectException {
        InputStream is = null;
        RepoPath repoPath = RepoPathFactory.create(remoteRepo.getKey(), cachePath);
        InternalArtifactoryRequest internalArtifactoryRequest = InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
        /*
         *  This URL is an alternative to the standard repo download by URL
         */
        internalArtifactoryRequest.setAlternativeRemoteDownloadUrl(url);
        DownloadRequestContext downloadRequestContext = new DownloadRequestContext(internalArtifactoryRequest);
        RepoResource indexRes = remoteRepo.getInfo(downloadRequestContext);
        if (indexRes.isFound()) {
            ResourceStreamHandle handle = remoteRepo.getResourceStreamHandle(downloadRequestContext, indexRes);
            is = handle.getInputStream();
        }

        return is;
    }
}
