/*
 * Serves the REST add-on's operations, mostly by checking permissions and input and then handing
 * off to injected services, helper classes and other add-ons looked up through addonsManager.
 * Repository create and update requests follow one path: the posted map is copied onto a
 * configuration bean, a create/update helper applies it to a mutable central config descriptor,
 * and the edited descriptor is saved and reloaded. Latest-version search runs two AQL queries in
 * turn: one collects "version" property values and picks the highest, and the second lists the
 * files for that version. Build rename runs in two steps, where renameBuilds checks permissions
 * and then reaches renameBuildsAsync through the add-on lookup. The injected services and one
 * static JSON writer are the only state shared across calls.
 */
package org.talleto.addon.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.BeanUtilsBean2;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.CoreAddons;
import org.talleto.addon.RestCoreAddon;
import org.talleto.addon.artifact.LocalRepoFileListRepoPathTreeStreamer;
import org.talleto.addon.artifact.LocalRepoFileListTreeStreamer;
import org.talleto.addon.artifact.VirtualRepoFileListStreamer;
import org.talleto.addon.build.BuildAddon;
import org.talleto.addon.license.LicenseStatus;
import org.talleto.addon.license.LicensesAddon;
import org.talleto.addon.plugin.PluginsAddon;
import org.talleto.addon.plugin.ResponseCtx;
import org.talleto.addon.replication.AllReplicationRequestHandler;
import org.talleto.addon.replication.ReplicationRequestHandler;
import org.talleto.addon.replication.ReplicationStatusHelper;
import org.talleto.addon.repository.LocalRepositoryCreateUpdateHelper;
import org.talleto.addon.repository.ReleaseBundlesRepositoryCreateUpdateHelper;
import org.talleto.addon.repository.RemoteRepositoryCreateUpdateHelper;
import org.talleto.addon.repository.RepositoryCreateUpdateHelper;
import org.talleto.addon.repository.VirtualRepositoryCreateUpdateHelper;
import org.talleto.addon.rest.legacy.DownloadHelper;
import org.talleto.addon.rest.util.RepoConfigHelper;
import org.talleto.addon.rest.util.RepoSearchHelper;
import org.talleto.addon.rest.util.TypeSpecificFilter;
import org.talleto.addon.security.RestSecurityRequestHandler;
import org.talleto.addon.yum.YumAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.download.FolderDownloadResult;
import org.talleto.api.download.FolderDownloadService;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.jackson.JacksonWriter;
import org.talleto.api.license.ModuleLicenseModel;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.DeployService;
import org.talleto.api.repo.exception.BlackedOutException;
import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.api.repo.index.MavenIndexerService;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.api.rest.artifact.ItemPermissions;
import org.talleto.api.rest.artifact.PromotionResult;
import org.talleto.api.rest.artifact.RestFileInfo;
import org.talleto.api.rest.build.artifacts.BuildArtifactsRequest;
import org.talleto.api.rest.build.diff.BuildsDiff;
import org.talleto.api.rest.replication.ReplicationRequest;
import org.talleto.api.rest.search.result.ArtifactVersionsResult;
import org.talleto.api.rest.search.result.BadChecksumRestSearchResult;
import org.talleto.api.rest.search.result.DependencyBuilds;
import org.talleto.api.rest.search.result.LicensesSearchResult;
import org.talleto.api.rest.versions.VersionsSearchResult;
import org.talleto.api.search.artifact.ChecksumSearchControls;
import org.talleto.api.search.exception.InvalidChecksumException;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.UserGroupService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.domain.sensitive.AqlApiProperty;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlProperty;
import org.talleto.aql.util.AqlUtils;
import org.talleto.build.BuildRun;
import org.talleto.build.InternalBuildService;
import org.talleto.build.staging.BuildStagingStrategy;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.common.ConstantValues;
import org.talleto.common.StatusEntry;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.delegation.ContentSynchronisation;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.descriptor.repo.releasebundle.ReleaseBundlesRepoDescriptor;
import org.talleto.download.FolderDownloadException;
import org.talleto.features.VersionFeature;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.maven.versioning.MavenVersionComparator;
import org.talleto.md.Properties;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.CommonRepoConfig;
import org.talleto.repo.HttpRepositoryConfigurationImpl;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.LocalRepositoryConfigurationImpl;
import org.talleto.repo.ReleaseBundlesRepositoryConfiguration;
import org.talleto.repo.ReleaseBundlesRepositoryConfigurationImpl;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.StoringRepo;
import org.talleto.repo.VirtualRepositoryConfigurationImpl;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.snapshot.LocalLatestVersionResolver;
import org.talleto.repo.snapshot.RemoteLatestMavenVersionResolver;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.ArtifactoryRequest;
import org.talleto.request.InternalRequestContext;
import org.talleto.request.ResponseWithStatusHolderMapper;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.common.exception.RepoConfigException;
import org.talleto.rest.common.exception.RestException;
import org.talleto.rest.common.security.SecurityModelPopulator;
import org.talleto.rest.common.service.ResearchServiceImpl;
import org.talleto.rest.common.service.security.permissions.RestSecurityRequestHandlerV2;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.rest.common.util.build.BuildResourceHelper;
import org.talleto.rest.common.validator.RepositoryNameValidator;
import org.talleto.rest.exception.AuthorizationRestException;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.ForbiddenException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.rest.resource.artifact.legacy.DownloadResource;
import org.talleto.rest.resource.security.AuthDelegationHandler;
import org.talleto.search.InternalSearchService;
import org.talleto.security.AccessLogger;
import org.talleto.security.GroupInfo;
import org.talleto.security.PermissionTargetNaming;
import org.talleto.security.SecurityEntityListItem;
import org.talleto.security.UserInfo;
import org.talleto.security.permissions.PermissionTargetModel;
import org.talleto.security.permissions.SecurityEntityPermissionTargetModel;
import org.talleto.util.CollectionUtils;
import org.talleto.util.DoesNotExistException;
import org.talleto.util.HttpUtils;
import org.talleto.util.UnsupportedByLicenseException;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.dependency.BuildPatternArtifacts;
import org.jalrenor.build.api.dependency.BuildPatternArtifactsRequest;
import org.jalrenor.build.api.release.Promotion;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.StringList;
import org.jalrenor.common.archive.ArchiveType;
import org.jalrenor.security.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Methods report failures in one of two ways: some build an error Response with a status code, and
 * others throw AuthorizationRestException, BadRequestException, NotFoundException,
 * IllegalArgumentException or a plain RuntimeException. Fields hold only injected services, so
 * each call works on its own locals and helpers built for that call.
 */
public class RestAddonImpl implements RestAddon, RestCoreAddon {
    private static final Logger log = LoggerFactory.getLogger(RestAddonImpl.class);
    /**
     * Built once in the static block and shared by all instances; Jackson's ObjectWriter is
     * immutable, so concurrent requests can use it. Only buildResponseV2 uses it.
     */
    private static final ObjectWriter writer;
    /**
     * updateRepository returns this text with status 400 when the posted packageType differs from
     * the stored repository type.
     */
    private static final String ERR_REPO_TYPE_MODIFICATION = "Changing a repository's type once it's set is not " +
            "supported";

    static {
        // Registers TypeSpecificFilter under the id "typeSpecificFilter", so any bean that names
        // that filter id can be serialized by the writer below.
        final FilterProvider filterProvider =
                new SimpleFilterProvider().addFilter("typeSpecificFilter", new TypeSpecificFilter());
        // Indented output, and fields whose value is null are left out, so a V2 configuration
        // response carries only the attributes that are set.
        writer = new ObjectMapper()
                .enable(SerializationFeature.INDENT_OUTPUT)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .writer(filterProvider);
    }


    /**
     * Maps an AQL property row to its value, and a null row to null; findLatestVersion uses it to
     * turn the property query results into version strings.
     */
    Function<AqlProperty, String> toValues = new Function<AqlProperty, String>() {
        @Override
        @Nullable
        public String apply(@Nullable AqlProperty input) {
            return input != null ? input.getValue() : null;
        }
    };
    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private InternalBuildService internalBuildService;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private CentralConfigService centralConfigService;

    @Autowired
    private InternalSearchService searchService;

    @Autowired
    private PropertiesService propertiesService;

    @Autowired
    private UserGroupService userGroupService;

    @Autowired
    private MavenIndexerService mavenIndexer;

    @Autowired
    private DeployService deployService;

    @Autowired
    private AqlService aqlService;

    @Autowired
    private ResearchServiceImpl researchService;

    @Autowired
    private FolderDownloadService folderDownloadService;

    @Autowired
    private RestSecurityRequestHandler securityRequestHandler;

    @Autowired
    private RestSecurityRequestHandlerV2 securityRequestHandlerV2;

    @Override
    public boolean isDefault() {
        return false;
    }

    /**
     * The int flags and the atomic string pass unchanged to CopyMoveHelper with the operation name
     * "copy"; the multi-status holder it returns becomes the HTTP response.
     */
    @Override
    public Response copy(String path, String target, int dryRun, int suppressLayouts, int failFast, String atomic)
            throws Exception {
        MoveMultiStatusHolder result =
                new CopyMoveHelper().copyMove(path, "copy", target, dryRun, suppressLayouts, failFast, atomic);
        return CopyMoveHelper.responseFromMoveCopyResult(result);
    }

    /**
     * Same path as copy, with only the operation name "move" passed to CopyMoveHelper.
     */
    @Override
    public Response move(String path, String target, int dryRun, int suppressLayouts, int failFast, String atomic)
            throws Exception {
        MoveMultiStatusHolder result =
                new CopyMoveHelper().copyMove(path, "move", target, dryRun, suppressLayouts, failFast, atomic);
        return CopyMoveHelper.responseFromMoveCopyResult(result);
    }

    @Override
    public Response download(String path, DownloadResource.Content content, int mark,
                             HttpServletResponse response) throws Exception {
        // A new DownloadHelper is built on each call because it wraps this request's servlet
        // response and writes to it.
        return new DownloadHelper(response).downloadArtifact(path, content, mark);
    }


    @Override
    public Set<String> searchArtifactsByPattern(String pattern) throws ExecutionException, TimeoutException,
            InterruptedException {
        // Passes the pattern through unchanged; timeout, interruption and execution failures of
        // the search propagate as checked exceptions.
        return searchService.searchArtifactsByPattern(pattern);
    }

    @Override
    public PromotionResult promoteBuild(String buildName, String buildNumber, Promotion promotion)
            throws ParseException {
        // Validates the name and number and loads the build run, passing null as the third
        // argument; a bad value raises ParseException or a REST exception before any promotion
        // starts.
        BuildRun buildRun = BuildResourceHelper.validateParamsAndGetBuildInfo(buildName, buildNumber, null,
                internalBuildService);

        return internalBuildService.promoteBuild(buildRun, promotion);
    }

    /**
     * Access to the promotion plugin is gated by upload permission on the build (canUploadBuild),
     * not by read permission.
     */
    @Override
    public ResponseCtx promoteBuildPlugin(String promotionName, String buildName, String buildNumber,
                                          Map params) {
        // First verify the user has permission to access the build
        if (!authorizationService.canUploadBuild(buildName, buildNumber)) {
            throw new AuthorizationRestException("User is not authorized to access build info");
        }

        // Execute the promotion plugin
        PluginsAddon pluginsAddon = addonsManager.addonByType(PluginsAddon.class);
        // The PluginsAddon runs the named promotion with the raw params map; its ResponseCtx is
        // returned as is.
        return pluginsAddon.promote(promotionName, buildName, buildNumber, params);
    }

