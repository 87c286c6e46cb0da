/*
 * Manages release bundles, which are signed JWS documents whose JSON payload lists artifacts and
 * which are kept in the database as a bundle record plus the raw signed blob. Target bundles
 * arrive through a transaction: createBundleTransaction verifies the signature, records the bundle
 * and hands back an _intransit path for uploads. Closing that transaction later checks checksums,
 * attaches properties and moves each artifact to its target repo path. Source bundles are recorded
 * by storeBundle, and their artifacts are copied asynchronously into a release bundles repo. The
 * class also builds bundle contents from AQL queries, exports and imports blobs with metadata, and
 * guards bundle reads and deletes with permission checks.
 */
package org.talleto.addon.release.bundle;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.nimbusds.jwt.SignedJWT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import lombok.NonNull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.properties.ArtifactPropertiesAddon;
import org.talleto.addon.release.bundle.exception.InvalidReleaseBundleRepoException;
import org.talleto.addon.release.bundle.exception.ReleaseBundleAlreadyExistsException;
import org.talleto.addon.release.bundle.metadata.ReleaseBundleMetaData;
import org.talleto.addon.release.bundle.utils.ArtifactPkgVersionResolver;
import org.talleto.addon.xray.ArtifactXrayDownloadStatus;
import org.talleto.addon.xray.XrayAddon;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.keys.TrustedKeysService;
import org.talleto.api.module.ModuleInfo;
import org.talleto.api.module.ModuleInfoUtils;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.release.bundle.ReleaseBundleSearchFilter;
import org.talleto.api.release.bundle.ReleaseBundleSearchService;
import org.talleto.api.release.bundle.ReleaseBundleService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.api.rest.distribution.bundle.models.ArtifactsBundleModel;
import org.talleto.api.rest.distribution.bundle.models.BundleTransactionResponse;
import org.talleto.api.rest.distribution.bundle.models.BundleVersionsResponse;
import org.talleto.api.rest.distribution.bundle.models.BundlesNamesResponse;
import org.talleto.api.rest.distribution.bundle.models.BundlesResponse;
import org.talleto.api.rest.distribution.bundle.models.CloseTransactionStatusResponse;
import org.talleto.api.rest.distribution.bundle.models.ReleaseArtifact;
import org.talleto.api.rest.distribution.bundle.models.ReleaseBundleModel;
import org.talleto.api.rest.distribution.bundle.utils.BundleNameVersionResolver;
import org.talleto.api.rest.release.ReleaseBundleRequest;
import org.talleto.api.rest.release.ReleaseBundleResult;
import org.talleto.api.rest.release.ReleaseBundlesConfigModel;
import org.talleto.api.rest.release.SourceReleaseBundleRequest;
import org.talleto.api.rest.restmodel.JsonUtil;
import org.talleto.api.security.AclService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.model.AqlOperatorEnum;
import org.talleto.aql.result.AqlComposedResult;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlLazyObjectResultStreamer;
import org.talleto.aql.util.AqlUtils;
import org.talleto.bundle.BundleTransactionStatus;
import org.talleto.bundle.BundleType;
import org.talleto.checksum.ChecksumType;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.distribution.ReleaseBundlesConfig;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoLayout;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.distribution.rule.DefaultDistributionRules;
import org.talleto.descriptor.repo.distribution.rule.DistributionRule;
import org.talleto.descriptor.repo.releasebundle.ReleaseBundlesRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.io.checksum.ChecksumUtils;
import org.talleto.keys.TrustedKey;
import org.talleto.md.Properties;
import org.talleto.repo.ReleaseBundlesRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.service.RepositoryServiceImpl;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.common.exception.AlreadyClosedException;
import org.talleto.rest.common.service.security.permissions.RestSecurityRequestHandlerV2;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.ForbiddenWebAppException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.security.InternalSecurityService;
import org.talleto.security.access.AccessService;
import org.talleto.storage.db.DbService;
import org.talleto.storage.db.InternalDbService;
import org.talleto.storage.db.bundle.dao.ArtifactBundlesDao;
import org.talleto.storage.db.bundle.dao.BundleBlobsDao;
import org.talleto.storage.db.bundle.model.BundleNode;
import org.talleto.storage.db.bundle.model.DBArtifactsBundle;
import org.talleto.storage.db.bundle.model.DBBundleBlobsResult;
import org.talleto.storage.db.fs.dao.NodesDao;
import org.talleto.storage.db.fs.entity.NodePath;
import org.talleto.storage.fs.VfsException;
import org.talleto.storage.spring.StorageContextHelper;
import org.talleto.util.CollectionUtils;
import org.talleto.util.DoesNotExistException;
import org.talleto.util.RepoLayoutUtils;
import org.talleto.util.distribution.DistributionConstants;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.jalrenor.security.crypto.signing.jws.Jws;
import org.jalrenor.security.crypto.signing.jws.JwsImpl;
import org.jalrenor.security.util.Pair;
import org.jalrenor.storage.StorageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ReleaseBundleAddonImpl implements ReleaseBundleAddon {

    private static final Logger log = LoggerFactory.getLogger(ReleaseBundleAddonImpl.class);

    /**
     * Subdirectory of the export/import base dir that holds target bundle blobs. Import reads it
     * second, after the source bundle directory.
     */
    private static final String BUNDLES_DIR_NAME = "artifact_bundles";
    /**
     * Subdirectory for source bundle blobs. Each blob file here has a sibling metadata file, named
     * with METADATA_SUFFIX, that import needs to rebuild node links.
     */
    private static final String SOURCE_BUNDLES_DIR_NAME = "source_artifact_bundles";
    /**
     * Appended to a source blob file's absolute path to name its metadata JSON. importBundle skips
     * files ending with it so that they are not parsed as blobs.
     */
    private static final String METADATA_SUFFIX = "-metadata.json";
    /**
     * Shared static mapper for bundle payloads and export metadata. Because unknown properties are
     * ignored, a payload carrying extra fields still maps to ReleaseBundleModel and
     * ReleaseBundleMetaData instead of failing.
     */
    private static ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Autowired
    private AddonsManager addonsManager;
    @Autowired
    private InternalRepositoryService repoService;
    @Autowired
    private AccessService accessService;
    @Autowired
    private AqlService aqlService;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    ReleaseBundleService releaseBundleService;
    @Autowired
    ArtifactBundlesDao artifactsBundleDao;
    @Autowired
    private RestSecurityRequestHandlerV2 restSecurityRequestHandlerV2;
    @Autowired
    private MetaDataFilter metaDataFilter;
    @Autowired
    PropertiesService propertiesService;
    @Autowired
    NodesDao nodesDao;
    @Autowired
    BundleBlobsDao bundleBlobsDao;
    @Autowired
    InternalSecurityService securityService;
    @Autowired
    AclService aclService;
    @Autowired
    DbService dbService;
    @Autowired
    CentralConfigService centralConfigService;
    @Autowired
    TrustedKeysService trustedKeysService;
    @Autowired
    ReleaseBundleSearchService releaseBundleSearchService;
    @Autowired
    CachedThreadPoolTaskExecutor executor;

    /**
     * JWS verifier created in init rather than injected. It stays null until post-construction has
     * run, and verifyReleaseBundleSignature dereferences it on every call.
     */
    Jws jwsService;

    @PostConstruct
    public void init() {
        jwsService = new JwsImpl();
    }

    /**
     * Validates the request, then runs its AQL joined with a property-include query and gets back
     * one item per readable repo path. When includeMetaData is false, the items pass through
     * metaDataFilter before they are copied into the result list. An empty map leaves the result's
     * list unset rather than setting an empty list.
     */
    @Override
    public ReleaseBundleResult executeReleaseBundleRequest(ReleaseBundleRequest bundleRequest, boolean includeMetaData) {
        validateBundleRequest(bundleRequest);
        String serviceId = getServiceId();
        log.debug("Attempting to execute AQL request.");
        Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> items =
                executeAqlAndReturnItems(bundleRequest, serviceId);
        log.debug("Found {} items.", items.size());
        ReleaseBundleResult releaseBundleResult = new ReleaseBundleResult();
        if (!items.isEmpty()) {
            List<ReleaseBundleResult.ReleaseBundleItem> resultItems = includeMetaData
                    ? new ArrayList<>(items.values())
                    : new ArrayList<>(metaDataFilter.filterMetaData(items).values());
            releaseBundleResult.setResults(resultItems);
        }

        return releaseBundleResult;
    }

    /**
     * Verifies the signed bundle, forces its type to TARGET and checks that every target repo key
     * resolves to a deployment repo. It returns the _intransit/<name>/<version> path where the
     * client uploads the artifacts. A new name and version create the DB record and blob. An
     * existing one with the same signature that is not COMPLETE goes to redistributeBundle. A
     * different signature, or a completed bundle, raises ReleaseBundleAlreadyExistsException.
     * ParseException, SQLException and IllegalArgumentException are all turned into
     * BadRequestException.
     */
    @Override
    public BundleTransactionResponse createBundleTransaction(String signedJwsBundle) throws IOException {
        String transactionPath;
        try {
            ReleaseBundleModel releaseBundleModel = getAndValidateBundle(signedJwsBundle);
            releaseBundleModel.setType(BundleType.TARGET.name());
            validateAllTargetReposExist(releaseBundleModel);
            DBArtifactsBundle artifactsBundle = DBArtifactsBundle.buildFrom(releaseBundleModel);
            // The system repo must exist before the path is handed out, because closing the
            // transaction reads the uploaded artifacts from under this path.
            ensureInTransitSystemRepoExists();
            // The path depends only on name and version, so retrying the same bundle returns the
            // same upload location.
            transactionPath = generateTransactionPath(artifactsBundle);
            DBArtifactsBundle existingBundle =
                    artifactsBundleDao.getArtifactsBundle(artifactsBundle.getName(),
                            artifactsBundle.getVersion(), BundleType.TARGET);
            if (existingBundle == null) {
                createNewBundle(artifactsBundle, signedJwsBundle);
            } else {
                // Both sides hold the JWS signature part stored by getAndValidateBundle. A re-sent
                // identical JWS therefore matches, while any re-signed or changed payload is
                // refused.
                if (!existingBundle.getSignature().equals(artifactsBundle.getSignature())) {
                    throw new ReleaseBundleAlreadyExistsException(
                            ReleaseBundleAlreadyExistsException.Reason.UNMATCHING_SIGNATURES);
                }
                if (BundleTransactionStatus.COMPLETE.equals(existingBundle.getStatus())) {
                    throw new ReleaseBundleAlreadyExistsException(
                            ReleaseBundleAlreadyExistsException.Reason.ALREADY_COMPLETED);
                } else {
                    redistributeBundle(existingBundle);
                }
            }
        } catch (ParseException e) {
            log.error("Failed to parse JWS", e);
            throw new BadRequestException("Failed to parse JWS. " + e.getMessage());
        } catch (SQLException e) {
            String msg = "Could not start bundle transaction please check the logs for further details";
            log.error(msg, e);
            throw new BadRequestException(msg + e.getMessage());
        } catch (IllegalArgumentException e) {
            log.error("Caught exception while trying to start transaction ", e);
            throw new BadRequestException(e.getMessage());
        }

        return new BundleTransactionResponse().transactionPath(transactionPath);
    }

    /**
     * Stores a source bundle in several steps. The storing repo defaults to "release-bundles" and
     * is created as a release bundles repo if no repo has that key. The JWS is then verified,
     * every mapped source path is checked to exist, and the storing repo must accept each artifact
     * under <repo>/<name>/<version>/. Finally the bundle is recorded and an async copy starts. It
     * returns the bundle path with 202 for a new record, or 200 when an existing unfinished record
     * with the same signature is reused. Example: repo "release-bundles", name "app" and version
     * "1.0" give "release-bundles/app/1.0".
     */
    @Override
    public Pair<String, Integer> storeBundle(
            SourceReleaseBundleRequest sourceReleaseBundleRequest) throws IOException, ParseException, SQLException {
        String signedJwsBundle = sourceReleaseBundleRequest.getSignedJwsBundle();
        if (Strings.isNullOrEmpty(sourceReleaseBundleRequest.getStoringRepo())) {
            // The default is written back into the request, so every later read of getStoringRepo
            // on the request, including the copy call, sees it.
            sourceReleaseBundleRequest.setStoringRepo("release-bundles");
        }
        createReleaseBundlesRepoIfNotExist(sourceReleaseBundleRequest.getStoringRepo());
        ReleaseBundleModel releaseBundleModel = getAndValidateBundle(signedJwsBundle);
        releaseBundleModel.setType(BundleType.SOURCE.name());
        releaseBundleModel.setStoringRepo(sourceReleaseBundleRequest.getStoringRepo());
        Map<String, String> artifactMapping = sourceReleaseBundleRequest.getArtifactMapping();
        // The mapping values are treated as full source repo paths. The check runs before any DB
        // write, so a missing source leaves nothing recorded.
        assertAllSourceArtifactsExist(artifactMapping);
        assertAllTargetArtifactsAccepted(releaseBundleModel);
        DBArtifactsBundle artifactsBundle = DBArtifactsBundle.buildFrom(releaseBundleModel);
        DBArtifactsBundle existingBundle =
                artifactsBundleDao.getArtifactsBundle(artifactsBundle.getName(),
                        artifactsBundle.getVersion(), BundleType.SOURCE);

        // 200 means an existing unfinished bundle with the same signature was found and its copy
        // is scheduled again. The value is overwritten with 202 only when a fresh record is
        // created.
        int returnedStatus = 200;
        // start by creating bundle record in DB
        long start = System.currentTimeMillis();
        if (existingBundle == null) {
            log.info("Storing source release bundle {}:{} on Artifactory",
                    releaseBundleModel.getName(), releaseBundleModel.getVersion());
            createNewBundle(artifactsBundle, signedJwsBundle);
            returnedStatus = 202;
        } else {
            if (!existingBundle.getSignature().equals(artifactsBundle.getSignature())) {
                throw new ReleaseBundleAlreadyExistsException(
                        ReleaseBundleAlreadyExistsException.Reason.UNMATCHING_SIGNATURES);
            }
            if (BundleTransactionStatus.COMPLETE.equals(existingBundle.getStatus())) {
                throw new ReleaseBundleAlreadyExistsException(
                        ReleaseBundleAlreadyExistsException.Reason.ALREADY_COMPLETED);
            }
        }

        // The id is taken from the existing record or, for a new bundle, from artifactsBundle
        // after createNewBundle has stored it. This ties the copy task to the DB row.
        releaseBundleModel.setBundleId(existingBundle == null ? artifactsBundle.getId() : existingBundle.getId());
        // The copy is only scheduled here, so a returned status does not mean the artifacts are in
        // place. The elapsed time logged below covers validation, the record setup and the
        // scheduling.
        releaseBundleService.copyBundleArtifactsAsync(
                releaseBundleModel, sourceReleaseBundleRequest.getStoringRepo(), artifactMapping);
        String bundlePath = String.join("/", sourceReleaseBundleRequest.getStoringRepo(), releaseBundleModel.getName(),
                releaseBundleModel.getVersion());
        long end = System.currentTimeMillis();
        log.info("Storing source release bundle {}:{} completed in {} ms",
                releaseBundleModel.getName(), releaseBundleModel.getVersion(), (end - start));
        return new Pair<>(bundlePath, returnedStatus);
    }

    /**
     * Returns the bundle's storing repo, or "release-bundles" when the record has none. Null is
     * returned only when the DAO throws SQLException; the error is logged, so callers get null
     * rather than an exception for a failed lookup.
     */
    @Override
    public String getStoringRepo(String name, String version, BundleType bundleType) {
        try {
            String storingRepo = artifactsBundleDao.getStoringRepo(name, version, bundleType);
            return storingRepo == null ? "release-bundles" : storingRepo;
        } catch (SQLException e) {
            log.error("Failed to get storing repo for bundle {}:{} ", name, version, e);
        }
        return null;
    }

    /**
     * Lists the artifacts linked to the bundle name, version and type through an eager AQL query.
     * The query selects only size, path, name, creator and repo, and sorts by name ascending. Rows
     * are then mapped by toInternalModelList.
     */
    @Override
    public List<ReleaseArtifactInternalModel> getReleaseArtifactsUsingAql(String bundleName, String bundleVersion,
            BundleType bundleType) {
        AqlApiItem aql = AqlApiItem.createWithEmptyResults().filter(
                AqlApiItem.and(
                        AqlApiItem.releaseArtifact().release().name().equal(bundleName),
                        AqlApiItem.releaseArtifact().release().version().equal(bundleVersion),
                        AqlApiItem.releaseArtifact().release().bundleType().equal(bundleType.name()))
        ).include(
            AqlApiItem.size(),
                AqlApiItem.path(),
                AqlApiItem.name(),
                AqlApiItem.createdBy(),
                AqlApiItem.repo()).addSortElement(
                        AqlApiItem.name()).asc();

        AqlEagerResult<AqlItem> queryResult = aqlService.executeQueryEager(aql);
        return toInternalModelList(queryResult);
    }

    /**
     * Each row's repo key and relative path are combined into one repo path string. Name, size and
     * creator are copied as they are.
     */
    private List<ReleaseArtifactInternalModel> toInternalModelList(AqlEagerResult<AqlItem> queryResult) {
        return queryResult.getResults().stream().map(aqlItem -> {
            ReleaseArtifactInternalModel model = new ReleaseArtifactInternalModel();
            model.setCreatedBy(aqlItem.getCreatedBy());
            model.setName(aqlItem.getName());
            model.setPath(RepoPathFactory.create(aqlItem.getRepo(), aqlItem.getPath()).toPath());
            model.setSize(aqlItem.getSize());
            return model;
        }).collect(Collectors.toList());
    }

    /**
     * The list of missing sources is capped at 100 entries so that the error message stays
     * bounded. Any missing entry raises IllegalArgumentException naming those paths.
     */
    private void assertAllSourceArtifactsExist(Map<String, String> artifactMapping) {
        log.debug("Asserting all source artifact exist.");
        List<String> notExistSources = artifactMapping.values().stream()
                .map(RepoPathFactory::create)
                .filter(repoPath -> !repoService.exists(repoPath))
                .limit(100)
                .map(RepoPath::toPath)
                .collect(Collectors.toList());
        if (CollectionUtils.notNullOrEmpty(notExistSources)) {
            String errorMsg = "Can't store source release bundle: The following source artifacts are missing - [" +
                    String.join(", ", notExistSources) + "]";
            log.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
    }

    /**
     * Each artifact path gets the storing repo, bundle name and version as a prefix and is checked
     * with the storing repo's accepts. Up to 100 rejected paths are reported in an
     * IllegalArgumentException. The repo lookup relies on createReleaseBundlesRepoIfNotExist
     * having run first for the same key.
     */
    private void assertAllTargetArtifactsAccepted(ReleaseBundleModel releaseBundleModel) {
        log.debug("Asserting all target artifacts are accepted.");
        ReleaseBundlesRepo repo = repoService.releaseBundleRepositoryByKey(releaseBundleModel.getStoringRepo());
        List<String> rejectedPaths = releaseBundleModel.getArtifacts().stream()
                .map(ReleaseArtifact::getRepoPath)
                .map(path -> addBundlePrefix(path, releaseBundleModel))
                .map(RepoPathFactory::create)
                .filter(repoPath -> !repo.accepts(repoPath))
                .limit(100)
                .map(RepoPath::toPath)
                .collect(Collectors.toList());

        if (CollectionUtils.notNullOrEmpty(rejectedPaths)) {
            String errorMsg = "Can't store source release bundle: The following artifacts are rejected by repo - [" +
                    String.join(", ", rejectedPaths) + "]";
            log.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
    }

    /**
     * Example: storing repo "release-bundles", name "app", version "1.0" and path "libs/a.jar"
     * give "release-bundles/app/1.0/libs/a.jar". fetchBundleNodesOriginalDetails and persistBundle
     * join their keys in the same order.
     */
    private String addBundlePrefix(String path, ReleaseBundleModel releaseBundleModel) {
        return String.join("/", releaseBundleModel.getStoringRepo(), releaseBundleModel.getName(),
                releaseBundleModel.getVersion(), path);
    }

    /**
     * There are three outcomes. An existing release bundles repo is reused, a free key creates a
     * new one, and a key already held by any other repo type throws
     * InvalidReleaseBundleRepoException.
     */
    private void createReleaseBundlesRepoIfNotExist(String repoKey) {
        Repo repo = repoService.repositoryByKey(repoKey);
        if (repo instanceof ReleaseBundlesRepo) {
            return;
        }

        if (repo == null) {
            createReleaseBundlesRepo(repoKey);
            return;
        }

        throw new InvalidReleaseBundleRepoException();
    }

    /**
     * Adds a descriptor with only its type and key set to a mutable copy of the central config.
     * Saving with reload makes the new repo available to later repository lookups.
     */
    private void createReleaseBundlesRepo(String repoKey) {
        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        ReleaseBundlesRepoDescriptor releaseBundlesRepoDescriptor = new ReleaseBundlesRepoDescriptor();
        releaseBundlesRepoDescriptor.setType(RepoType.ReleaseBundles);
        releaseBundlesRepoDescriptor.setKey(repoKey);
        mutableDescriptor.addReleaseBundlesRepository(releaseBundlesRepoDescriptor);
        centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor);
    }

    /**
     * Parses the compact JWS and verifies it against the trusted key named by its kid header. Only
     * after that are the payload bytes mapped to the model. The JWS signature part is stored on
     * the model, and the later duplicate and transaction comparisons use it. Malformed input
     * raises ParseException; an unknown or failing key raises BadRequestException.
     */
    private ReleaseBundleModel getAndValidateBundle(String signedJwsBundle) throws ParseException, IOException {
        SignedJWT signedJWT = SignedJWT.parse(signedJwsBundle);
        String keyID = signedJWT.getHeader().getKeyID();
        verifyReleaseBundleSignature(signedJwsBundle, keyID);
        ReleaseBundleModel releaseBundleModel =
                mapper.readValue(signedJWT.getPayload().toBytes(), ReleaseBundleModel.class);
        releaseBundleModel.setSignature(signedJWT.getSignature().toString());
        return releaseBundleModel;
    }

    /**
     * A bundle without an artifact list passes. Otherwise each distinct repo key is checked once,
     * and the first missing one stops the loop with BadRequestException.
     */
    private void validateAllTargetReposExist(ReleaseBundleModel releaseBundleModel) {
        if (releaseBundleModel.getArtifacts() == null) {
            return;
        }

        Set<String> repoKeys = getRepoKeys(releaseBundleModel.getArtifacts());

        for (String repoKey : repoKeys) {
            validateTargetRepoExist(repoKey);
        }
    }

    /**
     * The repo key is the first segment of each artifact's repo path. The set drops duplicates, so
     * "libs/a.jar" and "libs/b.jar" lead to a single check for "libs".
     */
    private Set<String> getRepoKeys(List<ReleaseArtifact> artifacts) {
        Set<String> repoKeys = Sets.newHashSet();
        artifacts.forEach(artifact -> repoKeys.add(RepoPathFactory.create(artifact.getRepoPath()).getRepoKey()));
        return repoKeys;
    }

    /**
     * A null default deployment repo and a DoesNotExistException both become BadRequestException.
     * The exception's own message is kept for the client in the second case.
     */
    private void validateTargetRepoExist(String repoKey) {
        try {
            if (repoService.getDefaultDeploymentRepoKey(repoKey) == null) {
                throw new BadRequestException("Unable to find repo " + repoKey);
            }
        } catch (DoesNotExistException e) {
            log.debug("", e);
            throw new BadRequestException(e.getMessage());
        }
    }

    /**
     * The record is created first, then the blob. The blob row is keyed by the id that
     * artifactsBundle carries once its record is stored.
     */
    private void createNewBundle(DBArtifactsBundle artifactsBundle, String signedJwsBundle) throws SQLException {
        artifactsBundleDao.create(artifactsBundle);
        bundleBlobsDao.create(signedJwsBundle, artifactsBundle.getId());
    }

    /**
     * A false result from the service is treated the same as a completed bundle and rejected with
     * ALREADY_COMPLETED.
     */
    private void redistributeBundle(DBArtifactsBundle bundle) {
        boolean updated = releaseBundleService.redistributeBundle(bundle.getId());
        if (!updated) {
            throw new ReleaseBundleAlreadyExistsException(ReleaseBundleAlreadyExistsException.Reason.ALREADY_COMPLETED);
        }
    }

    /**
     * Synchronous close: reads the stored model for the path and requires an active status. It
     * then validates and moves every artifact in the calling thread; any failure propagates as
     * BadRequestException.
     */
    @Override
    public void closeBundleTransaction(String transactionPath) {
        log.debug("getting release bundle model for bundle transaction path: {}", transactionPath);
        ReleaseBundleModel releaseBundleModel = readReleaseBundleModel(transactionPath);
        checkTransactionIsActive(transactionPath, releaseBundleModel);
        validateAndMoveArtifacts(transactionPath, releaseBundleModel);
    }

    /**
     * Works from the stored status. INPROGRESS is switched to CLOSE_INPROGRESS in the DB before
     * the move task is submitted, so a repeated call sees CLOSE_INPROGRESS and returns it without
     * starting another task. COMPLETE throws AlreadyClosedException, and any other status is
     * reported as FAILED. On VfsException, ExecutionException or SQLException, the DB status goes
     * back to INPROGRESS so the close can be retried, and then BadRequestException is thrown.
     */
    @Override
    @NonNull
    public CloseTransactionStatusResponse closeBundleTransactionAsync(@NonNull String transactionPath, @Nullable Integer syncWaitTimeSecs) {
        // Declared outside the try so the catch blocks can reset the status. If reading the model
        // failed, it stays null and no reset is attempted.
        ReleaseBundleModel releaseBundleModel = null;
        int totalArtifacts;
        BundleTransactionStatus status;
        try {
            releaseBundleModel = readReleaseBundleModel(transactionPath);
            totalArtifacts = releaseBundleModel.getArtifacts().size();
            if (releaseBundleModel.getStatus().equals(BundleTransactionStatus.INPROGRESS.name())) {
                artifactsBundleDao.setBundleStatus(releaseBundleModel.getName(), releaseBundleModel.getVersion(),
                        BundleType.TARGET, BundleTransactionStatus.CLOSE_INPROGRESS);
                // ExecutionException reaches the catch below only when the task failed inside the
                // optional wait window. Failures after that window stay inside the background
                // task.
                status = executeAsyncCloseTransaction(transactionPath, syncWaitTimeSecs, releaseBundleModel);
            } else if (releaseBundleModel.getStatus().equals(BundleTransactionStatus.COMPLETE.name())) {
                throw new AlreadyClosedException("Transaction " + transactionPath + " is already closed");
            } else {
                if (releaseBundleModel.getStatus().equals(BundleTransactionStatus.CLOSE_INPROGRESS.name())) {
                    log.info("Close transaction is already in progress for transactionPath {}", transactionPath);
                    status = BundleTransactionStatus.CLOSE_INPROGRESS;
                } else {
                    status = BundleTransactionStatus.FAILED;
                }
            }
        } catch (VfsException | ExecutionException e) {
            log.error("Could not close bundle transaction", e);
            setBundleStatusWithRetries(releaseBundleModel, BundleTransactionStatus.INPROGRESS, e.getMessage());
            throw new BadRequestException("Could not close bundle transaction due to " + e.getMessage());
        } catch (SQLException e) {
            log.error("Could not close bundle transaction", e);
            setBundleStatusWithRetries(releaseBundleModel, BundleTransactionStatus.INPROGRESS, e.getMessage());
            throw new BadRequestException("Could not close bundle transaction. see logs for further details");
        }
        // The third value is the bundle's total artifact count, not the number already moved.
        return new CloseTransactionStatusResponse(status, null, totalArtifacts);
    }

    /**
     * Logs the message and resets the status only when a model was read, because the name and
     * version that identify the row come from the model.
     */
    private void setBundleStatusWithRetries(@Nullable ReleaseBundleModel releaseBundleModel,
            @NonNull BundleTransactionStatus status, @Nullable String message) {
        log.error("Could not close bundle transaction. {}", message);
        if (releaseBundleModel != null) {
            releaseBundleService.setBundleStatusWithRetries(releaseBundleModel.getName(),
                    releaseBundleModel.getVersion(), status, BundleType.TARGET);
        }
    }

    /**
     * Submits validateAndMoveArtifacts to the shared executor. With no wait time it returns
     * CLOSE_INPROGRESS at once. With syncWaitTimeSecs it blocks up to that many seconds: it
     * reports COMPLETE if the task finished, CLOSE_INPROGRESS on timeout or interrupt, and lets
     * the ExecutionException of a failed task propagate. Example: a 10-second wait with a 3-second
     * move gives COMPLETE; a 30-second move gives CLOSE_INPROGRESS while the move keeps running.
     */
    @NonNull
    private BundleTransactionStatus executeAsyncCloseTransaction(@NonNull String transactionPath,
            @Nullable Integer syncWaitTimeSecs, @NonNull ReleaseBundleModel releaseBundleModel)
            throws ExecutionException {
        BundleTransactionStatus status;
        Future asyncCloseTask = executor.submit(() -> validateAndMoveArtifacts(transactionPath, releaseBundleModel));
        status = BundleTransactionStatus.CLOSE_INPROGRESS;
        if (syncWaitTimeSecs != null) {
            try {
                asyncCloseTask.get(syncWaitTimeSecs, TimeUnit.SECONDS);
                status = BundleTransactionStatus.COMPLETE;
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
                // Sets the interrupt flag again after get consumed it, so code further up the
                // stack can still see that the thread was interrupted.
                Thread.currentThread().interrupt();
            } catch (TimeoutException e) {
                log.debug("Close transaction is not finished after {} seconds, will keep running in the background", syncWaitTimeSecs);
                status = BundleTransactionStatus.CLOSE_INPROGRESS;
            }
        }
        return status;
    }

    /**
     * Reports the status stored with the bundle, reading a null status as INPROGRESS, along with
     * the artifact count. Each call re-reads the blob and checks its signature through
     * readReleaseBundleModel.
     */
    @NonNull
    @Override
    public CloseTransactionStatusResponse checkCloseTransactionStatus(@NonNull String transactionPath) {
        ReleaseBundleModel releaseBundleModel = readReleaseBundleModel(transactionPath);
        BundleTransactionStatus status = releaseBundleModel.getStatus() == null
                ? BundleTransactionStatus.INPROGRESS
                : BundleTransactionStatus.valueOf(releaseBundleModel.getStatus());
        return new CloseTransactionStatusResponse(status, null, releaseBundleModel.getArtifacts().size());
    }

    @Override
    public BundlesResponse getAllBundles(BundleType bundleType) {
        return releaseBundleSearchService.getBundles(bundleType);
    }

    @Override
    public BundlesResponse getCompletedBundlesLastVersion(ReleaseBundleSearchFilter filter) {
        return releaseBundleSearchService.getFilteredBundles(filter);
    }

    @Override
    public BundleVersionsResponse getBundleVersions(ReleaseBundleSearchFilter filter) {
        return releaseBundleSearchService.getFilterBundleVersions(filter);
    }

    @Override
    public BundleVersionsResponse getBundleVersions(String bundleName, BundleType bundleType) {
        return releaseBundleSearchService.getBundleVersions(bundleName, bundleType);
    }

    /**
     * Bundle names are resolved by the security request handler from the repos and the include and
     * exclude patterns, then wrapped in the response unchanged.
     */
    @Override
    public BundlesNamesResponse getBundlesByReposAndPatterns(
            List<String> repos, List<String> includePatterns, List<String> excludePattern) {
        List<String> bundlesNames =
                restSecurityRequestHandlerV2.getReleaseBundlesByReposAndPatterns(repos, includePatterns, excludePattern);
        return new BundlesNamesResponse(bundlesNames);
    }

    /**
     * Permission checks treat a bundle as the path <name>/<version> inside its storing repo. For
     * example, "release-bundles", "app" and "1.0" give path "app/1.0" in repo "release-bundles".
     */
    private RepoPath getBundleRepoPath(String repo, String name, String version) {
        return RepoPathFactory.create(repo, name + "/" + version);
    }

    /**
     * Returns the decoded JSON payload of the stored JWS after the permission checks in
     * getBundleBlob. A blob that fails to parse, or a null blob, yields null.
     */
    @Override
    public String getBundleJson(String bundleName, String bundleVersion, BundleType bundleType) {
        String bundleBlobJws = getBundleBlob(bundleName, bundleVersion, bundleType);
        if (StringUtils.isNotBlank(bundleBlobJws)) {
            try {
                SignedJWT signedJWT = SignedJWT.parse(bundleBlobJws);
                return signedJWT.getPayload().toString();
            } catch (ParseException e) {
                log.error("Failed to parse bundle blob ", e);
            }
        }
        return null;
    }

    /**
     * Uses the same lookup and permission checks as getBundleJson, but returns the full compact
     * JWS string.
     */
    @Override
    public String getBundleSignedJws(String bundleName, String bundleVersion, BundleType bundleType) {
        return getBundleBlob(bundleName, bundleVersion, bundleType);
    }

    /**
     * Exports every stored blob, grouped by bundle type, into a directory per type under the
     * export base dir. When there are no bundles, nothing is written and no directories are
     * created. A DB failure is reported to the status holder instead of being thrown.
     */
    @Override
    public void exportTo(ExportSettings settings) {
        MutableStatusHolder statusHolder = settings.getStatusHolder();
        try {
            Map<BundleType, Map<Long, Pair<String, String>>> idsForExport = bundleBlobsDao.getAllBlobIdsForExport();
            if (idsForExport.isEmpty()) {
                statusHolder.debug("No release bundles found. Nothing to export.", log);
                return;
            }
            for (Map.Entry<BundleType, Map<Long, Pair<String, String>>> entry: idsForExport.entrySet()) {
                exportBundles(entry.getValue(), entry.getKey(), settings);
            }
        } catch (SQLException e) {
            log.error("Failed to export bundles ", e);
            statusHolder.error("Failed to read bundles", e, log);
        }
    }

    private void exportBundles(Map<Long, Pair<String, String>> bundles, BundleType type, ExportSettings settings)
            throws SQLException {
        File bundlesDir = BundleType.TARGET.equals(type)
                ? new File(settings.getBaseDir(), BUNDLES_DIR_NAME)
                : new File(settings.getBaseDir(), SOURCE_BUNDLES_DIR_NAME);
        // A directory that cannot be created stops the export for this bundle type only. The
        // failure is already on the status holder.
        if (!createdDir(settings, bundlesDir)) {
            return;
        }

        for (Map.Entry<Long, Pair<String, String>> entry: bundles.entrySet()) {
            Long blobId = entry.getKey();
            Pair<String, String> nameAndVersion = entry.getValue();
            String bundleNameVersion = nameAndVersion.getFirst() + '_' + nameAndVersion.getSecond();
            // the blob id is part of the file name
            String fileName = bundleNameVersion + "_" + blobId.toString();
            File blobFile = new File(bundlesDir, fileName);
            String blobForExport = bundleBlobsDao.getBundleBlobDataById(blobId);
            exportBlob(settings, blobFile, blobForExport);
            if (BundleType.SOURCE.equals(type)) {
                // Source bundles also need their DB record, because the storing repo and the
                // bundle id for node lookup come from it.
                DBArtifactsBundle artifactsBundle = artifactsBundleDao.getArtifactsBundle(nameAndVersion.getFirst(), nameAndVersion.getSecond(), BundleType.SOURCE);
                Map<String, String> bundleNodesOriginalDetails = fetchBundleNodesOriginalDetails(nameAndVersion, artifactsBundle);
                exportReleaseBundleMetadata(settings, blobFile, artifactsBundle.getStoringRepo(), bundleNodesOriginalDetails);
            }
        }
    }

    /**
     * Keys have the form <storingRepo>/<name>/<version>/<node repo path>, the same key
     * persistBundle builds on import, so details can be re-attached node by node. Nodes without
     * details are left out of the map.
     */
    private Map<String, String> fetchBundleNodesOriginalDetails(final Pair<String, String> nameAndVersion,
            final DBArtifactsBundle bundle) throws SQLException {
        List<BundleNode> bundleNodes = artifactsBundleDao.getBundleNodes(bundle.getId());
        Map<String, String> bundleNodesOriginalDetails = new HashMap<>();
        bundleNodes.forEach(bundleNode -> {
            String originalFileDetails = bundleNode.getOriginalFileDetails();
            if (originalFileDetails != null) {
                String pathKey = String.join("/", bundle.getStoringRepo(), nameAndVersion.getFirst(), nameAndVersion.getSecond(), bundleNode.getRepoPath());
                bundleNodesOriginalDetails.put(pathKey, originalFileDetails);
            }
        });
        return bundleNodesOriginalDetails;
    }

    /**
     * A write failure is reported to the status holder, with the stack trace at debug, and does
     * not stop the export of the remaining bundles.
     */
    private void exportBlob(ExportSettings settings, File blobFile, String blob) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(blobFile)) {
            IOUtils.write(blob.getBytes(), fileOutputStream);
        } catch (IOException e) {
            String msg = String.format("Failed to create %s.", blobFile.getName());
            settings.getStatusHolder().error(msg, log);
            log.debug("", e);
        }
    }

    /**
     * The metadata file is named by appending METADATA_SUFFIX to the blob file's absolute path.
     * getBundleMetadata uses the same rule to find it on import. Write failures are reported but
     * not thrown.
     */
    private void exportReleaseBundleMetadata(ExportSettings settings, File blobFile, String storingRepo,
                                             Map<String, String> bundleNodesOriginalDetails) {
        File metadataFile = new File(blobFile.getAbsolutePath() + METADATA_SUFFIX);
        try (FileOutputStream fileOutputStream = new FileOutputStream(metadataFile)) {
            ReleaseBundleMetaData rbMetadata = new ReleaseBundleMetaData(storingRepo, bundleNodesOriginalDetails);
            log.debug("Exporting release bundle metadata {}", rbMetadata);
            IOUtils.write(JsonUtil.jsonToString(rbMetadata).getBytes(), fileOutputStream);
        } catch (IOException e) {
            String msg = String.format("Failed to create %s.", metadataFile.getName());
            settings.getStatusHolder().error(msg, log);
            log.debug("", e);
        }
    }

    /**
     * With incremental export an existing directory is deleted first, so it holds only this run's
     * files. If the delete fails, that is only logged and the old directory is reused. Returns
     * false only when the directory is still missing and mkdirs fails.
     */
    private boolean createdDir(ExportSettings settings, File dirToCreate) {
        if (dirToCreate.exists() && settings.isIncremental()) {
            if (!FileUtils.deleteQuietly(dirToCreate)) {
                log.error("Failed to delete export directory '{}'", dirToCreate.getAbsolutePath());
            }
        }
        if (!dirToCreate.exists() && !dirToCreate.mkdirs()) {
            settings.getStatusHolder().error("Failed to create dir '" + dirToCreate.getAbsolutePath() + "'", log);
            return false;
        }
        return true;
    }

    /**
     * Source bundles are imported before target bundles. Each directory is optional, and a missing
     * one is reported as a status and skipped.
     */
    @Override
    public void importFrom(ImportSettings settings) {
        MutableStatusHolder status = settings.getStatusHolder();
        status.status("Beginning release bundles import", log);
        importBundle(status, settings, true);
        importBundle(status, settings, false);
    }

    /**
     * Every regular file other than a metadata file is treated as one blob whose first line holds
     * the whole JWS. Errors are caught per file, so one bad file does not stop the rest. An empty
     * file fails at get(0) and is reported the same way.
     */
    private void importBundle(MutableStatusHolder status, ImportSettings settings, boolean isSourceBundle) {
        File bundleBlobsDir = isSourceBundle
                ? new File(settings.getBaseDir(), SOURCE_BUNDLES_DIR_NAME)
                : new File(settings.getBaseDir(), BUNDLES_DIR_NAME);
        if (!bundleBlobsDir.isDirectory()) {
            status.status("can't find artifact "
                    + (isSourceBundle ? "source" : "target") + " bundles dir. skipping bundles import", log);
            return;
        }

        File[] files = bundleBlobsDir.listFiles();
        if (files == null || files.length == 0) {
            status.status("can't find artifact bundles files. skipping bundles import", log);
            return;
        }

        for (File blobFile : files) {
            try {
                if (blobFile.isDirectory() || blobFile.getName().endsWith(METADATA_SUFFIX)) {
                    continue;
                }
                status.debug("Reading bundle blobs import file from: " + blobFile.getAbsolutePath(), log);
                List<String> stringList;
                try (FileInputStream blobInputStream = new FileInputStream(blobFile)) {
                    stringList = IOUtils.readLines(blobInputStream, StandardCharsets.UTF_8);
                }
                if (isSourceBundle) {
                    // Source bundles need their metadata sibling. If it is missing, IOException is
                    // thrown and this file is skipped through the catch below.
                    ReleaseBundleMetaData bundleMetadata = getBundleMetadata(blobFile, mapper);
                    persistBundle(stringList.get(0), status, true, bundleMetadata);
                } else {
                    persistBundle(stringList.get(0), status, false, null);
                }
            } catch (Exception e) {
                status.error("Failed to read release bundles from: " + blobFile.getAbsolutePath(), e, log);
            }
        }
    }

    /**
     * The metadata is read from the blob file's absolute path plus METADATA_SUFFIX, mirroring
     * exportReleaseBundleMetadata.
     */
    private ReleaseBundleMetaData getBundleMetadata(File blobFile, ObjectMapper mapper) throws IOException {
        File metadataFile = new File(blobFile.getAbsolutePath() + METADATA_SUFFIX);
        return mapper.readValue(metadataFile, ReleaseBundleMetaData.class);
    }

    public void deleteAllBundles() {
        releaseBundleService.deleteAllBundles();
    }

    /**
     * Rebuilds a bundle from an exported JWS. It verifies the signature again and stores the
     * record as COMPLETE with the storing repo from the metadata, which is null for target
     * bundles. It then stores the blob and links each artifact to an existing node. Any failure,
     * including an artifact without a node, is reported to the status holder; rows created before
     * the failure are not removed here.
     */
    private void persistBundle(String jwsBlob,
                               MutableStatusHolder status,
                               boolean sourceBundles,
                               ReleaseBundleMetaData releaseBundleMetaData) {

        try {
            log.debug("persisting release bundle {}, releaseBundleMetaData={}", sourceBundles, releaseBundleMetaData);
            String storingRepo = releaseBundleMetaData == null ? null : releaseBundleMetaData.getStoringRepo();
            ReleaseBundleModel releaseBundleModel = getReleaseBundleModel(jwsBlob);
            releaseBundleModel.setType(sourceBundles ? BundleType.SOURCE.name() : BundleType.TARGET.name());
            DBArtifactsBundle artifactsBundle = DBArtifactsBundle.buildFrom(releaseBundleModel);
            // Imported bundles are marked COMPLETE, so they are never treated as open transactions
            // by the close methods.
            artifactsBundle.setStatus(BundleTransactionStatus.COMPLETE);
            artifactsBundle.setStoringRepo(storingRepo);
            artifactsBundleDao.create( artifactsBundle);
            long newBundleId = artifactsBundle.getId();
            bundleBlobsDao.create(jwsBlob, newBundleId);

            for (ReleaseArtifact artifact : releaseBundleModel.getArtifacts()) {
                RepoPath repoPath = getArtifactPath(sourceBundles, storingRepo, releaseBundleModel, artifact);
                NodePath path = NodePath.fromRepoPath(repoPath);
                long nodeId = nodesDao.getNodeId(path);
                // A node id of -1 means no node exists at that path. The artifacts must already be
                // in storage before their bundles are imported.
                if (nodeId == -1) {
                    throw new IllegalArgumentException("Node not found for repo path " + repoPath.toPath());
                }

                BundleNode bundleNode = new BundleNode();
                bundleNode.setBundleId(newBundleId);
                bundleNode.setNodeId(nodeId);
                bundleNode.setRepoPath(repoPath.toPath());
                if (releaseBundleMetaData != null) {
                    Map<String, String> originalNodeComponentDetails =
                            releaseBundleMetaData.getOriginalNodeComponentDetails();
                    if (originalNodeComponentDetails != null) {
                        // Uses the same key format as fetchBundleNodesOriginalDetails on export,
                        // so a node gets back the details it had when exported. A missing key sets
                        // null.
                        String artifactKey = String.join("/", artifactsBundle.getStoringRepo(),
                                artifactsBundle.getName(), artifactsBundle.getVersion(), repoPath.toPath());
                        bundleNode.setOriginalFileDetails(originalNodeComponentDetails.get(artifactKey));
                    }
                }
                artifactsBundleDao.create(bundleNode);
            }
        } catch (Exception e) {
            status.error("Failed to persist release bundle. see logs for further details", e, log);
        }
    }

    /**
     * Source bundle artifacts live under <storingRepo>/<name>/<version>/<artifact path>, using
     * "release-bundles" when the metadata names no repo. Target artifacts use their own repo path.
     * Example: name "app", version "1.0" and artifact "libs/a.jar" in a source bundle resolve to
     * path "app/1.0/libs/a.jar" in repo "release-bundles".
     */
    private RepoPath getArtifactPath(boolean sourceBundles,
                                     String storingRepo,
                                     ReleaseBundleModel releaseBundleModel,
                                     ReleaseArtifact artifact) {

        if (sourceBundles) {
            if (storingRepo == null) {
                storingRepo = "release-bundles";
            }
            return RepoPathFactory.create(storingRepo, String.join("/",
                    releaseBundleModel.getName(), releaseBundleModel.getVersion(),
                    artifact.getRepoPath()));
        }

        return RepoPathFactory.create(artifact.getRepoPath());
    }

    /**
     * A missing or blank blob gives NotFoundException. If the caller can read the bundle path, the
     * data is returned; otherwise throwForbiddenErrorMessage throws 404 or 403 depending on
     * config. SQLException is logged and leads to null.
     */
    private String getBundleBlob(String bundleName, String bundleVersion, BundleType bundleType) {
        try {
            DBBundleBlobsResult bundleBlobData = bundleBlobsDao.getBundleBlobData(bundleName, bundleVersion, bundleType);
            if (bundleBlobData == null || StringUtils.isBlank(bundleBlobData.getData())) {
                throw new NotFoundException("Bundle not found");
            }
            if (authorizationService.canRead(
                    getBundleRepoPath(bundleBlobData.getStoringRepo(), bundleName, bundleVersion))) {
                return bundleBlobData.getData();
            }
            throwForbiddenErrorMessage(bundleName, bundleVersion, "blob");
        } catch (SQLException e) {
            log.error("Failed to fetch bundle blob ", e);
        }
        return null;
    }

    /**
     * Resolves the name and version from the transaction path, then loads the TARGET record and
     * its blob. It verifies the blob's signature and compares it with the one stored when the
     * transaction was created. The returned model carries the DB id and status, which the close
     * methods rely on. DB, lookup and parse failures all surface as BadRequestException.
     */
    private ReleaseBundleModel readReleaseBundleModel(String transactionPath) {
        try {
            DBArtifactsBundle artifactsBundle;
            String jwsString;
            try {
                BundleNameVersionResolver bundleIdentifier = new BundleNameVersionResolver(transactionPath);
                artifactsBundle = artifactsBundleDao.getArtifactsBundle(
                        bundleIdentifier.getBundleName(), bundleIdentifier.getBundleVersion(), BundleType.TARGET);
                checkTransactionExists(transactionPath, artifactsBundle);
                jwsString = bundleBlobsDao.getBundleBlobData(artifactsBundle.getId());
            } catch (SQLException e) {
                String msg = "Could not close transaction please check the logs for further details";
                log.error(msg, e);
                throw new BadRequestException(msg);
            } catch (IllegalArgumentException e) {
                log.debug("Failed to read release bundle", e);
                throw new BadRequestException(e.getMessage());
            }

            // The blob's signature part is compared with the record's below, so a blob that no
            // longer matches its record is refused before any artifact is touched.
            SignedJWT signedJWT = SignedJWT.parse(jwsString);
            ReleaseBundleModel releaseBundleModel = getReleaseBundleModel(jwsString);

            if (!artifactsBundle.getSignature().equals(signedJWT.getSignature().toString())) {
                log.debug("Signatures mismatch for release bundles {}/{}", artifactsBundle.getName(), artifactsBundle.getVersion());
                throw new BadRequestException("Bundle signature has changed");
            }
            releaseBundleModel.setBundleId(artifactsBundle.getId());
            releaseBundleModel.setStatus(artifactsBundle.getStatus().name());
            return releaseBundleModel;
        } catch (ParseException | IOException e) {
            log.error("Caught exception while trying to verify transaction ", e);
            throw new BadRequestException("Failed to verify bundle transaction");
        }
    }

    /**
     * Performs the same trusted-key verification as getAndValidateBundle, but maps the payload
     * from its string form. The stored signature is the JWS signature part.
     */
    private ReleaseBundleModel getReleaseBundleModel(String jwsString) throws IOException, ParseException {
        SignedJWT signedJWT = SignedJWT.parse(jwsString);
        String keyID = signedJWT.getHeader().getKeyID();
        verifyReleaseBundleSignature(jwsString, keyID);

        String bundleJson = signedJWT.getPayload().toString();

        ReleaseBundleModel bundleModel = mapper.readValue(bundleJson.getBytes(), ReleaseBundleModel.class);
        bundleModel.setSignature(signedJWT.getSignature().toString());
        return bundleModel;
    }

    /**
     * Verification passes only when a trusted key with the given id exists and jwsService accepts
     * the JWS with that key's bytes. An unknown key, a failed check or a CryptoRuntimeException
     * all end in BadRequestException. The message tells a missing key apart from a failed check.
     */
    @Override
    public void verifyReleaseBundleSignature(String jwsString, String keyID) {
        String errorMessage = "Failed to verify jws signature with key id " + keyID;
        boolean verified = false;
        try {
            Optional<TrustedKey> trustedKeyById = trustedKeysService.findTrustedKeyById(keyID);
            if (!trustedKeyById.isPresent()) {
                errorMessage = "Could not find public gpg trusted key with id " + keyID;
            } else {
                verified = jwsService.verifyJwsSignature(trustedKeyById.get().getTrustedKey().getBytes(), jwsString);
            }
        } catch (CryptoRuntimeException e) {
            log.error("Caught exception while trying to verify jws signature ", e);
        }
        if (!verified) {
            throw new BadRequestException(errorMessage);
        }
    }

    private void checkTransactionExists(@NonNull String transactionPath, @Nullable DBArtifactsBundle artifactsBundle) {
        if (artifactsBundle == null) {
            throw new BadRequestException("Transaction not found for transaction path - " + transactionPath);
        }
    }

    /**
     * INPROGRESS and CLOSE_INPROGRESS both count as active. Any other stored status, such as
     * COMPLETE or FAILED, is reported as already closed.
     */
    private void checkTransactionIsActive(@NonNull String transactionPath, @NonNull ReleaseBundleModel artifactsBundle) {
        if (!(artifactsBundle.getStatus().equals(BundleTransactionStatus.INPROGRESS.name()) || artifactsBundle.getStatus().equals(BundleTransactionStatus.CLOSE_INPROGRESS.name()))) {
            throw new AlreadyClosedException("Transaction " + transactionPath + " is already closed");
        }
    }

    /**
     * An artifact's upload location is the transaction path joined with its repo path, so
     * "_intransit/app/1.0" and "libs/a.jar" give "_intransit/app/1.0/libs/a.jar", which moves to
     * "libs/a.jar". Each artifact is checked against its checksum, given its bundle properties,
     * moved or merged, and linked to the bundle as a node. The transaction is closed in the DB
     * only after every artifact succeeded; an exception midway leaves earlier artifacts already
     * moved.
     */
    private void validateAndMoveArtifacts(String transactionPath, ReleaseBundleModel releaseBundleModel) {
        try {
            log.debug("Validating and moving Artifacts for release bundle: {}/{}, tx path: {}",
                    releaseBundleModel.getName(), releaseBundleModel.getVersion(), transactionPath);
            long artifactsBundleId = releaseBundleModel.getBundleId();
            for (ReleaseArtifact artifact : releaseBundleModel.getArtifacts()) {
                String internalTransactionArtifactTmpPath = Joiner.on("/").join(transactionPath, artifact.getRepoPath());
                RepoPath internalTmpRepoPath = RepoPathFactory.create(internalTransactionArtifactTmpPath);
                RepoPath targetRepoPath = RepoPathFactory.create(artifact.getRepoPath());
                validateArtifact(artifact, internalTmpRepoPath);
                attachArtifactProperties(artifact, internalTmpRepoPath);
                moveArtifactToTargetPath(internalTmpRepoPath, targetRepoPath, artifact);
                releaseBundleService.createBundleNode(artifactsBundleId, targetRepoPath, null);
            }
            artifactsBundleDao.closeTransaction(transactionPath);
        } catch (SQLException e) {
            log.error("Could not close bundle transaction ", e);
            throw new BadRequestException("Could not close bundle transaction. see logs for further details");
        }
    }

    /**
     * Each bundle property key becomes a Property, and all its values are added at once on the
     * temporary path. They then travel with the move, or are merged by mergeProps when the target
     * already exists.
     */
    private void attachArtifactProperties(ReleaseArtifact artifact, RepoPath tmpRepoPath) {
        artifact.getProps().forEach(artifactProperty -> {
            Property property = new Property(artifactProperty.getKey());
            List<String> valuesList = artifactProperty.getValues();
            String[] values = valuesList.toArray(new String[0]);
            propertiesService.addProperty(tmpRepoPath, null, property, values);
        });
    }

    /**
     * If the target already exists, handleFileExists deals with it. Otherwise the temporary file
     * is moved, and any error in the status holder fails the close with the last error's message.
     */
    private void moveArtifactToTargetPath(RepoPath tmpRepoPath,
                                          RepoPath targetRepoPath,
                                          ReleaseArtifact artifact) {

        if (handleFileExists(tmpRepoPath, targetRepoPath, artifact)) {
            return;
        }

        MoveMultiStatusHolder statusHolder = repoService.move(tmpRepoPath, targetRepoPath, false, true, true);
        if (statusHolder.hasErrors()) {
            String msg = "Failed to move " + tmpRepoPath.toPath() + " to " + targetRepoPath.toPath() + " : " +
                    statusHolder.getLastError().getMessage();
            log.error(msg);
            throw new BadRequestException("Failed to close transaction due to: " + msg);
        }
    }

    /**
     * An existing target must have the same sha256 as the bundle entry, or BadRequestException is
     * thrown. When it matches, the temporary properties are merged onto the target and the
     * temporary copy is undeployed instead of moved.
     */
    private boolean handleFileExists(RepoPath tmpRepoPath, RepoPath targetRepoPath,
                                     ReleaseArtifact artifact) {
        if (repoService.exists(targetRepoPath)) {
            // validate the existing artifact matches the bundle artifact before merging its properties
            validateArtifact(artifact, targetRepoPath);
            mergeProps(tmpRepoPath, targetRepoPath);
            repoService.undeploy(tmpRepoPath);
            return true;
        }
        return false;
    }

    /**
     * The target's properties are read first and the temporary ones are added with putAll. The
     * result is written back to the target, so target keys that are absent from the bundle
     * survive.
     */
    private void mergeProps(RepoPath tmpRepoPath, RepoPath targetRepoPath) {
        Properties targetProps = propertiesService.getProperties(targetRepoPath);
        Properties sourceProps = propertiesService.getProperties(tmpRepoPath);
        targetProps.putAll(sourceProps);
        propertiesService.setProperties(targetRepoPath, targetProps, true);
    }

    /**
     * Uses the stored sha256 when present and otherwise computes it by streaming the file. The
     * result must equal the bundle's checksum as an exact string match. A missing file or a
     * mismatch gives BadRequestException. The same check serves temporary uploads and existing
     * targets, so the messages name the artifact's bundle path.
     */
    private void validateArtifact(ReleaseArtifact artifact, RepoPath tmpRepoPath) {
        if (!repoService.exists(tmpRepoPath)) {
            log.error("Could not find artifact {}", tmpRepoPath.toPath());
            throw new BadRequestException("Could not find artifact " + artifact.getRepoPath());
        }
        FileInfo fileInfo = repoService.getFileInfo(tmpRepoPath);
        ChecksumsInfo checksumsInfo = fileInfo.getChecksumsInfo();
        String checksum = checksumsInfo.getSha256();
        if (StringUtils.isBlank(checksum)) {
            try (ResourceStreamHandle resourceStreamHandle = repoService.getResourceStreamHandle(tmpRepoPath)) {
                checksum = ChecksumUtils.getChecksum(resourceStreamHandle.getInputStream(), ChecksumType.sha256);
            }
        }

        if (!checksum.equals(artifact.getChecksum())) {
            log.error("Trying to replace existing artifact: {} with artifact from release bundle: {}",
                    artifact.getRepoPath(), tmpRepoPath);
            throw new BadRequestException(
                    "Artifact " + artifact.getRepoPath() + " cannot replace an artifact that is part of a bundle");
        }
    }

    /**
     * Example: name "app" and version "1.0" give "_intransit/app/1.0". The first segment is the
     * repo key of the system repo created by ensureInTransitSystemRepoExists.
     */
    private String generateTransactionPath(DBArtifactsBundle artifactsBundle) {
        return Joiner.on("/").join("_intransit", artifactsBundle.getName(), artifactsBundle.getVersion());
    }

    /**
     * A missing bundle gives NotFoundException. The caller needs delete permission on
     * <name>/<version> in the storing repo, or ForbiddenWebAppException is thrown. SQL errors
     * become StorageException. The deletion itself, with or without content, is done by the
     * service.
     */
    public void deleteReleaseBundle(String bundleName, String bundleVersion, BundleType type, boolean deleteContent) {
        try {
            DBArtifactsBundle artifactsBundle = artifactsBundleDao.getArtifactsBundle(bundleName, bundleVersion, type);
            if (artifactsBundle == null) {
                throw new NotFoundException("Release bundle not found");
            }
            if (!authorizationService.canDelete(getBundleRepoPath(artifactsBundle.getStoringRepo(),
                    artifactsBundle.getName(), artifactsBundle.getVersion()))) {
                throw new ForbiddenWebAppException(
                        "Delete release bundle " + bundleName + ":" + bundleVersion + " is forbidden");
            }
            releaseBundleService.deleteBundle(populateDbArtifactsBundle(artifactsBundle), deleteContent);
        } catch (SQLException e) {
            log.error("Caught exception while trying to read release bundle ", e);
            throw new StorageException("Error deleting release bundle. See logs for further details");
        }
    }

    private ArtifactsBundleModel populateDbArtifactsBundle(DBArtifactsBundle artifactsBundle) {
        return new ArtifactsBundleModel(artifactsBundle.getId(),
                artifactsBundle.getName(),
                artifactsBundle.getVersion(),
                artifactsBundle.getStatus(),
                artifactsBundle.getType());
    }

    /**
     * A missing record or a null status gives NotFoundException, and denied access always throws
     * 404 or 403. Null is returned only after a logged SQLException.
     */
    @Override
    public String getBundleStatus(String bundleName, String bundleVersion, BundleType bundleType) {
        String status = null;
        try {
            DBArtifactsBundle artifactsBundleStatus =
                    artifactsBundleDao.getArtifactsBundleStatus(bundleName, bundleVersion, bundleType);
            if (artifactsBundleStatus == null || artifactsBundleStatus.getStatus() == null) {
                throw new NotFoundException(bundleName + ":" + bundleVersion + " not found");
            }
            if (authorizationService.canRead(
                    getBundleRepoPath(artifactsBundleStatus.getStoringRepo(), bundleName, bundleVersion))) {
                status = artifactsBundleStatus.getStatus().name();
            } else {
                throwForbiddenErrorMessage(bundleName, bundleVersion, "status");
            }
        } catch (SQLException e) {
            log.error("failed to get bundle status ", e);
        }
        return status;
    }

    /**
     * When the config hides unauthorized resources, a forbidden bundle is reported as not found so
     * its existence is not revealed. Both branches always throw.
     */
    private void throwForbiddenErrorMessage(String bundleName, String bundleVersion, String forbiddenValue) {
        if (centralConfigService.getDescriptor().getSecurity().isHideUnauthorizedResources()) {
            log.debug("User tried to get {} of bundle {}:{} but it is forbidden and isHideUnauthorizedResources is "
                            + "true. Returning 404 instead of 403.", forbiddenValue, bundleName, bundleVersion);
            throw new NotFoundException("");
        } else {
            throw new ForbiddenWebAppException("Accessing release bundle " + bundleName + ":" + bundleVersion + " "
                    + forbiddenValue + " is forbidden.");
        }
    }

    /**
     * Builds the model from the payload JSON, then sets the signature field to the full signed JWS
     * and the status from getBundleStatus. Each of the three lookups does its own DB read and
     * permission check.
     */
    @Override
    public ReleaseBundleModel getBundleModel(String bundleName, String bundleVersion, BundleType bundleType) {
        String bundleJson = getBundleJson(bundleName, bundleVersion, bundleType);
        ReleaseBundleModel releaseBundleModel;
        try {
            releaseBundleModel = mapper.readValue(bundleJson, ReleaseBundleModel.class);
        } catch (IOException e) {
            log.error("Failed to parse bundle ", e);
            throw new IllegalArgumentException("Failed to parse bundle model");
        }
        releaseBundleModel.setSignature(getBundleSignedJws(bundleName, bundleVersion, bundleType));
        releaseBundleModel.setStatus(getBundleStatus(bundleName, bundleVersion, bundleType));
        return releaseBundleModel;
    }

    /**
     * Runs the user's AQL combined by AND with the property-include query and streams the rows
     * into items keyed by repo path. Any query error becomes BadRequestException through
     * handleAqlQueryException. Then sha256, package name and version, and Xray info are filled in.
     * Name and version are resolved before the Docker merge, because the merge copies the
     * manifests' resolved values onto their layers.
     */
    private Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> executeAqlAndReturnItems(ReleaseBundleRequest bundleRequest,
            String serviceId) {
        // Adds property key and value columns and sorts by item id. One item can therefore come
        // back as several rows, one per property, and populateItemsMap folds them together.
        AqlApiItem includePropsQuery = getExtensionQuery();
        Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> items = Maps.newHashMap();
        Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> dockerManifests = Maps.newHashMap();
        Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> dockerLayers = Maps.newHashMap();

        try (AqlComposedResult aqlResult = aqlService.executeQueryLazy(bundleRequest.getAql(), AqlOperatorEnum.and,
                includePropsQuery)) {
            populateItemsMap(serviceId, aqlResult, items, dockerManifests, dockerLayers);
        } catch (Exception e) {
            handleAqlQueryException(e, bundleRequest.getAql());
        }
        populateSha256(items);
        populateNameVersion(items);
        mergeDockerPkgAndVersion(dockerManifests, dockerLayers);
        populateArtifactXrayScanInfo(items);
        return items;
    }

    /**
     * Copies manifest pkg name and version to docker layers.
     */
    private void mergeDockerPkgAndVersion(Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> dockerManifests,
            Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> dockerLayers) {
        // A manifest whose package name and version are both blank, or which has no parent,
        // changes nothing. Otherwise every layer whose path starts with the manifest's parent path
        // gets the manifest's values. Example: manifest "img/1.0/manifest.json" gives prefix
        // "img/1.0", which matches layer "img/1.0/sha256__ab".
        dockerManifests.forEach((manifestPath, manifestItem) -> {
            if ((StringUtils.isNotBlank(manifestItem.getPkgVersion()) || StringUtils.isNotBlank(manifestItem.getPkgName())) &&
                    manifestPath.getParent() != null) {
                dockerLayers.entrySet().stream().
                        filter(entry -> entry.getKey().getPath().startsWith(manifestPath.getParent().getPath()))
                        .forEach(entry ->
                                {
                                    entry.getValue().setPkgVersion(manifestItem.getPkgVersion());
                                    entry.getValue().setPkgName(manifestItem.getPkgName());
                                }
                        );
            }
        });
    }

    /**
     * Skips items whose repo is missing or has no layout. For the others it copies the properties,
     * adds layout token values to the copy, and runs every default distribution rule for the repo
     * type. Each non-null resolve overwrites name and version, so the last matching rule wins.
     * Working on a copy keeps the layout tokens out of the item's returned properties.
     */
    private void populateNameVersion(Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> items) {
        items.forEach((path, item) -> {
            RepoDescriptor repoDescriptor = repoService.repoDescriptorByKey(path.getRepoKey());
            if (repoDescriptor == null || repoDescriptor.getRepoLayout() == null) {
                log.error("Repository {} does not exist or has no layout.", path.getRepoKey());
                return;
            }
            RepoType type = repoDescriptor.getType();
            Map<String, List<String>> properties = item.getProperties();
            Map<String, List<String>> copiedProps = new HashMap<>(properties);
            RepoLayout repoLayout = repoDescriptor.getRepoLayout();
            addLayoutTokens(copiedProps, path, repoLayout);
            List<DistributionRule> defaultRules = DefaultDistributionRules.getDefaultRules();
            for (DistributionRule rule : defaultRules) {
                if (rule.getType().equals(type)) {
                    ArtifactPkgVersionResolver resolver = new ArtifactPkgVersionResolver(path, rule, type, repoLayout, copiedProps);
                    ArtifactNameVersion resolve = resolver.resolve();
                    if (resolve != null) {
                        item.setPkgVersion(resolve.getVersion());
                        item.setPkgName(resolve.getPackageName());
                    }
                }
            }
        });
    }

    /**
     * Xray is queried per item only when it is enabled. Otherwise items carry no scan info and
     * only a debug line is logged.
     */
    private void populateArtifactXrayScanInfo(Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> items) {
        XrayAddon xrayAddon = addonsManager.addonByType(XrayAddon.class);
        if (xrayAddon.isXrayEnabled()) {
            items.forEach((path, item) -> {
                ArtifactXrayDownloadStatus artifactDownloadStatus = xrayAddon.isDownloadBlockedWithReason(path);
                ReleaseBundleResult.ReleaseBundleItemXrayInfo xrayScanInfo = new ReleaseBundleResult.ReleaseBundleItemXrayInfo(
                        artifactDownloadStatus.isBlocked(), artifactDownloadStatus.getBlockReason());
                item.setXrayScanInfo(xrayScanInfo);
            });

        } else {
            log.debug("Xray is disabled, skipping scan info population for release bundle artifacts.");
        }
    }

    /**
     * With no layout nothing is added, and the resolver sees only the item's own properties.
     */
    private void addLayoutTokens(Map<String, List<String>> pathProperties, RepoPath repoPath, RepoLayout repoLayout) {
        if (repoLayout != null) {
            List<String> layoutTokens = RepoLayoutUtils.getLayoutTokens(repoLayout);
            addLayoutTokenValues(pathProperties, repoPath, layoutTokens);
        } else {
            log.debug("Unable to find repository layout for {}", repoPath.getRepoKey());
        }
    }

    /**
     * Each layout token is stored under its wrapped name with a single value taken from the item's
     * module info. Any exception is logged at debug, and tokens already added stay in place.
     */
    private void addLayoutTokenValues(Map<String, List<String>> pathProperties, RepoPath path,
            List<String> layoutTokens) {
        try {
            ModuleInfo moduleInfo = repoService.getItemModuleInfo(path);
            for (String token : layoutTokens) {
                String strippedToken = DistributionConstants.stripTokenBrackets(token);
                String value = ModuleInfoUtils.getTokenValue(moduleInfo, strippedToken);
                log.trace("Layout token matched value {} for layout token {} on path {}", value, token, path.toPath());
                pathProperties.put(DistributionConstants.wrapToken(strippedToken), Collections.singletonList(value));
            }
        } catch (Exception e) {
            log.debug("Unable to add layout token value for: {}. {}", path.getPath(), e.getMessage());
        }
    }

    /**
     * Rows the caller cannot read are skipped. The first row for a path creates the item with its
     * URN, repo type, size and optional property; later rows only add properties. Items in Docker
     * repos are also indexed as a manifest ("manifest.json") or as a layer. All maps hold the same
     * objects, so later updates apply everywhere.
     */
    private void populateItemsMap(String serviceId, AqlComposedResult aqlResult,
            Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> items,
            Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> dockerManifests,
            Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> dockerLayers) {
        AqlLazyObjectResultStreamer streamer =
                new AqlLazyObjectResultStreamer(aqlResult, ReleaseBundleItemRow.class);
        ReleaseBundleItemRow row;
        while ((row = (ReleaseBundleItemRow) streamer.getRow()) != null) {
            log.debug("Found item: {}", row);
            RepoPath repoPath = AqlUtils.fromAql(row.getRepo(), row.getPath(), row.getName());
            if (authorizationService.canRead(repoPath)) {
                log.trace("Item is permitted by user permissions.");
                RepoDescriptor repoDescriptor = repoService.repoDescriptorByKey(repoPath.getRepoKey());
                // A row whose repo no longer has a descriptor keeps a null type, so it is never
                // indexed as a Docker item.
                String type = repoDescriptor != null ? repoDescriptor.getType().name() : null;
                if (items.containsKey(repoPath)) {
                    log.trace("Item exists on map. Updating properties if needed");
                    ReleaseBundleResult.ReleaseBundleItem existingItem = items.get(repoPath);
                    if (StringUtils.isNotBlank(row.getPropKey())) {
                        Map<String, List<String>> props = existingItem.getProperties();
                        List<String> values = props.get(row.getPropKey());
                        // A blank value, or a key with no existing values, replaces the list with
                        // that single value; otherwise the value is appended. Example: rows
                        // (k,"a") and (k,"b") give [a, b], while (k,"a") then (k,"") give [""].
                        if (values == null || values.isEmpty() || StringUtils.isBlank(row.getPropVal())) {
                            props.put(row.getPropKey(), Lists.newArrayList(row.getPropVal()));
                        } else {
                            values.add(row.getPropVal());
                        }
                        existingItem.setProperties(props);
                    }
                } else {
                    ReleaseBundleResult.ReleaseBundleItem item = new ReleaseBundleResult.ReleaseBundleItem(
                            getUrn(repoPath),
                            type,
                            row.getItemSize()
                    );
                    Map<String, List<String>> props = item.getProperties();
                    String propKey = row.getPropKey();
                    if (StringUtils.isNotBlank(propKey)) {
                        props.put(propKey, Lists.newArrayList(row.getPropVal()));
                    }
                    items.put(repoPath, item);
                    if (type != null && type.equals("Docker")) {
                        if (repoPath.getName().equals("manifest.json")) {
                            dockerManifests.put(repoPath, item);
                        } else {
                            dockerLayers.put(repoPath, item);
                        }
                    }
                }
            }
        }
    }

    /**
     * When the DB sha256 column is ready, items in non-real repos first try the virtual cache, and
     * every other item takes sha2 from its file info. When it is not ready, values come from
     * properties and are generated where missing.
     */
    private void populateSha256(Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> items) {
        // use sha256 column in db if ready
        if (StorageContextHelper.get().beanForType(InternalDbService.class).isSha256Ready()) {
            items.forEach((path, item) -> {
                RepoDescriptor descriptor = repoService.repoDescriptorByKey(path.getRepoKey());
                if (descriptor != null && !descriptor.isReal()) {
                    String sha2 = getFromVirtualCache(descriptor.getKey(), path);
                    if (StringUtils.isNotBlank(sha2)) {
                        item.setSha256(sha2);
                        return;
                    }
                }
                FileInfo fileInfo = repoService.getFileInfo(path);
                item.setSha256(fileInfo.getSha2());
            });
        } else {
            populateAndGenerateSha256IfNeeded(items);
        }
    }

    /**
     * Returns null when the key is not a virtual repo or the cache has no info. The request is
     * built with redirects disabled and is used only to look up the cache.
     */
    private String getFromVirtualCache(String repoKey, RepoPath path) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        InternalArtifactoryRequest internalArtifactoryRequest =
                InternalRequestFactory.createInternalRequestDisableRedirect(path);
        DownloadRequestContext downloadRequestContext = new DownloadRequestContext(internalArtifactoryRequest);
        if (virtualRepo != null) {
            RepoResource resource = virtualRepo.getInfoFromVirtualCache(downloadRequestContext);
            if (resource.getInfo() != null) {
                return resource.getInfo().getSha2();
            }
        }
        return null;
    }

    /**
     * Items without properties, or without a non-blank first sha256 value, get one generated by
     * getSha256. Otherwise the first value of the sha256 property is used.
     */
    private void populateAndGenerateSha256IfNeeded(Map<RepoPath, ReleaseBundleResult.ReleaseBundleItem> items) {
        /*
         * If sha256 is not part of the item's props we will generate it and add it
         * to the props list for future use
         */
        items.forEach((path, item) -> {
                    Map<String, List<String>> itemProps = item.getProperties();
                    if (itemProps == null || itemProps.isEmpty()) {
                        item.setSha256(getSha256(path));
                        return;
                    }

                    List<String> sha256 = itemProps.get("sha256");
                    if (CollectionUtils.notNullOrEmpty(sha256) && StringUtils.isNotBlank(sha256.get(0))) {
                        String sha256Value = sha256.get(0);
                        item.setSha256(sha256Value);
                    } else {
                        item.setSha256(getSha256(path));
                    }
                }
        );
    }

    /**
     * Adds sha256 as a property through ArtifactPropertiesAddon, then reads it back from
     * properties. The file info supplies only the repo path for that read.
     */
    private String getSha256(RepoPath repoPath) {
        FileInfo fileInfo = repoService.getFileInfo(repoPath);
        ArtifactPropertiesAddon artifactPropertiesAddon = addonsManager.addonByType(ArtifactPropertiesAddon.class);
        // calculate sha256 and add it as a property
        artifactPropertiesAddon.addPropertySha256RecursivelyMultiple(repoPath);
        return sha256FromProperties(fileInfo);
    }

    private String sha256FromProperties(FileInfo fileInfo) {
        Properties properties = propertiesService.getProperties(fileInfo.getRepoPath());
        return properties.getFirst("sha256");
    }

    private AqlApiItem getExtensionQuery() {
        return AqlApiItem.create().
                include(
                        AqlApiItem.property().key(),
                        AqlApiItem.property().value()
                )
                .addSortElement(AqlApiItem.itemId());
    }

    /**
     * The URN is simply the repo path string.
     */
    private String getUrn(RepoPath repoPath) {
        return repoPath.toPath();
    }

    private String getServiceId() {
        return accessService.getArtifactoryServiceId().getFormattedName();
    }

    /**
     * Checks run in order: licence, null request, blank AQL, then the "items.find(" prefix. The
     * prefix check is a plain startsWith, so leading whitespace fails it.
     */
    private void validateBundleRequest(ReleaseBundleRequest bundleRequest) {
        if (!addonsManager.isHaLicensed()) {
            throw new BadRequestException("Bundle request is only available on Enterprise licensed Artifactory instances.");
        }
        if (bundleRequest == null) {
            throw new BadRequestException("Request is invalid");
        }
        if (StringUtils.isBlank(bundleRequest.getAql())) {
            throw new BadRequestException("Request is invalid. Missing AQL query");
        }
        if (!bundleRequest.getAql().startsWith("items.find(")) {
            throw new BadRequestException("Request is invalid. AQL query should find artifacts (items)");
        }
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    /**
     * A cause that is an SQLSyntaxErrorException gets a fixed message. Any other cause is
     * appended, giving "<message>. Cause: <cause message>". The method always throws.
     */
    private void handleAqlQueryException(Exception e, String aql) {
        log.error("Failed to execute query: {}: {}", aql, e.getMessage());
        log.debug("Failed to execute query: {}", aql, e);
        String message = e.getMessage();
        if (e.getCause() != null) {
            if (e.getCause() instanceof SQLSyntaxErrorException) {
                message = "Failed to execute the AQL query. AQL query should be valid and find artifacts (items)";
            } else {
                message = message + ". Cause: " + e.getCause().getMessage();
            }
        }
        throw new BadRequestException(message);
    }

    /**
     * Creates the _intransit generic local repo while authenticated as the system, unless it
     * already exists. Whether creation succeeds or not, the finally block restores the caller's
     * original authentication, so the request does not go on with system rights. Failures are
     * logged and rethrown.
     */
    private void ensureInTransitSystemRepoExists() {
        if (repoService.exists(RepositoryServiceImpl.IN_TRANSIT_REPO_PATH)) {
            return;
        }
        Authentication authentication = null;
        try {
            authentication = SecurityContextHolder.getContext().getAuthentication();
            securityService.authenticateAsSystem();
            LocalRepoDescriptor descriptor = new LocalRepoDescriptor();
            descriptor.setKey("_intransit");
            descriptor.setType(RepoType.Generic);
            MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
            mutableDescriptor.addLocalRepository(descriptor);
            centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor);
        } catch (Exception e) {
            log.error("Failed to create _intransit system repo ", e);
            throw e;
        } finally {
            SecurityContextHolder.getContext().setAuthentication(authentication);
        }
    }

    /**
     * Exposes only the incomplete-bundle cleanup period, in hours, from the current descriptor.
     */
    @Override
    public ReleaseBundlesConfigModel getReleaseBundlesConfig() {
        return new ReleaseBundlesConfigModel(centralConfigService.getDescriptor().getReleaseBundlesConfig().getIncompleteCleanupPeriodHours());
    }

    /**
     * Validates before taking a mutable config, so an invalid value never reaches the saved
     * descriptor. Only the cleanup period changes, and saving reloads the config.
     */
    @Override
    public void setReleaseBundlesConfig(ReleaseBundlesConfigModel releaseBundlesConfigModel) {
        validateReleaseBundlesConfig(releaseBundlesConfigModel);
        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        ReleaseBundlesConfig releaseBundlesConfig = mutableDescriptor.getReleaseBundlesConfig();
        releaseBundlesConfig.setIncompleteCleanupPeriodHours(releaseBundlesConfigModel.getIncompleteCleanupPeriodHours());
        mutableDescriptor.setReleaseBundlesConfig(releaseBundlesConfig);
        log.debug("Saving release bundles configuration:\nincompleteReleaseBundlesCleanupPeriod: {}", releaseBundlesConfig.getIncompleteCleanupPeriodHours());
        centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor);
    }

    /**
     * Null and negative values are rejected with BadRequestException, while zero is accepted.
     */
    private void validateReleaseBundlesConfig(ReleaseBundlesConfigModel releaseBundlesConfig) {
        Long cleanupPeriod = releaseBundlesConfig.getIncompleteCleanupPeriodHours();
        if (cleanupPeriod == null || cleanupPeriod < 0) {
            log.warn("Trying to set incomplete release bundles cleanup period field to invalid value - {}, field was not updated", cleanupPeriod);
            throw new BadRequestException("Cleanup period field cannot be empty or negative. Please insert a non-negative value");
        }
    }
}