    /**
     * Each int flag counts as true only when it equals exactly 1, so 0, 2 or -1 all mean false.
     * The request path is resolved to a storing repository before any streaming starts.
     */
    @Override
    public void writeStreamingFileList(HttpServletResponse response, String requestUrl, String path,
                                       int deep, int depth, int listFolders,
                                       int mdTimestamps, int statsTimestamps, int includeRootPath)
            throws IOException, BlackedOutException {

        // Check if the repository exists
        if (StringUtils.isBlank(path)) {
            // A blank path would name no repository, so it is rejected before being parsed into a
            // RepoPath.
            throw new IllegalArgumentException("Cannot list files of root.");
        }
        RepoPath requestRepoPath = RestUtils.calcRepoPathFromRequestPath(path);
        // Returns null for a key with no storing repository, which becomes DoesNotExistException
        // below.
        StoringRepo repo = repositoryService.storingRepositoryByKey(requestRepoPath.getRepoKey());
        if (repo == null) {
            throw new DoesNotExistException("Could not find repository " + requestRepoPath.getRepoKey() + ".");
        }
        // The root path is rebuilt from the repository's own key and the requested relative path,
        // and that root is what every streamer lists from.
        RepoPath rootRepoPath = InternalRepoPathFactory.create(repo.getKey(), requestRepoPath.getPath());
        // For example deep=1 gives a recursive listing; deep=0 or deep=2 both give a listing that
        // is not recursive, with depth passed along either way.
        boolean recursive = (deep == 1);
        boolean includeFolders = listFolders == 1;
        boolean includeMdTimestamps = mdTimestamps == 1;
        boolean includeStatsTimestamps = statsTimestamps == 1;
        boolean includeRoot = includeRootPath == 1;

        // If this is a local/cache repository use local repo expected result printer.
        // Otherwise use virtual repo expected result printer
        if (repo.isLocal() && (repo.isReal() || repo.isCache())) {
            // A system constant picks between the two local streamers; both take the same
            // arguments, including the stats timestamps flag.
            if (ConstantValues.replicationSupportPushCaseDifference.getBoolean()) {
                new LocalRepoFileListRepoPathTreeStreamer(response, requestUrl, rootRepoPath, recursive, depth,
                        includeFolders, includeMdTimestamps, includeStatsTimestamps, includeRoot)
                        .streamFileList();
            } else {
                new LocalRepoFileListTreeStreamer(response, requestUrl, rootRepoPath, recursive, depth,
                        includeFolders, includeMdTimestamps, includeStatsTimestamps, includeRoot)
                        .streamFileList();
            }
        } else {
            // The virtual streamer takes no stats timestamps argument, so statsTimestamps has no
            // effect for these repositories.
            new VirtualRepoFileListStreamer(response, requestUrl, rootRepoPath, recursive, depth, includeFolders,
                    includeMdTimestamps, includeRoot)
                    .streamFileList();
        }
    }

    @Override
    public Response getLatestVersionByProperties(String repoKey, String path, Map<String, String[]> parameterMap,
                                                 HttpServletRequest request) {
        // Every request parameter except listFiles becomes a property criterion, so the query
        // parameters double as property filters.
        String latestVersion = findLatestVersion(repoKey, path, parameterMap);
        // A blank or null result means no version property matched, which ends in 404 with no
        // body.
        if (!StringUtils.isBlank(latestVersion)) {

            // add version to response
            log.debug("Available latest version : {}.", latestVersion);
            VersionsSearchResult searchResults = new VersionsSearchResult();
            // The version is set before the artifacts are filled, because the file query filters
            // on this exact version.
            searchResults.version = latestVersion;

            // Add artifacts url to response
            fillResponseWithArtifacts(repoKey, path, parameterMap, request, latestVersion, searchResults);

            return Response.ok(searchResults).build();
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }


    /**
     * Adds the files of the chosen version to the result only when the request asked for them with
     * listFiles.
     */
    private void fillResponseWithArtifacts(String repoKey, String path, Map<String, String[]> parameterMap,
                                           HttpServletRequest request, String latestVersion,
                                           VersionsSearchResult searchResults) {
        String[] listFilesFlag = parameterMap.get("listFiles");
        // Requires exactly one listFiles value equal to "1"; listFiles=true, or listFiles=1 given
        // twice, leaves the artifact list empty.
        boolean listFiles = listFilesFlag != null && listFilesFlag.length == 1 && "1".equals(listFilesFlag[0]);
        if (listFiles) {
            // Reuses the same parameter filters plus an equality match on the chosen version, so
            // only files tagged with that version are returned.
            AqlApiElement<AqlApiItem> aqlApiElement = createItemCriterias(repoKey, path, latestVersion, parameterMap);
            // The limit caps the rows the query returns before the read-permission filter runs, so
            // the response can hold fewer files than the limit even when more exist.
            int limit = ConstantValues.searchUserQueryLimit.getInt();
            AqlApiItem aql = AqlApiItem.create().filter(AqlBase.and(aqlApiElement)).limit(limit);
            AqlEagerResult<AqlItem> aqlArtifactsRows = aqlService.executeQueryEager(aql);

            // Iterables.transform and Iterables.filter are lazy views; the URI building and the
            // read checks run only when the list is copied below.
            Iterable<RestFileInfo> allArtifacts =
                    Iterables.transform(aqlArtifactsRows.getResults(), toFileInfo(request));
            Iterable<RestFileInfo> filteredArtifacts =
                    Iterables.filter(allArtifacts, new Predicate<RestFileInfo>() {
                        @Override
                        public boolean apply(RestFileInfo input) {
                            // Each file is kept only if the current user can read its repository
                            // path; others are silently dropped.
                            RepoPath repoPath = RepoPathFactory.create(input.repo, input.path);
                            return authorizationService.canRead(repoPath);
                        }
                    });
            // Copying here runs the lazy transform and filter once, so the permission checks are
            // not repeated on later reads.
            ArrayList<RestFileInfo> restFileInfos = Lists.newArrayList(filteredArtifacts);

            searchResults.artifacts.addAll(restFileInfos);
        }
    }

    /**
     * Queries the "version" property of every item matching the filters, sorts the distinct values
     * with MavenVersionComparator and returns the greatest one, or null when none match.
     */
    private String findLatestVersion(String repoKey, String path, Map<java.lang.String, String[]> parameterMap) {
        AqlApiElement<AqlApiProperty> criterias = createCriterias(repoKey, path, null, parameterMap);
        // propertyResultFilter makes the query return only properties keyed "version", so other
        // properties on matching items do not enter the version list.
        AqlApiProperty aql = AqlApiProperty.create().filter(AqlBase.and(
                criterias,
                AqlBase.propertyResultFilter(AqlApiProperty.key().equal("version"))));
        AqlEagerResult<AqlProperty> properties = aqlService.executeQueryEager(aql);
        Iterable<String> versions = Iterables.transform(properties.getResults(), toValues);

        MavenVersionComparator versionComparator = new MavenVersionComparator();
        // The TreeSet both orders and deduplicates by the comparator, so two values that compare
        // as equal keep only the first one added.
        TreeSet<String> sortedVersions = new TreeSet<>(versionComparator);
        for (String version : versions) {
            sortedVersions.add(version);
        }

        log.debug("Available versions : {}.", sortedVersions);
        if (sortedVersions.isEmpty()) {
            return null;
        }

        // last() is the greatest element under the comparator; the empty check above is needed
        // because last() throws on an empty set.
        return sortedVersions.last();
    }

    /**
     * Builds an AND clause over the property domain, adding only the criteria whose inputs are not
     * null, so with null path, repo and version only the request parameters filter.
     */
    private AqlApiElement<AqlApiProperty> createCriterias(String repoKey, String path, String version,
        Map<java.lang.String, String[]> parameterMap) {
        AqlBase.AndClause<AqlApiProperty> and = AqlBase.and();
        if (path != null) {
                // The trailing "*" makes this a prefix match: path "org/foo" also matches items
                // under "org/foobar", not only "org/foo" and its children.
                and.append(AqlApiProperty.item().path().matches(path + "*"));
        }
        if (repoKey != null) {
            and.append(AqlApiProperty.item().repo().equal(repoKey));
        }
        if (version != null) {
                and.append(AqlApiProperty.property("version", AqlComparatorEnum.equals, version));
        }
        // Each value of each parameter becomes its own matches clause joined by AND, so
        // "os=linux&os=mac" requires both to match; listFiles is a control flag and never a
        // filter.
        for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
            if (!"listFiles".equals(entry.getKey())) {
                for (String s : entry.getValue()) {
                        and.append(
                                AqlApiProperty.property(entry.getKey(), AqlComparatorEnum.matches, s));
                }
            }
        }
        return and;
    }

    /**
     * Same criteria as createCriterias but on the item domain, with the property checks nested
     * under item properties, so the query returns files instead of property rows.
     */
    private AqlApiElement<AqlApiItem> createItemCriterias(String repoKey, String path, String version,
            Map<java.lang.String, String[]> parameterMap) {
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        if (path != null) {
            // As in createCriterias, the path gets a trailing "*" and so acts as a prefix match.
            and.append(AqlApiItem.path().matches(path + "*"));
        }
        if (repoKey != null) {
            and.append(AqlApiItem.repo().equal(repoKey));
        }
        if (version != null) {
            and.append(AqlApiItem.property().property("version", AqlComparatorEnum.equals, version));
        }
        for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
            if (!"listFiles".equals(entry.getKey())) {
                for (String s : entry.getValue()) {
                    and.append(
                            AqlApiItem.property().property(entry.getKey(), AqlComparatorEnum.matches, s));
                }
            }
        }
        return and;
    }


    @Override
    public Response replicate(RepoPath repoPath, ReplicationRequest replicationRequest)
            throws IOException {
        // A new handler is built per call with the add-ons manager, repository service and config
        // service it needs; replication of a single request runs there.
        return new ReplicationRequestHandler(addonsManager, repositoryService, centralConfigService)
                .replicate(repoPath, replicationRequest);
    }

    @Override
    public Response replicate(RepoPath repoPath, List<ReplicationRequest> replicationRequests,
                              String forcedStrategy) {
        // The multi-request variant passes the request list and optional forced strategy straight
        // to AllReplicationRequestHandler.
        return new AllReplicationRequestHandler()
                .replicate(repoPath, replicationRequests, forcedStrategy);
    }

    /**
     * The checks run in order: both names present, names different, delete permission on the
     * source name, then per-run checks, and only after all of them pass is the rename started.
     */
    @Override
    public void renameBuilds(String from, String to) {
        if (StringUtils.isBlank(from)) {
            throw new IllegalArgumentException("Please state the name of the build to be renamed.");
        }

        if (StringUtils.isBlank(to)) {
            throw new IllegalArgumentException("Please state a new name for the selected builds.");
        }

        if (from.equals(to)) {
            throw new BadRequestException("Same name specified as 'from' and 'to'. Can't rename a build to the " +
                    "same name.");
        }

        // Verify the user is allowed to delete the build
        if (!authorizationService.canDeleteBuild(from)) {
            throw new ForbiddenException("User is not authorized to delete build info. Build delete permission " +
                    "is needed.");
        }
        Set<BuildRun> buildRunsToRename = internalBuildService.searchBuildsByName(from);
        // Every run is checked for delete permission under its old name and upload permission
        // under the new name before any rename happens, so one failing run stops the whole rename.
        buildRunsToRename.forEach(build -> {
            internalBuildService.assertDeletePermissions(build.getName(),
                    build.getNumber(),
                    build.getStarted());
            internalBuildService.assertUploadPermissions(to,
                    build.getNumber(),
                    build.getStarted());
        });
        // The rename is started through the RestAddon looked up from addonsManager rather than by
        // calling renameBuildsAsync on this instance directly.
        addonsManager.addonByType(RestAddon.class).renameBuildsAsync(from, to);
    }

    /**
     * Renames the builds first and then the build-name property on artifacts; this method does no
     * permission checks of its own and relies on renameBuilds having done them.
     */
    @Override
    public void renameBuildsAsync(String from, String to) {
        internalBuildService.renameBuilds(from, to);
        // A failure in the property rename is logged without the exception and not rethrown, so
        // the builds stay renamed even when artifact properties still carry the old name.
        try {
            addonsManager.addonByType(BuildAddon.class).renameBuildNameProperty(from, to);
        } catch(Exception e) {
            log.error("Failed to Rename artifact build name properties from '{}' to '{}'.",from,to);
        }
    }

    @Override
    public void deleteBuilds(HttpServletResponse response, String buildName, List<String> buildNumbers,
                             int artifacts, int deleteAll) throws IOException {
        if (StringUtils.isBlank(buildName)) {
            throw new IllegalArgumentException("Please state the name of the build to be removed.");
        }
        // Without deleteAll=0 there is nothing to check here; with it, at least one build number
        // is required, so an empty list is rejected before any lookup.
        if ((deleteAll == 0) && (buildNumbers == null || buildNumbers.isEmpty())) {
            throw new IllegalArgumentException("Please provide at least one build number to delete.");
        }
        // Verify such a build exists
        Set<BuildRun> existingBuilds = internalBuildService.searchBuildsByNameInternally(buildName);
        if (existingBuilds.isEmpty()) {
            throw new DoesNotExistException(String.format("Unable to find Build '%s'.", buildName));
        }
        // Only the value 1 turns each flag on; for example deleteAll=2 with build numbers deletes
        // by number, not all builds.
        boolean deleteArtifacts = (artifacts == 1);
        boolean deleteAllBuilds = (deleteAll == 1);
        if (deleteAllBuilds) {
            deleteBuildByName(response, buildName, deleteArtifacts);
        } else {
            deleteBuildsByNumbers(response, buildName, buildNumbers, existingBuilds, deleteArtifacts);
        }
    }

    /**
     * Permission is checked before existence, so a user without read access learns nothing about
     * whether the item exists when unauthorized resources are hidden.
     */
    @Override
    public ItemInfo getLastModified(String pathToSearch) {
        RepoPath repoPath = RestUtils.calcRepoPathFromRequestPath(pathToSearch);
        // With hideUnauthorizedResources on, a missing read permission answers 404 as if the item
        // were absent; otherwise it answers with an authorization error.
        if (!authorizationService.canRead(repoPath) &&
                centralConfigService.getDescriptor().getSecurity().isHideUnauthorizedResources()) {
            throw new NotFoundException("Could not find item: " + repoPath);
        } else if (!authorizationService.canRead(repoPath)) {
            throw new AuthorizationRestException();
        }
        // The blank-path check runs after the permission check, so a blank path by a user without
        // read access gets the permission error first.
        if (StringUtils.isBlank(pathToSearch)) {
            throw new IllegalArgumentException("Cannot list files of root.");
        }
        if (!repositoryService.exists(repoPath)) {
            throw new NotFoundException("Could not find item: " + repoPath);
        } else {
            ItemInfo lastModified = repositoryService.getLastModified(repoPath);
            // A null last-modified item for an existing path is reported as an empty folder with
            // 404.
            if (lastModified == null) {
                throw new NotFoundException(repoPath.toString() + " is empty.");
            }
            return lastModified;
        }
    }

    /**
     * Maps each license model to a result entry through a lazy Lists.transform view, so the
     * conversion runs each time the list is read, for example when it is serialized.
     */
    @Override
    public LicensesSearchResult findLicensesInRepos(LicenseStatus status,
                                                    Set<String> repos, final String servletContextUrl) {
        LicensesAddon licensesAddon = addonsManager.addonByType(LicensesAddon.class);
        List<ModuleLicenseModel> licensesInRepos = licensesAddon.findLicensesInRepos(repos, status);
        LicensesSearchResult result = new LicensesSearchResult();
        result.results =
                Lists.transform(licensesInRepos, input -> {
                    LicensesSearchResult.ArtifactLicenses artifactLicenses = new LicensesSearchResult.ArtifactLicenses();
                    artifactLicenses.license = input.getLicense().getName();
                    // Status rules: an approved license is "Approved"; an unapproved license on a
                    // neutral model is "Neutral"; any other unapproved one is "Unapproved".
                    if (!input.getLicense().isApproved() && input.isNeutral()) {
                        artifactLicenses.status = "Neutral";
                    } else {
                        artifactLicenses.status = input.getLicense().isApproved() ? "Approved" : "Unapproved";
                    }
                    artifactLicenses.uri =  servletContextUrl + "/" + input.getRepoPath().getRepoKey() + "/" + input.getRepoPath().getPath();
                    // "found" is set only when a license was extracted; for an unknown one with a
                    // long name it reads "name(longName)", for example "MIT(My License)", else the
                    // short name alone.
                    if (input.getExtractedLicense().isFound()) {
                        String licenseName = input.getExtractedLicense().getName();
                        String licenseLongName = input.getExtractedLicense().getLongName();
                        if (input.getExtractedLicense().isUnknown()) {
                            artifactLicenses.found = StringUtils.isNotBlank(licenseLongName) ?
                                    (licenseName + "(" + licenseLongName + ")") : licenseName;
                        } else {
                            artifactLicenses.found = input.getExtractedLicense().getName();
                        }
                    }
                    return artifactLicenses;
                });
        return result;
    }


    /**
     * Checks run on a mutable config descriptor, while the removal itself goes through the
     * repository service; failures come back as 404, 403 or the status of the most important
     * error.
     */
    @Override
    public Response deleteRepository(String repoKey) {
        // Retrieve a mutable descriptor
        MutableCentralConfigDescriptor configDescriptor = centralConfigService.getMutableDescriptor();

        // Verify requested repository exists
        if (!configDescriptor.isRepositoryExists(repoKey)) {
            return Response.status(Response.Status.NOT_FOUND).entity("Repository " + repoKey + " " +
                    "does not exist").build();
        }
        // Refuse deleting the last local repository, or the edge uploads repository when edge is licensed
        LocalRepoDescriptor localRepoDescriptor = configDescriptor.getLocalRepositoriesMap().get(repoKey);
        if (localRepoDescriptor != null) {
            // A local repository that is the only entry in the local repositories map cannot be
            // deleted, so at least one local repository always remains through this path.
            if(configDescriptor.getLocalRepositoriesMap().size() == 1) {
                return Response.status(Response.Status.FORBIDDEN).entity("Deleting the last local repository is not allowed").build();
            }
            // The reserved edge uploads key is protected only when it is a Generic local
            // repository and the instance has an edge license; otherwise it is deleted like any
            // other.
            if ("artifactory-edge-uploads".equals(repoKey) &&
                    RepoType.Generic.equals(localRepoDescriptor.getType())
                    && addonsManager.isEdgeLicensed()) {
                return Response.status(Response.Status.FORBIDDEN).entity("Deleting '" +
                        "artifactory-edge-uploads" + "' repository is not allowed").build();
            }
        }
        // Any key that is not virtual, remote included, gets the message saying its content was
        // removed too.
        boolean isLocal = repositoryService.virtualRepositoryByKey(repoKey) == null;
        String message =  isLocal ? "Repository " + repoKey + " and all its content have been removed successfully.\n" :
                "Repository " + repoKey + " has been removed successfully.\n";
        // Removal runs before the success message is sent; when the status holder has errors, the
        // most important one supplies both status code and body.
        BasicStatusHolder statusHolder = repositoryService.removeRepository(repoKey);
        if (statusHolder.hasErrors()) {
            StatusEntry statusEntry = statusHolder.getMostImportantErrorStatusCode();
            return Response.status(statusEntry.getStatusCode()).entity(statusEntry.getMessage()).build();
        }
        // Return success response
        return Response.status(Response.Status.OK).entity(message).build();
    }

    @Override
    public Response getRepositoryConfiguration(String repoKey,
                                               MediaType acceptableMediaType) {
        // The legacy endpoint answers 400 for an unknown key, whereas the V2 endpoint below
        // answers 404.
        CommonRepoConfig config = getConfig(repoKey);
        if(config == null) {
            // Return an error response
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // Return a success response
        return buildResponse(config, acceptableMediaType);
    }

    @Override
    public Response getRepositoryConfigurationV2(String repoKey,
                                                 MediaType acceptableMediaType) {
        CommonRepoConfig config = getConfig(repoKey);
        if(config == null) {
            // Return an error response
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Return a success response
        return buildResponseV2(config, acceptableMediaType);
    }

    /**
     * Looks the key up as local, then remote, then virtual, and returns the first config found;
     * null means none of the three lookups knows the key.
     */
    private CommonRepoConfig getConfig(String repoKey) {
        // Find the requested repository
        LocalRepoDescriptor localDescriptor = repositoryService.localRepoDescriptorByKey(repoKey);
        if (localDescriptor != null) {
            return RepoConfigHelper.getLocalConfig(localDescriptor, authorizationService, repoKey);
        }
        RemoteRepoDescriptor remoteDescriptor = repositoryService.remoteRepoDescriptorByKey(repoKey);
        if (remoteDescriptor != null) {
            return RepoConfigHelper.getHTTPRepoConfig(remoteDescriptor, authorizationService, repoKey);
        }
        VirtualRepoDescriptor virtualDescriptor = repositoryService.virtualRepoDescriptorByKey(repoKey);
        if (virtualDescriptor != null) {
            return RepoConfigHelper.getVirtualRepoConfig(virtualDescriptor, authorizationService, repoKey);
        }
        return null;
    }

    /**
     * The config object is the entity, so the JAX-RS JSON provider serializes it; the response
     * carries the type-specific media type and Cache-Control: no-store.
     */
    private Response buildResponse(CommonRepoConfig config, MediaType acceptableMediaTypeRequestHeader) {
        // Build the appropriate configuration json
        String returnedMediaType = getReturnedMediaType(config.getType());
        // A request whose Accept type is not compatible with the repository's media type gets 406
        // and no body.
        if (!matches(acceptableMediaTypeRequestHeader, returnedMediaType)) {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }

        return Response.status(Response.Status.OK).
                header(HttpHeaders.CONTENT_TYPE, returnedMediaType).
                header("Cache-Control", "no-store").
                entity(config).build();
    }

    /**
     * Unlike buildResponse, the config is turned into a string here with the static writer, so
     * null fields are dropped and the type-specific filter applies.
     */
    private Response buildResponseV2(CommonRepoConfig config, MediaType acceptableMediaTypeRequestHeader) {
        String returnedMediaType = getReturnedMediaType(config.getType());
        if (!matches(acceptableMediaTypeRequestHeader, returnedMediaType)) {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }

        String configAsStr;
        try {
            // A serialization failure is logged at error level with only the message and at debug
            // level with the stack, and the client gets 500 with no body.
            configAsStr = writer.writeValueAsString(config);
        } catch (JsonProcessingException e) {
            log.error("Error occurred while trying to serialize {} repository config: {}",
                    config.getKey(), e.getMessage());
            log.debug("Error occurred while trying to serialize {} repository config: ",
                    config.getKey(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.status(Response.Status.OK).
                header(HttpHeaders.CONTENT_TYPE, returnedMediaType).
                header("Cache-Control", "no-store").
                entity(configAsStr).
                build();
    }

    /**
     * Maps the three repository classes to their vendor JSON media types; any other class gives
     * null.
     */
    private String getReturnedMediaType(String repoType) {
        // Determine the media type according to the repo type
        switch (repoType) {
            case "local":
                return "application/vnd.org.jfrog.artifactory.repositories.LocalRepositoryConfiguration+json";
            case "remote":
                return "application/vnd.org.jfrog.artifactory.repositories.RemoteRepositoryConfiguration+json";
            case "virtual":
                return "application/vnd.org.jfrog.artifactory.repositories.VirtualRepositoryConfiguration+json";
        }

        return null;
    }

    /**
     * Requires an admin; creation then needs an "rclass" value, a key matching the URL, a valid
     * name, and an Accept type compatible with the chosen class.
     */
    @Override
    public Response createOrReplaceRepository(String keyFromRequest, Map repositoryConfig, MediaType
            acceptableMediaType, int position) {
        // Verify the user is an admin to create a new repository
        if (!authorizationService.isAdmin()) {
            throw new AuthorizationRestException();
        }
        // "rclass" chooses the branch below; without it the request fails with 400 before any key
        // checks.
        Object type = repositoryConfig.get("rclass");
        if (type == null) {
            return badRequest("No repository class found in configuration");
        }
        String repoType = type.toString();
        Object keyFromMap = repositoryConfig.get("key");
        // The type variable is reused for packageType; a missing packageType only logs a warning,
        // except for release bundles, which fix their own type.
        type = repositoryConfig.get("packageType");
        if (type == null && !"releaseBundles".equals(repoType)) {
            log.warn("packageType attribute is missing, Generic package type will be created instead");
        }
        String keyName = null;

        // If the key was specified in the configuration json, make sure it's equal with the key provided in the URL.
        if (keyFromMap != null) {
            keyName = keyFromMap.toString();
            if (!keyName.equals(keyFromRequest)) {
                return Response.status(Response.Status.CONFLICT)
                    .entity(
                        "A 'key='" + keyName + "' was provided that conflicts with the request path key '" +
                            keyFromRequest + "'. " +
                            "Please remove the 'key' attribute or make sure to use the same value."
                    )
                    .build();
            }
        }

        if (keyName == null) {
            keyName = keyFromRequest;
        }
        // Name validation can depend on the repository class and the current central config; a
        // RepoConfigException becomes a 400 with its message.
        try {
            RepositoryNameValidator.validateRepoName(keyName, repoType, centralConfigService);
        } catch (RepoConfigException e) {
            return badRequest("error when validating repository name: " + e.getMessage());
        }
        if (type != null) {
            String packageType = type.toString();
            // Docker keys must already be all lower case; for example "Docker-Local" is refused,
            // "docker-local" passes.
            if (isDockerRepo(packageType)) {
                if (!keyName.equals(keyName.toLowerCase())) {
                    return badRequest("Docker Repository " + keyName + " key must be in lower case");
                }
            }
        }

        // BeanUtils copyProperties copies each map entry to the bean property of the same name,
        // converting the value type; entries with no writable property are skipped.
        BeanUtilsBean instance = BeanUtilsBean2.getInstance();
        try {
            String packageType;
            // A branch is taken only when both the class and the Accept type agree; an Accept type
            // built for another class falls through to the 400 below.
            if ("local".equals(repoType) && matches(acceptableMediaType,
                    "application/vnd.org.jfrog.artifactory.repositories.LocalRepositoryConfiguration+json")) {
                LocalRepositoryConfigurationImpl configuration = new LocalRepositoryConfigurationImpl();
                //Copy properties from the user provided json into a locally defined LocalRepositoryConfigurationImpl json
                instance.copyProperties(configuration, repositoryConfig);

                packageType = configuration.getPackageType();
                handleCreateReplaceLocalRepository(configuration, keyFromRequest, position);
            }
            else if ("remote".equals(repoType) && matches(acceptableMediaType,
                    "application/vnd.org.jfrog.artifactory.repositories.RemoteRepositoryConfiguration+json")) {
                // A remote repository must carry a "url" entry; the IllegalArgumentException is
                // caught at the end and returned as 400.
                if (!repositoryConfig.containsKey("url")) {
                    throw new IllegalArgumentException("No URL defined for remote repository");
                }

                HttpRepositoryConfigurationImpl configuration = new HttpRepositoryConfigurationImpl();
                // Converts the nested contentSynchronisation map into a ContentSynchronisation
                // object before copying, since copyProperties needs a value of the property's
                // type.
                setContentSynchronisation(repositoryConfig);

                if (type != null && isDockerRepo(type.toString())) {
                    // Only Docker remotes get this default, and putIfAbsent keeps any value the
                    // request already supplied.
                    repositoryConfig.putIfAbsent("retrievalCachePeriodSecs", "21600"); // override default retrievalCachePeriodSecs value only for Docker
                }

                //Copy properties from the user provided json into a locally defined HttpRepositoryConfigurationImpl json
                instance.copyProperties(configuration, repositoryConfig);
                // Checked after copying so the converted numeric value is tested; a negative
                // period, such as -1, makes the request fail with 400.
                if (configuration.getUnusedArtifactsCleanupPeriodHours() < 0) {
                    throw new IllegalArgumentException("Unused artifacts cleanup cannot be have a period of less " +
                            "than 0 hour");
                }
                // With no existing descriptor, smart-repo checks run against the new
                // configuration, and may switch off unsupported sync options on it before it is
                // stored.
                validateSmartRepo(configuration, null);

                packageType = configuration.getPackageType();
                handleCreateReplaceRemoteRepository(configuration, keyFromRequest, position);
            }
            else if ("virtual".equals(repoType) && matches(acceptableMediaType,
                    "application/vnd.org.jfrog.artifactory.repositories.VirtualRepositoryConfiguration+json")) {
                VirtualRepositoryConfigurationImpl configuration = new VirtualRepositoryConfigurationImpl();
                //Copy properties from the user provided json into a locally defined VirtualRepositoryConfigurationImpl json
                instance.copyProperties(configuration, repositoryConfig);

                packageType = configuration.getPackageType();
                handleCreateReplaceVirtualRepository(configuration, keyFromRequest, position);
            } else if ("releaseBundles".equals(repoType) && matches(acceptableMediaType,
                    "application/vnd.org.jfrog.artifactory.repositories.LocalRepositoryConfiguration+json")) {
                ReleaseBundlesRepositoryConfigurationImpl configuration = new ReleaseBundlesRepositoryConfigurationImpl();
                instance.copyProperties(configuration, repositoryConfig);
                // Release bundles repositories take a fixed package type, ignoring any packageType
                // in the request.
                packageType = RepoType.ReleaseBundles.getType();
                handleCreateReplaceReleaseBundlesRepository(configuration, keyFromRequest, position);
            } else {
                return Response.status(Response.Status.BAD_REQUEST).entity("No valid type of repository found.\n")
                        .type(MediaType.TEXT_PLAIN_TYPE).build();
            }

            // The message uses the URL key; after the checks above it equals any key given in the
            // body.
            String messageSuccess = "Successfully created repository '" + keyFromRequest + "' \n";
            CoreAddons coreAddons = addonsManager.addonByType(CoreAddons.class);
            // When isAol reports true, Docker repositories get a message naming their pull/push
            // endpoint built from the server name and the repository key.
            if (isDockerRepo(packageType) && coreAddons.isAol()) {
                messageSuccess = String.format("Updating DNS record. This repository will be available in a few " +
                                "minutes. Once ready, you can perform pull/push to the following endpoint " +
                                "%s-%s.jfrog.io/hello-world",
                        coreAddons.getArtifactoryServerName(), keyFromRequest);
            }
            return Response.status(Response.Status.OK).entity(messageSuccess)
                    .type(MediaType.TEXT_PLAIN_TYPE).build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage() + "\n")
                    .type(MediaType.TEXT_PLAIN_TYPE).build();
        }
    }

    private boolean isDockerRepo(String packageType) {
        return RepoType.Docker.getType().equals(packageType);
    }

    private Response badRequest(String message) {
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN_TYPE).entity(message).build();
    }

    /**
     * Refuses a remote repository that is not smart when the instance has an edge license or a
     * mixed edge cluster; otherwise returns without effect.
     */
    private void validateSmartRepo(HttpRepositoryConfigurationImpl configuration,
            @Nullable HttpRepoDescriptor httpRepoDescriptor) {

        boolean isSmartRepo = isSmartRepo(configuration, httpRepoDescriptor);

        if (!isSmartRepo && (addonsManager.isEdgeLicensed() || addonsManager.isEdgeMixedInCluster())) {
            throw new UnsupportedByLicenseException(
                    "Only smart remote repositories are supported with Artifactory Edge license");
        }
    }

    /**
     * Returns true only when content synchronisation is enabled and the remote target passes every
     * check; each failed check disables synchronisation on the configuration as a side effect.
     */
    private boolean isSmartRepo (HttpRepositoryConfigurationImpl httpRepositoryConfiguration,
            @Nullable HttpRepoDescriptor httpRepoDescriptor) {

        // check if repository has ContentSynchronisation enabled
        if (httpRepositoryConfiguration.getContentSynchronisation() != null
                && httpRepositoryConfiguration.getContentSynchronisation().isEnabled()) {

            // Names the repository in warnings by its stored descriptor key when updating, or by
            // the new configuration's key when creating.
            String repoName = httpRepoDescriptor != null ? httpRepoDescriptor.getKey() : httpRepositoryConfiguration.getKey();

            ResearchServiceImpl.ResearchResponse researchResponse;
            // The research call probes the target with the descriptor on update and with the new
            // configuration on create.
            if (httpRepoDescriptor == null) {
                researchResponse = researchService.getSmartRepoCapabilities(httpRepositoryConfiguration);
            } else {
                researchResponse = researchService.getSmartRepoCapabilities(httpRepoDescriptor);
            }

            // in case of failure - remove ContentSynchronisation properties to remove support and finish
            if (researchResponse == null) {
                log.warn("Repository \"" + repoName + "\" has enabled ContentSynchronisation " +
                        "while retrieving target repository capabilities has failed " +
                        "- disabling ContentSynchronisation support");
                httpRepositoryConfiguration.getContentSynchronisation().disable();
                return false;
            }

            // Features are read before the checks below; a null or empty list is tested only after
            // the target type and version checks.
            List<VersionFeature> features = researchResponse.getFeatures();

            // we don't get it from target instance if it is not of type artifactory
            if (!researchResponse.isArtifactory()) {
                log.warn("Repository \"" + repoName + "\" has enabled ContentSynchronisation " +
                        "while target repository does not seems to be an Artifactory instance " +
                        "- disabling ContentSynchronisation support");
                httpRepositoryConfiguration.getContentSynchronisation().disable();
                return false;
            }

            // we don't get it if we did not provide credentials
            if (researchResponse.getVersion() == null) {
                log.warn("Repository \"" + repoName + "\" has enabled ContentSynchronisation " +
                        "while credentials are missing to identify artifactory capabilities " +
                        "- disabling ContentSynchronisation support");
                httpRepositoryConfiguration.getContentSynchronisation().disable();
                return false;
            }

            if (features == null || features.isEmpty()) {
                log.warn("Repository \"" + repoName + "\" has enabled ContentSynchronisation " +
                        "while target repository has version not supported by SmartRepo " +
                        "- disabling ContentSynchronisation support");
                httpRepositoryConfiguration.getContentSynchronisation().disable();
                return false;
            }

            // From here on the repository stays smart; sub-features the target does not list are
            // turned off one by one, with "SYNC_PROPERTIES" guarding property synchronisation.
            if (httpRepositoryConfiguration.getContentSynchronisation().getProperties().isEnabled() &&
                features.parallelStream().filter(f -> f.getName().equals("SYNC_PROPERTIES")).collect(Collectors.toList()).isEmpty()) {
                    log.warn("Repository \"" + repoName + "\" has enabled Properties ContentSynchronisation " +
                            "while target repository has version not supported by this feature - disabling Properties ContentSynchronisation support");
                httpRepositoryConfiguration.getContentSynchronisation().getProperties().disable();
            }

            // Statistics synchronisation needs the "SYNC_STATISTICS" feature from the target,
            // otherwise only this option is turned off.
            if (httpRepositoryConfiguration.getContentSynchronisation().getStatistics().isEnabled() &&
                features.parallelStream().filter(f -> f.getName().equals("SYNC_STATISTICS")).collect(Collectors.toList()).isEmpty()) {
                log.warn("Repository \"" + repoName + "\" has enabled Statistics ContentSynchronisation " +
                        "while target repository has version not supported by this feature - disabling Statistics ContentSynchronisation support");
                httpRepositoryConfiguration.getContentSynchronisation().getStatistics().disable();
            }

            // Origin absence detection in the source settings needs the "DETECT_ORIGIN_ABSENCE"
            // feature, otherwise the flag is set to false.
            if (httpRepositoryConfiguration.getContentSynchronisation().getSource().isOriginAbsenceDetection() &&
                features.parallelStream().filter(f -> f.getName().equals("DETECT_ORIGIN_ABSENCE")).collect(Collectors.toList()).isEmpty()) {
                log.warn("Repository \"" + repoName + "\" has enabled originAbsenceDetection in the source repo, " +
                        "while target repository has version not supported by this feature - disabling Source.originAbsenceDetection support");
                httpRepositoryConfiguration.getContentSynchronisation().getSource().setOriginAbsenceDetection(false);
            }

            return true;
        }

        // ContentSynchronisation is disabled
        return false;
    }

    /**
     * Requires an admin; the branch is chosen by media type and by which repository map holds the
     * key, and the class of an existing repository cannot change.
     */
    @Override
    public Response updateRepository(String repoKeyFromRequest, Map repositoryConfig, MediaType
            acceptableMediaType) {
        // Verify the user is an admin to update a repository
        if (!authorizationService.isAdmin()) {
            throw new AuthorizationRestException();
        }

        // Get the repo key as set it the json
        Object keyFromMap = repositoryConfig.get("key");
        // If the key was specified in the configuration json, make sure it's equal with the key provided in the URL.
        if (keyFromMap != null) {
            String repoKey = keyFromMap.toString();
            if (!repoKey.equals(repoKeyFromRequest)) {
                return Response.status(Response.Status.CONFLICT)
                        .entity("A 'key='" + repoKey + "' was provided that conflicts with the request " +
                                "path key '" + repoKeyFromRequest + "'. " +
                                "Please remove the 'key' attribute or make sure to use the same value.")
                        .build();
            }
        }

        try {
            BeanUtilsBean instance = BeanUtilsBean2.getInstance();
            MutableCentralConfigDescriptor configDescriptor = centralConfigService.getMutableDescriptor();
            // matches returns true for a null or plain application/json Accept type, so with such
            // requests the branch is chosen by where the key exists, local checked first.
            if (matches(acceptableMediaType,"application/vnd.org.jfrog.artifactory.repositories.LocalRepositoryConfiguration+json")
                    && configDescriptor.getLocalRepositoriesMap().get(repoKeyFromRequest) != null) {
                LocalRepoDescriptor localRepoDescriptor = configDescriptor.getLocalRepositoriesMap().get
                        (repoKeyFromRequest);
                if (localRepoDescriptor == null) {
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }

                // An "rclass" differing from the stored class returns 409; leaving it out is
                // accepted.
                Object type = repositoryConfig.get("rclass");
                if (type != null && !type.toString().equals("local")) {
                    return Response.status(Response.Status.CONFLICT).entity("A 'rclass='" + type + " was provided that conflicts with the current class 'local' of the repository 'repoKey'. " +
                        "The repository class cannot be updated." +
                        " Please remove the 'rclass' attribute or make sure to use the same value."
                    ).build();
                }

                // A posted packageType that differs from the stored type returns 400 before any
                // change.
                if (isPackageTypeMismatched(repositoryConfig, localRepoDescriptor)) {
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(ERR_REPO_TYPE_MODIFICATION)
                            .build();
                }
                // Seeded from the stored descriptor, so fields missing from the request keep their
                // current values and the copy below only overlays the posted ones.
                LocalRepositoryConfigurationImpl configuration = new LocalRepositoryConfigurationImpl
                        (localRepoDescriptor);
                //Copy properties from the user provided json into a locally defined LocalRepositoryConfigurationImpl json
                instance.copyProperties(configuration, repositoryConfig);
                // The helper writes the configuration into the descriptor held by
                // configDescriptor; nothing is persisted until the save on the next lines.
                RepositoryCreateUpdateHelper helper = new LocalRepositoryCreateUpdateHelper(localRepoDescriptor,
                        configDescriptor, addonsManager);
                helper.replaceOrUpdate(configuration);
                centralConfigService.saveEditedDescriptorAndReload(configDescriptor);
                return Response.status(Response.Status.OK).
                        entity("Repository " + repoKeyFromRequest + " update successfully.\n").
                        type(MediaType.TEXT_PLAIN_TYPE).
                        build();
            } else if (matches(acceptableMediaType,"application/vnd.org.jfrog.artifactory.repositories.RemoteRepositoryConfiguration+json")
                    && repositoryService.remoteRepoDescriptorByKey(repoKeyFromRequest) != null) {
                // Remote descriptors in the map are cast to HttpRepoDescriptor, the type the
                // remote helper and proxy update work with.
                HttpRepoDescriptor remoteRepoDescriptor = (HttpRepoDescriptor) configDescriptor.getRemoteRepositoriesMap()
                        .get(repoKeyFromRequest);
                if (remoteRepoDescriptor == null) {
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }

                Object type = repositoryConfig.get("rclass");
                if (type != null && !type.toString().equals("remote")) {
                    return Response.status(Response.Status.CONFLICT).entity("A 'rclass='" + type + " was provided that conflicts with the current class 'local' of the repository 'repoKey'. " +
                            "The repository class cannot be updated." +
                            " Please remove the 'rclass' attribute or make sure to use the same value."
                    ).build();
                }

                if (isPackageTypeMismatched(repositoryConfig, remoteRepoDescriptor)) {
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(ERR_REPO_TYPE_MODIFICATION)
                            .build();
                }
                HttpRepositoryConfigurationImpl configuration = new HttpRepositoryConfigurationImpl
                        (remoteRepoDescriptor);

                // Conversion must precede the copy below, as in the create path; if conversion
                // fails the key is removed and the stored value stays.
                setContentSynchronisation(repositoryConfig);

                //Copy properties from the user provided json into a locally defined HttpRepositoryConfigurationImpl json
                instance.copyProperties(configuration, repositoryConfig);
                // The same negative-period rule as on create; it is thrown inside the try, so the
                // request gets 400 and the descriptor is not saved.
                if (configuration.getUnusedArtifactsCleanupPeriodHours() < 0) {
                    throw new IllegalArgumentException("Unused artifacts cleanup cannot be have a period of less " +
                            "than 0 hour");
                }
                RepositoryCreateUpdateHelper helper = new RemoteRepositoryCreateUpdateHelper(remoteRepoDescriptor,
                        configDescriptor, addonsManager);
                helper.replaceOrUpdate(configuration);

                // Read the posted JSON again into a fresh configuration, holding only what the request provided
                HttpRepositoryConfigurationImpl configurationFromJSON = new HttpRepositoryConfigurationImpl();
                instance.copyProperties(configurationFromJSON, repositoryConfig);

                updateDefaultProxy(configurationFromJSON, remoteRepoDescriptor, configDescriptor);
                // Smart-repo checks run on this request-only configuration; any options disabled
                // there are not passed back to the helper, which has already run.
                validateSmartRepo(configurationFromJSON, remoteRepoDescriptor);
                // Saving comes last, so any exception raised above returns 400 without persisting
                // the edited descriptor.
                centralConfigService.saveEditedDescriptorAndReload(configDescriptor);
                return Response.status(Response.Status.OK).
                        entity("Repository " + repoKeyFromRequest + " updated successfully.\n").
                        type(MediaType.TEXT_PLAIN_TYPE).
                        build();
            } else if (matches(acceptableMediaType,"application/vnd.org.jfrog.artifactory.repositories.VirtualRepositoryConfiguration+json")
                    && repositoryService.virtualRepoDescriptorByKey(repoKeyFromRequest) != null) {
                VirtualRepoDescriptor virtualRepoDescriptor = configDescriptor.getVirtualRepositoriesMap()
                        .get(repoKeyFromRequest);
                if (virtualRepoDescriptor == null) {
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }

                Object type = repositoryConfig.get("rclass");
                if (type != null && !type.toString().equals("virtual")) {
                    return Response.status(Response.Status.CONFLICT).entity("A 'rclass='" + type + " was provided that conflicts with the current class 'local' of the repository 'repoKey'. " +
                            "The repository class cannot be updated." +
                            " Please remove the 'rclass' attribute or make sure to use the same value."
                    ).build();
                }

                if (isPackageTypeMismatched(repositoryConfig, virtualRepoDescriptor)) {
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(ERR_REPO_TYPE_MODIFICATION)
                            .build();
                }
                VirtualRepositoryConfigurationImpl configuration = new VirtualRepositoryConfigurationImpl
                        (virtualRepoDescriptor);
                //Copy properties from the user provided json into a locally defined VirtualRepositoryConfigurationImpl json
                instance.copyProperties(configuration, repositoryConfig);
                RepositoryCreateUpdateHelper helper = new VirtualRepositoryCreateUpdateHelper(virtualRepoDescriptor,
                        repositoryService, configDescriptor);
                helper.replaceOrUpdate(configuration);
                centralConfigService.saveEditedDescriptorAndReload(configDescriptor);
                return Response.status(Response.Status.OK).
                        entity("Repository " + repoKeyFromRequest + " update successfully.\n").
                        type(MediaType.TEXT_PLAIN_TYPE).
                        build();
            } else {
                return Response.status(Response.Status.NOT_FOUND).
                        entity("No repository " + repoKeyFromRequest + " was found.").
                        type(MediaType.TEXT_PLAIN_TYPE).
                        build();
            }
        } catch (Exception e) {
            // Any failure, including a bad bean conversion or a helper error, is logged with its
            // stack and returned as 400 with the message.
            log.error("Unable to update repository: " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).
                    entity(e.getMessage() + "\n").
                    type(MediaType.TEXT_PLAIN_TYPE).
                    build();
        }
    }

    /**
     * Rewrites the map in place so that copyProperties sees a ContentSynchronisation object, or no
     * entry at all when the conversion fails.
     */
    private void setContentSynchronisation(Map repositoryConfig) {
        // check if we need to convert anything
        Object contentSynchronisationConfig = repositoryConfig.get("contentSynchronisation");
        if (contentSynchronisationConfig != null) {
            ContentSynchronisation contentSynchronisation = map2ContentSynchronisation(contentSynchronisationConfig);
            if (contentSynchronisation != null) {
                // set converted ContentSynchronisation object to be used in further updates
                repositoryConfig.put("contentSynchronisation", contentSynchronisation);
            } else {
                // remove it from the repositoryConfig to keep old value in place
                repositoryConfig.remove("contentSynchronisation");
            }
        }
    }

    /**
     * Converts by writing the value to JSON and reading it back as ContentSynchronisation; a blank
     * serialization or an IOException returns null, which the caller treats as "keep the old
     * value".
     */
    private ContentSynchronisation map2ContentSynchronisation(Object contentSynchronisation) {
        ContentSynchronisation cs = null;
        try {
            String serialized = JacksonWriter.serialize(contentSynchronisation);
            if (!StringUtils.isBlank(serialized)) {
                // getBytes uses the platform default charset for the round trip.
                cs = JacksonReader.bytesAsClass(serialized.getBytes(), ContentSynchronisation.class);
            } else {
                log.debug("Decoding ContentSynchronisation config has failed");
            }
        } catch (IOException e) {
            log.debug("Cannot copy ContentSynchronisation properties: " + e);
        }
        return cs;
    }

    /**
     * Accepts exactly one checksum, limits results by the caller's permissions and selected
     * repositories, and finally drops any path the user cannot read.
     */
    @Override
    public Set<RepoPath> searchArtifactsByChecksum(String md5Checksum, String sha1Checksum, String sha256Checksum,
                                                   StringList reposToSearch) throws InvalidChecksumException {
        Pair<ChecksumType, String> checksumData = tryToResolveValidChecksum(md5Checksum, sha1Checksum, sha256Checksum);
        ChecksumSearchControls controls = new ChecksumSearchControls();
        controls.setLimitSearchResultsByPolicy(authorizationService);
        // If specific repo to search within provided, add that option
        if (reposToSearch != null && !reposToSearch.isEmpty()) {
            controls.setSelectedRepoForSearch(reposToSearch);
        }

        // Add checksum search parameters
        controls.addChecksum(checksumData.getFirst(), checksumData.getSecond());
        // A term made only of wildcards, for example "*", is refused before the search runs.
        if (controls.isWildcardsOnly()) {
            throw new IllegalArgumentException("Search term containing only wildcards is not permitted");
        }
        Set<RepoPath> results = searchService.searchArtifactsByChecksum(controls);
        // removeIf mutates the set returned by the search service in place, dropping every path
        // the current user cannot read.
        results.removeIf(path -> {
            boolean canRead = authorizationService.canRead(path);
            return !canRead;
        });
        return results;
    }

    /**
     * True when at least two of the three flags are set: (true,false,false) gives false,
     * (false,true,true) gives true and (true,true,false) gives true.
     */
    private boolean moreThanOneBoolean(boolean a, boolean b, boolean c) {
        return a ? (b || c) : (b && c);
    }

    /**
     * Requires exactly one non-blank checksum and pairs it with its type; blanks count as absent,
     * so a whitespace-only value is treated as not given.
     */
    private Pair<ChecksumType, String> tryToResolveValidChecksum(String md5Checksum, String sha1Checksum,
                                                                 String sha256Checksum) {
        boolean md5Valid = StringUtils.isNotBlank(md5Checksum);
        boolean sha1Valid = StringUtils.isNotBlank(sha1Checksum);
        boolean sha256Valid = StringUtils.isNotBlank(sha256Checksum);

        if (!(md5Valid || sha1Valid || sha256Valid)) {
            throw new IllegalArgumentException("Please provide a checksum value.");
        }

        if (moreThanOneBoolean(md5Valid, sha1Valid, sha256Valid)) {
            throw new IllegalArgumentException("Please provide only 1 checksum value.");
        }

        // Only one flag can be true here, so the order md5, sha1, sha256 just picks that one; the
        // raw Pair is unchecked.
        return md5Valid ? new Pair(ChecksumType.md5, md5Checksum)
                : (sha1Valid ? new Pair(ChecksumType.sha1, sha1Checksum)
                : new Pair(ChecksumType.sha256, sha256Checksum));
    }

    /**
     * Validates the checksum type, resolves the repositories to search, then filters the
     * bad-checksum files of that type in memory by repository key.
     */
    @Nonnull
    public Response searchBadChecksumArtifacts(String type, StringList reposToSearch, HttpServletRequest request) {
        Response.ResponseBuilder response;
        ChecksumType checksumType;
        // Check that a checksum type to search with defined
        if (StringUtils.isBlank(type)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("No checksum type defined").build();
        }
        try {
            // The type is lowercased before enum lookup, so "SHA1" and "Sha1" both resolve to
            // sha1; an unknown name returns 400.
            checksumType = ChecksumType.valueOf(type.toLowerCase());
        } catch (IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Checksum type: " + type +
                    " is not defined").build();
        }
        // Get repositories that need to be searched
        Set<String> repos = getReposToSearch(reposToSearch);
        BadChecksumRestSearchResult result = new BadChecksumRestSearchResult();

        // The service returns bad-checksum files from all repositories; the repository filter is
        // applied in the loop below.
        List<FileInfo> allFiles = repositoryService.searchFilesWithBadChecksum(checksumType);
        for (FileInfo fileInfo : allFiles) {
            // An empty set with no repositories requested means no filtering, so every file with a
            // bad checksum is returned. This happens only when no repository qualifies for the search.
            if ((repos.isEmpty() && CollectionUtils.isNullOrEmpty(reposToSearch))
                    || repos.contains(fileInfo.getRepoKey())) {
                ChecksumsInfo checksumsInfo = fileInfo.getChecksumsInfo();
                ChecksumInfo info = checksumsInfo.getChecksumInfo(checksumType);
                String uri = RestUtils.buildStorageInfoUri(request, fileInfo.getRepoKey(), fileInfo.getRelPath());
                // The original and actual checksum values of the chosen type are both sent, with a
                // storage URI for each file.
                result.addResultAccordingToType(uri, info.getOriginal(), info.getActual(), checksumType);
            }
        }
        response = Response.ok().entity(result);
        return response.build();
    }

    /**
     * With no repositories requested, collects every local or cache repository and the real
     * repositories behind every virtual one; otherwise expands each requested virtual repository
     * and keeps requested keys that exist.
     */
    private Set<String> getReposToSearch(StringList reposToSearch) {
        Set<String> repos = Sets.newHashSet();
        // If no repos are requested to be searched, get all repositories
        if (CollectionUtils.isNullOrEmpty(reposToSearch)) {
            Set<String> allRepoKeys = Sets.newHashSet(repositoryService.getAllRepoKeys());
            for (String repo : allRepoKeys) {
                // If not virtual repo add it
                if (repositoryService.virtualRepositoryByKey(repo) == null) {
                    // Non-virtual keys are added only when they resolve to a local or cache
                    // repository, so remote keys are skipped in the no-selection case.
                    LocalRepo localRepo = repositoryService.localOrCachedRepositoryByKey(repo);
                    if (localRepo != null) {
                        repos.add(localRepo.getKey());
                    }
                } else { // if virtual repo is chosen get real repo keys
                    repos.addAll(RepoSearchHelper.getRealRepoKeysFromVirtual(repositoryService.virtualRepositoryByKey(
                            repo)));
                }
            }
        }
        // Get specific repos boolean chosen
        else {
            for (String repoToSearch : reposToSearch) {
                VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoToSearch);
                if (virtualRepo != null) { // if chosen repository is virtual, get it included real repositories.
                    // Not including cache repositories
                    repos.addAll(RepoSearchHelper.getRealRepoKeysFromVirtual(virtualRepo));
                }
                // If this is a local or remote repository add it to the repos list
                else {
                    // In the explicit case any existing non-virtual key is kept as given, remote
                    // ones included.
                    if (repositoryService.repositoryByKey(repoToSearch) != null) {
                        repos.add(repoToSearch);
                    } else { // repo does not exits
                        throw new RuntimeException("Repository " + repoToSearch + " does not exist");
                    }
                }
            }
        }
        return repos;
    }

    @Override
    public ResponseCtx runPluginExecution(String executionName, String method, Map params,
                                          @Nullable ResourceStreamHandle body,
                                          boolean async) {
        // Run the plugin
        PluginsAddon pluginsAddon = addonsManager.addonByType(PluginsAddon.class);
        // Passes the execution name, HTTP method, params, optional body and async flag to the
        // PluginsAddon and returns its ResponseCtx unchanged.
        return pluginsAddon.execute(executionName, method, params, body, async);
    }

    /**
     * Requires a build name and basic read access to that build before asking the plugin add-on
     * for a staging strategy; the raw params map makes the call unchecked.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Response getStagingStrategy(String strategyName, String buildName, Map params) {
        // Verify build name is valid
        if (StringUtils.isBlank(buildName)) {
            throw new BadRequestException("Build name cannot be empty.");
        }

        // Verify the user has permission to read the build
        if (!authorizationService.isBuildBasicRead(buildName)) {
            throw new AuthorizationRestException("User is not authorized to access build info");
        }

        // Execute strategy and build response data
        PluginsAddon pluginsAddon = addonsManager.addonByType(PluginsAddon.class);
        BuildStagingStrategy stagingStrategy = pluginsAddon.getStagingStrategy(strategyName, buildName, params);
        return Response.ok(stagingStrategy).build();
    }

    @Override
    public ResponseCtx deployPlugin(Reader pluginContent, String scriptName) {
        // allow only admins
        CoreAddons coreAddons = addonsManager.addonByType(CoreAddons.class);
        // Admins only; when isAol reports true, the aolPluginSupport constant must also be set,
        // otherwise even an admin is refused.
        if (!authorizationService.isAdmin() || (coreAddons.isAol() && !ConstantValues.aolPluginSupport.getBoolean())) {
            throw new AuthorizationRestException();
        }

        PluginsAddon pluginsAddon = addonsManager.addonByType(PluginsAddon.class);
        return pluginsAddon.deployPlugin(pluginContent, scriptName);
    }

    @Override
    public ResponseCtx reloadPlugins(boolean internal) {
        // The first argument is always false here; only the internal flag comes from the caller.
        return addonsManager.addonByType(PluginsAddon.class).reloadPlugins(false, internal);
    }

    @Override
    public ResponseCtx downloadPlugin(String pluginName) {
        return addonsManager.addonByType(PluginsAddon.class).downloadPlugin(pluginName);
    }

    /**
     * Rejects blank or wildcard coordinates and unauthenticated callers, then leaves the search to
     * ArtifactVersionsHelper.
     */
    @Override
    public ArtifactVersionsResult getArtifactVersions(String groupId, String artifactId,
                                                      @Nullable String version,
                                                      @Nullable StringList reposToSearch, boolean remote, boolean limitSearch) {
        if (StringUtils.isBlank(groupId) || StringUtils.isBlank(artifactId)) {
            throw new IllegalArgumentException("The groupId and artifactId cannot be empty");
        }

        // Both '*' and '?' are refused in group and artifact ids, for example "org.*" or "lib?".
        char[] wildcardsArr = new char[]{'*', '?'};
        if (StringUtils.containsAny(groupId, wildcardsArr) || StringUtils.containsAny(artifactId, wildcardsArr)) {
            throw new IllegalArgumentException("Search term containing wildcards is not permitted");
        }

        if (!authorizationService.isAuthenticated()) {
            throw new AuthorizationRestException();
        }

        ArtifactVersionsHelper artifactVersionsHelper = new ArtifactVersionsHelper(reposToSearch,
                groupId, artifactId, version, remote, limitSearch);
        return artifactVersionsHelper.getResults();
    }

    /**
     * Lists the users and groups holding permissions on the given item, with their permissions.
     *
     * @param request HttpServletRequest
     * @param path    A String object represents the path.
     * @return ItemPermissions {@link ItemPermissions}
     */
    @Override
    public ItemPermissions getItemPermissions(HttpServletRequest request, String path) {
        RepoPath repoPath = RestUtils.calcRepoPathFromRequestPath(path);
        // check permission for get resource
        if (!authorizationService.isAdmin() &&
                !authorizationService.canManage(repoPath)) {
            throw new AuthorizationRestException();
        }

        // Find the desired local repository
        String repoKey = repoPath.getRepoKey();
        LocalRepo localRepo = repositoryService.localOrCachedRepositoryByKey(repoKey);
        if (localRepo == null) {
            throw new ItemNotFoundRuntimeException("Unable to find local repository '" + repoKey + "'.");
        }

        // Find the desired item
        String relPath = repoPath.getPath();
        if (!localRepo.itemExists(relPath)) {
            throw new ItemNotFoundRuntimeException("Unable to find item '" + repoPath + "'.");
        }

        // Create result map
        Map<String, Set<String>> usersMap = Maps.newHashMap();
        Map<String, Set<String>> groupsMap = Maps.newHashMap();
        // fill result data
        List<UserInfo> allUsers = userGroupService.getAllUsers(true);
        for (UserInfo userInfo : allUsers) {
            Set<String> permissionsAsString = SecurityModelPopulator.getPermissionsAsString(
                    authorizationService.canRead(userInfo, repoPath),
                    authorizationService.canAnnotate(userInfo, repoPath),
                    authorizationService.canDeploy(userInfo, repoPath),
                    authorizationService.canDelete(userInfo, repoPath),
                    authorizationService.canManage(userInfo, repoPath));
            appendPrincipalsAndPermissions(usersMap, userInfo.getUsername(), permissionsAsString);
        }

        // Groups go through the same five checks, keyed by group name.
        List<GroupInfo> allGroups = userGroupService.getAllGroups();
        for (GroupInfo groupInfo : allGroups) {
            Set<String> permissionsAsString = SecurityModelPopulator.getPermissionsAsString(
                    authorizationService.canRead(groupInfo, repoPath),
                    authorizationService.canAnnotate(groupInfo, repoPath),
                    authorizationService.canDeploy(groupInfo, repoPath),
                    authorizationService.canDelete(groupInfo, repoPath),
                    authorizationService.canManage(groupInfo, repoPath));
            appendPrincipalsAndPermissions(groupsMap, groupInfo.getGroupName(), permissionsAsString);
        }

        ItemPermissions itemPermissions = new ItemPermissions();
        itemPermissions.setUri(RestUtils.buildStorageInfoUri(request, repoKey, relPath));
        itemPermissions.setPrincipals(new ItemPermissions.Principals(usersMap, groupsMap));

        return itemPermissions;
    }

    /**
     * Anonymous callers are allowed only when anonymous access is enabled; at least one checksum
     * must be given, and each given one must have the length of its type.
     */
    @Override
    public Response searchDependencyBuilds(HttpServletRequest request, @Nullable String sha1, @Nullable String sha2)
            throws UnsupportedEncodingException {
        if (authorizationService.isAnonymous() && !authorizationService.isAnonAccessEnabled()) {
            throw new AuthorizationRestException();
        }

        if (StringUtils.isBlank(sha1) && StringUtils.isBlank(sha2)) {
            throw new IllegalArgumentException("SHA-1 and SHA-256 checksum values cannot be blank.");
        }

        // A value of the wrong length, such as a 32-character value passed as SHA-1, is refused
        // before the search.
        if (StringUtils.isNotBlank(sha1) && (sha1.length() != ChecksumType.sha1.length())) {
            throw new IllegalArgumentException("Provided SHA-1 checksum is invalid (incorrect length).");
        }

        if (StringUtils.isNotBlank(sha2) && (sha2.length() != ChecksumType.sha256.length())) {
            throw new IllegalArgumentException("Provided SHA-256 checksum is invalid (incorrect length).");
        }

        // The result is a sorted list of build info links, ordered as strings, not by build
        // number.
        List<DependencyBuilds.DependencyBuild> builds = searchService.findBuildsByDependencyChecksum(sha1, sha2, null).stream()
                .map(build -> RestUtils.getBuildInfoHref(request, build.getName(), build.getNumber()))
                .sorted()
                .map(DependencyBuilds.DependencyBuild::new)
                .collect(Collectors.toList());

        return Response.ok(new DependencyBuilds(builds),
                "application/vnd.org.jfrog.artifactory.search.DependencyBuilds+json").build();
    }

    /**
     * Virtual repositories get a repodata path and a direct calculation; local repositories are
     * handed to the RPM metadata request; any other key answers 404.
     */
    @Override
    public Response calculateYumMetadata(String repoKey, @Nullable String path, boolean async, String passphrase) {
        YumAddon yumAddon = addonsManager.addonByType(YumAddon.class);
        if (repositoryService.virtualRepositoryByKey(repoKey) != null) {
            // Normalizes the path to end with "/repodata": null or blank becomes "/repodata", "a"
            // becomes "a/repodata", and "a/repodata" stays as it is.
            if (StringUtils.isBlank(path)) {
                path = "";
            }
            if (!path.endsWith("/repodata")) {
                path = path + "/repodata";
            }
            RepoPath repodataPath = new RepoPathImpl(repoKey, path);
            String msg = "yum metadata calculation on path " + path + " in virtual repo " + repoKey;
            int statusCode = HttpServletResponse.SC_OK;
            // Async returns 202 with "scheduled to run", the synchronous call returns 200 with
            // "completed"; the passphrase is not used on the virtual path.
            if (async) {
                yumAddon.calculateVirtualYumMetadataAsync(repodataPath, null);
                msg += " scheduled to run.";
                statusCode = HttpServletResponse.SC_ACCEPTED;
            } else {
                yumAddon.calculateVirtualYumMetadata(repodataPath, null);
                msg += " completed.";
            }
            return Response.status(statusCode).entity(msg).build();
        } else {
            LocalRepoDescriptor localRepo = repositoryService.localRepoDescriptorByKey(repoKey);
            if (localRepo == null) {
                return Response.status(Response.Status.NOT_FOUND).entity("Unable to find repository '" +
                        repoKey + "'.").build();
            }
            String message = "YUM metadata calculation for repository '" + repoKey + "' accepted.";
            if (async) {
                yumAddon.requestRpmMetadataCalculation(localRepo, passphrase, true);
                log.info("YUM metadata calculation successfully scheduled to run for repository '{}'.", repoKey);
                return Response.status(Response.Status.ACCEPTED).entity(message).build();
            } else {
                //Refuse synchronous calculation requests for repositories with auto calculation
                if (localRepo.isCalculateYumMetadata()) {
                    return Response.status(Response.Status.CONFLICT).entity("Unable to perform immediate YUM " +
                            "metadata calculation on a repository with auto-async calculation enabled.").build();
                }
                yumAddon.requestRpmMetadataCalculation(localRepo, passphrase, false);
                return Response.ok(message).build();
            }
        }
    }

    @Override
    public Response getReplicationStatus(RepoPath repoPath) {
        // A new status helper is built per call with the repository, authorization and config
        // services it needs.
        return new ReplicationStatusHelper(repoPath, repositoryService, authorizationService, centralConfigService).
                getStatus();
    }

    @Override
    public Response getUserPermissionsSecurityV2(String entityKey) {
        List<SecurityEntityPermissionTargetModel> allPermissionTargets =
                securityRequestHandlerV2.getUserPermissionsSecurityEntity(entityKey);
        return Response.status(Response.Status.OK).entity(allPermissionTargets).build();
    }

    @Override
    public Response getGroupPermissionsSecurityV2(String entityKey) {
        List<SecurityEntityPermissionTargetModel> allPermissionTargets =
                securityRequestHandlerV2.getGroupPermissionsSecurityEntity(entityKey);
        return Response.status(Response.Status.OK).entity(allPermissionTargets).build();
    }

    @Override
    public Response isPermissionTargetExistsV2(String entityKey) {
        // Answers 200 when the permission target exists and 404 when it does not, with no body.
        return Response.status(securityRequestHandlerV2.isPermissionTargetExists(entityKey) ?
                200 : 404).build();
    }

    @Override
    public Response getAllPermissionTargetsV2(HttpServletRequest request) {
        Set<SecurityEntityListItem> allPermissionTargets = securityRequestHandlerV2.getAllPermissionTargets(request);
        return Response.status(Response.Status.OK).entity(allPermissionTargets).build();
    }

    @Override
    public Response getPermissionTargetV2(String entityKey) {
        // Looks the target up by display naming; a null result answers 404.
        PermissionTargetModel permissionTarget = securityRequestHandlerV2.getPermissionTarget(entityKey,
                PermissionTargetNaming.NAMING_DISPLAY);
        if (permissionTarget == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok().entity(permissionTarget).build();
    }

    @Override
    public Response createPermissionTargetV2(String entityType, PermissionTargetModel permissionTargetModel) {
        // Creation answers 201 with no body; failures surface as exceptions from the handler.
        securityRequestHandlerV2.createPermissionTarget(entityType, permissionTargetModel,
                PermissionTargetNaming.NAMING_DISPLAY);
        return Response.status(Response.Status.CREATED).build();
    }

    @Override
    public Response updatePermissionTargetV2(String entityType, PermissionTargetModel permissionTargetModel) {
        securityRequestHandlerV2.updatePermissionTarget(entityType, permissionTargetModel,
                PermissionTargetNaming.NAMING_DISPLAY);
        return Response.status(Response.Status.OK).build();
    }

    @Override
    public Response deletePermissionTargetV2(String entityKey) {
        securityRequestHandlerV2.deletePermissionTarget(entityKey);
        return Response.status(Response.Status.OK).build();
    }

    /**
     * A null list answers 400, and any unknown key answers 404 listing the missing keys; an empty
     * list passes both checks and reaches the indexer.
     */
    @Override
    public Response runMavenIndexer(List<String> reposToIndex, int force) {
        // No repos list was posted
        if (reposToIndex == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Empty repos list provided.").build();
        }

        // Verify that all repositories exist
        List<String> nonExisitingRepos = getNonExistingRepos(reposToIndex);
        if (!nonExisitingRepos.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).entity("Could not find repositories: " +
                    nonExisitingRepos + ".").build();
        }

        // Any non-zero force value, for example 2 or -1, forces the indexer.
        boolean forceIndexer = force != 0;
        BasicStatusHolder status = new BasicStatusHolder();
        mavenIndexer.runSpecificIndexer(status, reposToIndex, forceIndexer);
        if (status.isError()) {
            // A status code of zero or less from the holder is replaced by 500.
            int statusCode = status.getStatusCode() > 0 ? status.getStatusCode() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            return Response.status(statusCode).entity("Could not run indexer: " +
                    status.getStatusMsg()).build();
        } else {
            return Response.ok().entity("Maven index refresh for repositories '" +
                    reposToIndex + "' has been accepted.").build();
        }
    }

    @Override
    public Response getUserPluginInfo(@Nullable String pluginType) {
        PluginsAddon pluginsAddon = addonsManager.addonByType(PluginsAddon.class);
        return Response.ok(pluginsAddon.getPluginInfo(pluginType)).build();
    }

    @Nullable
    public BuildPatternArtifacts getBuildPatternArtifacts(
            @Nonnull BuildPatternArtifactsRequest buildPatternArtifactsRequest,
            @Nonnull String servletContextUrl) {
        // Delegates to BuildAddon, which may return null.
        BuildAddon buildAddon = addonsManager.addonByType(BuildAddon.class);
        return buildAddon.getBuildPatternArtifacts(buildPatternArtifactsRequest, servletContextUrl);
    }

    @Override
    public Response getBuildsDiff(Build firstBuild, Build secondBuild, HttpServletRequest request) {
        BuildAddon buildAddon = addonsManager.addonByType(BuildAddon.class);
        // The servlet context URL from the request is passed along so the diff can carry absolute
        // links.
        BuildsDiff buildsDiff = buildAddon.getBuildsDiff(firstBuild, secondBuild, HttpUtils.getServletContextUrl(request));
        return Response.ok(buildsDiff).build();
    }

    @Override
    public Map<FileInfo, String> getBuildArtifacts(BuildArtifactsRequest buildArtifactsRequest) {
        BuildAddon buildAddon = addonsManager.addonByType(BuildAddon.class);
        return buildAddon.getBuildArtifacts(buildArtifactsRequest);
    }

    @Override
    public File getBuildArtifactsArchive(BuildArtifactsRequest buildArtifactsRequest) throws IOException {
        BuildAddon buildAddon = addonsManager.addonByType(BuildAddon.class);
        return buildAddon.getBuildArtifactsArchive(buildArtifactsRequest);
    }

    @Override
    public FolderDownloadResult downloadFolderOrRepo(RepoPath pathToDownload,
                                                     ArchiveType archiveType, boolean includeChecksumFiles)
                                                     throws FolderDownloadException {
        // Delegates the archive of the folder or repository to the folder download service, with
        // checksum files included only when asked.
        return folderDownloadService.downloadFolder(pathToDownload, archiveType, includeChecksumFiles);
    }

    /**
     * Writes the request body to a temporary file under the upload directory, deploys it as an
     * exploded bundle under the request path's parent folder, and deletes the file when deployment
     * finishes.
     */
    @Override
    public void deployArchiveBundle(ArtifactoryRequest request, ArtifactoryResponse response, LocalRepo repo) throws IOException {

        String folderPath = ContextHelper.get().getArtifactoryHome().getTempUploadDir().getAbsolutePath();
        String fileName = request.getName();
        // The request name becomes the temporary file name, so a blank name answers 400 before
        // anything is written.
        if (StringUtils.isBlank(fileName)) {
            String errorMessage = "Explode archive deployment failed, Missing file name.";
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMessage, log);
            return;
        }
        File uploadedFile = new File(folderPath, fileName);
        String uploadDirPath = new File(folderPath).getCanonicalPath();
        // The separator appended to the directory path keeps a sibling such as "/tmp/uploads2/x"
        // from passing a prefix check against "/tmp/uploads"; a name like "../x.zip" resolves
        // outside and answers 400.
        if (!uploadedFile.getCanonicalPath().startsWith(uploadDirPath + File.separator)) {
            String errorMessage = "Explode archive deployment failed, Invalid file name.";
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMessage, log);
            return;
        }
        try (InputStream inputStream = request.getInputStream()) {
            FileUtils.copyInputStreamToFile(inputStream, uploadedFile);
        } catch (IOException e) {
            log.error("Failed to read stream for archive: " + fileName, e);
            // A failure to read the stream answers with 404 and a pointer to the log, while the
            // detail goes to the log.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Explode archive deployment failed." +
                    " View log for more details.", log);
            return;
        }
        try {
            // Boolean.parseBoolean is true only for "true" in any letter case; a missing header or
            // "yes" means the non-atomic deploy.
            boolean deployAtomic = Boolean.parseBoolean(request.getHeader("X-Explode-Archive-Atomic"));
            BasicStatusHolder statusHolder = new BasicStatusHolder();
            // The bundle is exploded under the parent of the request path, so a request to
            // "dir/a.zip" deploys into "dir".
            String prefix = PathUtils.getParent(request.getPath());
            LocalRepoDescriptor descriptor = repo.getDescriptor();
            Properties requestProperties = request.getProperties();
            if (deployAtomic){
                deployService.deployBundleAtomic(uploadedFile, descriptor, statusHolder, true, prefix, requestProperties);
            }else {
                deployService.deployBundle(uploadedFile, descriptor, statusHolder, true, prefix, requestProperties);
            }
            List<StatusEntry> errors = statusHolder.getErrors();
            List<StatusEntry> warnings = statusHolder.getWarnings();
            // Any warning, not only an error, turns the reply into an error status from the status
            // holder mapper.
            if (errors.isEmpty() && warnings.isEmpty()) {
                response.sendSuccess();
            } else {
                int statusCode = new ResponseWithStatusHolderMapper(statusHolder).getStatusCode(statusHolder.getException());
                response.sendError(statusCode, statusHolder.getStatusMsg(), log);
            }
        } finally {
            // The temporary file is removed whatever the deploy outcome, including a thrown
            // exception.
            FileUtils.deleteQuietly(uploadedFile);
        }
    }

    /**
     * Picks the remote resolver when isRemote is true and the local resolver otherwise; each
     * builds its context from the repository and the original request context.
     */
    public InternalRequestContext getDynamicVersionContext(Repo repo, InternalRequestContext originalRequestContext,
            boolean isRemote) {
        if (isRemote) {
            return new RemoteLatestMavenVersionResolver().getDynamicVersionContext(repo, originalRequestContext);
        } else {
            return new LocalLatestVersionResolver().getDynamicVersionContext(repo, originalRequestContext);
        }
    }

    /**
     * Returns the list of repository keys that do not exist in the system.
     */
    @Nonnull
    private List<String> getNonExistingRepos(@Nonnull List<String> reposToIndex) {
        // Keeps request order, and a duplicated unknown key appears once per occurrence.
        List<String> nonExisitingRepos = Lists.newArrayList();
        for (String repoKey : reposToIndex) {
            if (repositoryService.repositoryByKey(repoKey) == null) {
                nonExisitingRepos.add(repoKey);
            }
        }
        return nonExisitingRepos;
    }

    /**
     * Creates a local repository only when the key is new; removeRepository on the mutable
     * descriptor returns the existing entry, and an existing key throws before any save.
     */
    private void handleCreateReplaceLocalRepository(LocalRepositoryConfigurationImpl configuration, String repoKey,
            int after) {
        MutableCentralConfigDescriptor configDescriptor = centralConfigService.getMutableDescriptor();
        LocalRepoDescriptor existingLocalRepoDescriptor = (LocalRepoDescriptor) configDescriptor.removeRepository(
                repoKey);
        if (existingLocalRepoDescriptor == null) {
            // The "-cache" suffix is refused in any case, for example "libs-CACHE", before a
            // descriptor is built.
            if (StringUtils.endsWithIgnoreCase(repoKey, "-cache")) {
                throw new RuntimeException("Unable to create a local repository '" + repoKey + "' with '-cache' " +
                        "suffix");
            } else {
                existingLocalRepoDescriptor = new LocalRepoDescriptor();
                existingLocalRepoDescriptor.setKey(repoKey);
                RepositoryCreateUpdateHelper helper = new LocalRepositoryCreateUpdateHelper(existingLocalRepoDescriptor,
                        configDescriptor, addonsManager);
                helper.replaceOrUpdate(configuration);
                // Position is applied after the configuration, then the edited descriptor is saved
                // and reloaded in one step.
                helper.placeRepositoryInPosition(after);
                centralConfigService.saveEditedDescriptorAndReload(configDescriptor);
            }
        } else {
            throw new RuntimeException("Fail to create. Reason local repository with key: " + repoKey + " already " +
                    "exist");
        }
    }

    /**
     * Same create-only flow as for local repositories, plus the proxy step before saving.
     */
    private void handleCreateReplaceRemoteRepository(HttpRepositoryConfigurationImpl configuration, String repoKey,
            int after) {
        MutableCentralConfigDescriptor configDescriptor = centralConfigService.getMutableDescriptor();
        HttpRepoDescriptor existingRemoteDescriptor = (HttpRepoDescriptor) configDescriptor.removeRepository(
                repoKey);
        if (existingRemoteDescriptor == null) {
            existingRemoteDescriptor = new HttpRepoDescriptor();
            existingRemoteDescriptor.setKey(repoKey);
            RepositoryCreateUpdateHelper helper = new RemoteRepositoryCreateUpdateHelper(existingRemoteDescriptor,
                    configDescriptor, addonsManager);
            helper.replaceOrUpdate(configuration);
            helper.placeRepositoryInPosition(after);
            // Proxy resolution runs after the helper so the descriptor's proxy reflects the
            // request, the default, or none.
            updateDefaultProxy(configuration, existingRemoteDescriptor, configDescriptor);
            centralConfigService.saveEditedDescriptorAndReload(configDescriptor);
        } else {
            throw new RuntimeException("Fail to create. Reason remote repository with key: " + repoKey + " already " +
                    "exist");
        }
    }

    /**
     * Same create-only flow for release bundles repositories, using a helper that needs only the
     * descriptor and config.
     */
    private void handleCreateReplaceReleaseBundlesRepository(ReleaseBundlesRepositoryConfiguration configuration, String repoKey,
                                                  int after) {
        MutableCentralConfigDescriptor configDescriptor = centralConfigService.getMutableDescriptor();
        ReleaseBundlesRepoDescriptor existingRepoDescriptor =
                (ReleaseBundlesRepoDescriptor) configDescriptor.removeRepository(repoKey);
        if (existingRepoDescriptor == null) {
            existingRepoDescriptor = new ReleaseBundlesRepoDescriptor();
            existingRepoDescriptor.setKey(repoKey);
            RepositoryCreateUpdateHelper helper = new ReleaseBundlesRepositoryCreateUpdateHelper(existingRepoDescriptor,
                    configDescriptor);
            helper.replaceOrUpdate(configuration);
            helper.placeRepositoryInPosition(after);
            centralConfigService.saveEditedDescriptorAndReload(configDescriptor);
        } else {
            throw new RuntimeException("Fail to create. Reason release bundles repository with key: " + repoKey + " already " +
                    "exist");
        }
    }

    /**
     * Null proxy keeps the current proxy unless a default exists; "" clears it; a name matching a
     * proxy key selects that proxy, and an unknown name falls back to the default proxy.
     */
    private void updateDefaultProxy(HttpRepositoryConfigurationImpl configuration,
            HttpRepoDescriptor httpRepoDescriptor,
            MutableCentralConfigDescriptor configDescriptor) {
        final String proxy = configuration.getProxy();
        ProxyDescriptor defaultProxy = configDescriptor.getDefaultProxy();
        if (proxy != null) {
            Iterable<ProxyDescriptor> proxies = configDescriptor.getProxies();
            ProxyDescriptor proxyDescriptor = Iterables.find(proxies, new Predicate<ProxyDescriptor>() {
                @Override
                public boolean apply(@Nonnull ProxyDescriptor input) {
                    return input.getKey().equals(proxy);
                }
            }, "".equals(proxy) ? null : defaultProxy);

            httpRepoDescriptor.setProxy(proxyDescriptor);

        } else {
            if (defaultProxy != null) {
                httpRepoDescriptor.setProxy(defaultProxy);
            }
        }
    }

    /**
     * Same create-only flow for virtual repositories; the virtual helper also receives the
     * repository service.
     */
    private void handleCreateReplaceVirtualRepository(VirtualRepositoryConfigurationImpl configuration, String
            repoKey, int position) {
        MutableCentralConfigDescriptor configDescriptor = centralConfigService.getMutableDescriptor();

        VirtualRepoDescriptor existingVirtualRepoDescriptor = (VirtualRepoDescriptor) configDescriptor.removeRepository(repoKey);
        if (existingVirtualRepoDescriptor == null) {
            existingVirtualRepoDescriptor = new VirtualRepoDescriptor();
            existingVirtualRepoDescriptor.setKey(repoKey);
            RepositoryCreateUpdateHelper helper = new VirtualRepositoryCreateUpdateHelper(existingVirtualRepoDescriptor,
                    repositoryService, configDescriptor);
            helper.replaceOrUpdate(configuration);
            helper.placeRepositoryInPosition(position);
            centralConfigService.saveEditedDescriptorAndReload(configDescriptor);
        } else {
            throw new RuntimeException("Fail to create. Reason virtual repository with key: " + repoKey + " already " +
                    "exist");
        }
    }

    /**
     * A missing Accept type matches everything; otherwise a match needs compatibility, wildcards
     * included, or an Accept type equal to application/json.
     */
    private boolean matches(@Nullable MediaType acceptableMediaType, String mediaType) {
        if (acceptableMediaType == null) {
            return true;
        }
        MediaType mt = MediaType.valueOf(mediaType);
        return mt.isCompatible(acceptableMediaType) || MediaType.APPLICATION_JSON_TYPE.equals(acceptableMediaType);
    }


    /**
     * Deletes every build with the name; any error or warning ends in a RestException, so 200 and
     * the access log entry happen only on a clean run.
     */
    private void deleteBuildByName(HttpServletResponse response, String buildName, boolean deleteArtifacts)
            throws IOException {
        BasicStatusHolder status = new BasicStatusHolder();
        internalBuildService.deleteAllBuildsByName(buildName, deleteArtifacts, status);
        if (status.hasErrors()) {
            throw new RestException("Errors have occurred while removing certain builds. Please review the system " +
                    "logs for further information.");
        }
        if (status.hasWarnings()) {
            throw new RestException("Warnings have been produced while removing certain builds. Please review the " +
                    "system logs for further information.");
        }
        response.setStatus(HttpServletResponse.SC_OK);
        AccessLogger.buildDelete(buildName);
        try {
            PrintWriter responseWriter = response.getWriter();
            responseWriter.write(String.format("All '%s' builds have been deleted successfully.\n", buildName));
            responseWriter.flush();
        } catch (IOException e) {
            log.warn("Unable to get response writer. Delete Builds action success was not sent.");
            throw e;
        }

    }

    /**
     * Deletes the runs whose number is in the list and removes each matched number from the
     * caller's list, so that list must be mutable; leftover numbers are reported as not removed.
     */
    private void deleteBuildsByNumbers(HttpServletResponse response, String buildName,
                                       List<String> buildNumbers, Set<BuildRun> existingBuilds, boolean deleteArtifacts)
            throws IOException {
        boolean buildsWereDeleted = false;
        StringBuilder builder = new StringBuilder("The following builds have been deleted successfully: ");
        BasicStatusHolder status = new BasicStatusHolder();
        for (BuildRun existingBuild : existingBuilds) {
            String existingBuildNumber = existingBuild.getNumber();
            // For example, numbers ["1","2","9"] with runs 1 and 2 deletes both and leaves ["9"]
            // for the warning text below.
            if (buildNumbers != null && buildNumbers.contains(existingBuildNumber)) {
                // Remove the build
                internalBuildService.deleteBuild(existingBuild, deleteArtifacts, status);
                // List.remove deletes one occurrence, so a duplicate such as ["1","1"] leaves one
                // "1" reported as not removed.
                buildNumbers.remove(existingBuildNumber);
                if (!buildsWereDeleted) {
                    buildsWereDeleted = true;
                } else {
                    builder.append(", ");
                }
                builder.append("'").append(buildName).append("#").append(existingBuildNumber).append("'");
            }
        }
        builder.append(".\n");
        // Throws when no requested number matched any run, even though the message has already
        // been built.
        if (!buildsWereDeleted) {
            throw new DoesNotExistException("Unable to find the given build numbers.");
        }
        // If not all builds were deleted
        if (!buildNumbers.isEmpty()) {
            builder.append("Warning - the following builds could not be removed: ");
            Iterator<String> remainingNumbers = buildNumbers.iterator();
            while (remainingNumbers.hasNext()) {
                builder.append("'").append(remainingNumbers.next()).append("'");
                if (remainingNumbers.hasNext()) {
                    builder.append(", ");
                }
            }
            builder.append(".\n");
        }
        // Errors and warnings both set 500; only a clean run returns 200 and writes the access log
        // entry.
        if (status.hasErrors()) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            builder.append("Errors have occurred while removing certain builds. Please review the system logs for " +
                    "further information.");
        } else if (status.hasWarnings()) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            builder.append("Warnings have been produced while removing certain builds. Please review the system " +
                    "logs for further information.").append("\n");
        } else {
            response.setStatus(HttpServletResponse.SC_OK);
            AccessLogger.buildDelete(buildName);
        }
        try {
            PrintWriter printWriter = response.getWriter();
            printWriter.write(builder.toString());
            printWriter.flush();
        } catch (IOException e) {
            log.warn("Unable to get response writer. Delete Builds action message was not sent.");
            throw e;
        }
    }

    private void appendPrincipalsAndPermissions(Map<String, Set<String>> principalMap, String principalName,
                                                Set<String> permissions) {
        // Principals with an empty permission set are left out of the result map.
        if (!permissions.isEmpty()) {
            principalMap.put(principalName, permissions);
        }
    }

    /**
     * Builds RestFileInfo entries for the lazy transform in fillResponseWithArtifacts, with the
     * same download URI in both slf and downloadUri; a null row maps to null.
     */
    Function<AqlItem, RestFileInfo> toFileInfo(final HttpServletRequest request) {
        return new Function<AqlItem, RestFileInfo>() {
            @Override
            @Nullable
            public RestFileInfo apply(@Nullable AqlItem input) {
                if (input == null) {
                    return null;
                }
                // The repository path joins the AQL repo, path and name, so the returned path
                // includes the file name.
                RepoPath repoPath = AqlUtils.fromAql(input.getRepo(), input.getPath(), input.getName());
                RestFileInfo fileInfo = new RestFileInfo();
                String uri = RestUtils.buildDownloadUri(request, input.getRepo(), repoPath.getPath());
                fileInfo.slf = uri;
                fileInfo.path = repoPath.getPath();
                fileInfo.repo = repoPath.getRepoKey();
                fileInfo.downloadUri = uri;
                return fileInfo;
            }
        };
    }

    /**
     * Compares the lowercased posted packageType with the stored type, for example "Maven" becomes
     * "maven"; a missing packageType never counts as a mismatch.
     */
    private boolean isPackageTypeMismatched(Map incomingConfig, RepoDescriptor descriptor) {
        return incomingConfig.get("packageType") != null && RepoType.fromType(((String) incomingConfig.get("packageType")).toLowerCase()) != descriptor.getType();
    }

    /**
     * A new delegation handler is built for each request from that request alone.
     */
    public AuthDelegationHandler getAuthDelegationHandler(HttpServletRequest request) {
        return new AuthDelegationHandler(request);
    }

}
