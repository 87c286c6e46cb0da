package org.talleto.addon.npm.repo.audit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.validation.constraints.NotNull;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.npm.NpmAuditResult;
import org.talleto.addon.xray.XrayAddon;
import org.talleto.common.ConstantValues;
import org.talleto.io.checksum.ChecksumUtils;
import org.talleto.maven.versioning.MavenVersionComparator;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.sapi.common.RepositoryRuntimeException;
import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Entry point for npm audit on a virtual repo. It serves from the virtual cache when possible,
 * otherwise asks the remote registry, Xray, or both, and caches successful reports.
 */
@Component
public class NpmAuditHandler {
    private static final Logger log = LoggerFactory.getLogger(NpmAuditHandler.class);
    private ObjectMapper sortedMapper;

    private InternalRepositoryService repositoryService;
    private AddonsManager addonsManager;
    private NpmAuditFetcher npmAuditFetcher;
    private NpmAuditCache npmAuditCache;
    private final MavenVersionComparator versionComparator = new MavenVersionComparator();
    /**
     * Static and set only in setup, so version checks are meaningful only after bean
     * initialization.
     */
    static String XRAY_MINIMAL_VERSION_WITH_NPM_AUDIT;

    @Autowired
    public NpmAuditHandler(AddonsManager addonsManager,
                           InternalRepositoryService repositoryService,
                           NpmAuditFetcher npmAuditFetcher,
                           NpmAuditCache npmAuditCache) {
        this.addonsManager = addonsManager;
        this.repositoryService = repositoryService;
        this.npmAuditFetcher = npmAuditFetcher;
        this.npmAuditCache = npmAuditCache;
    }

    @PostConstruct
    public void setup() {
        XRAY_MINIMAL_VERSION_WITH_NPM_AUDIT = ConstantValues.npmMinimalXrayAuditSupport.getString();
        // Sorting map keys on write lets requests that differ only in key order produce the same
        // cache checksum.
        sortedMapper = new ObjectMapper()
                .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    }

    /**
     * smart discovery of an audit-provider. knownAuditProviders will persist until restart
     */
    private Set<String> knownAuditProviders = Sets.newConcurrentHashSet();

    /**
     * entry point for handling npm audit (quick or full) on behalf of npm CLI. validates repo and route to corresponding
     * audit provider. Note that Xray enhances upstream responses; rather than replacing them. Remote-only option behaves
     * differently than the Xray and remote option as well.
     *
     * @param virtualRepoKey repoKey of the target virtual repository
     * @param rawAuditData   audit data sent by npm
     * @param isQuick        is this a quick audit?
     * @return see NpmAuditResult
     */
    public NpmAuditResult handle(String virtualRepoKey, @NotNull String rawAuditData, boolean isQuick) {
        log.debug("handling {} npm audit request for {}", isQuick ? "quick" : "full", virtualRepoKey);

        // An unknown repo throws RepositoryRuntimeException rather than returning an error result.
        VirtualRepo virtualRepo = validateRepo(virtualRepoKey);
        // Runs before the Xray checks and may probe each remote over the network on every call
        // until a provider is found.
        RemoteRepo remoteRepo = smartDetectAuditProvider(virtualRepo);
        boolean xrayEnabled = addonsManager.addonByType(XrayAddon.class).isXrayEnabled();
        boolean xrayAlive = xrayEnabled && addonsManager.addonByType(XrayAddon.class).isXrayAlive();
        boolean tryToServeOnlyFromCache = false;
        // If Xray is configured but down, only the cache is used, even when a remote provider
        // exists.
        if (xrayEnabled && !xrayAlive) {
            log.warn("Xray is configured but not responding. Will try to serve audit request from cache only");
            tryToServeOnlyFromCache = true;
        }

        // Xray is used only if it is alive and its version meets the configured minimum.
        boolean canUseXrayForAudit = xrayAlive && isXraySupportNpmAudit();

        // Neither provider is available, so the request is answered with 404 before any cache
        // lookup.
        if (!canUseXrayForAudit && remoteRepo == null) {
            String noAuditProviders = String.format("Virtual repository %s does not have any npm audit providers. Aborting npm audit request...", virtualRepoKey);
            log.warn(noAuditProviders);
            return NpmAuditResult.builder()
                    .successful(false)
                    .status(404)
                    .error(noAuditProviders)
                    .build();
        }

        return fetchAndCache(virtualRepoKey, remoteRepo, rawAuditData, isQuick, canUseXrayForAudit, tryToServeOnlyFromCache);
    }

    /**
     * checks if the Xray version is equal-or-greater than the minimal Xray version for npm audit enhancement
     *
     * @return true if above conditions are met
     */
    public boolean isXraySupportNpmAudit() {
        XrayAddon xrayAddon = addonsManager.addonByType(XrayAddon.class);
        String xrayVersion = xrayAddon.getXrayVersion();

        // Compared with Maven version ordering; a version equal to the minimum is accepted.
        if (versionComparator.compare(xrayVersion, XRAY_MINIMAL_VERSION_WITH_NPM_AUDIT) < 0) {
            log.debug("Xray is alive but current Xray version {} does not support npm audit", xrayVersion);
            return false;
        }

        return true;
    }

    /**
     * this is the central part of the flow in which we try to return the audit result from cache, fetch from remote and
     * or fetch from Xray. Logic here can be better described with a table:
     *
     *     remote + xray : remote report is fetched first and then sent to Xray for enhancement
     *     xray          : simple case of asking Xray to perform the audit
     *     remote        : simply asking remote repo to respond for the audit request
     *
     * @param virtualRepoKey          for caching purpose
     * @param remoteRepo              to get audit report from. can be null
     * @param rawAuditData            raw audit data obtained by proxying npm audit request
     * @param isQuick                 is this a quick audit, or "full" audit
     * @param xrayAlive               is xray alive and supporting npm audit
     * @param tryToServeOnlyFromCache when xray is alive the default is to try and fetch from cache, and then execute if not available
     *                                 when xray is configured but not responsive we check only cache
     * @return npm audit report; can also be an error response
     */
    private NpmAuditResult fetchAndCache(String virtualRepoKey, RemoteRepo remoteRepo, String rawAuditData, boolean isQuick, boolean xrayAlive, boolean tryToServeOnlyFromCache) {
        boolean remoteEnabled = remoteRepo != null;
        String checksum = null;
        String existingReport = null;
        // When caching is off, checksum stays null and the raw data is forwarded unparsed.
        // cacheIfSuccessful repeats the same check before writing.
        if (npmAuditCache.isEnabledForRepo(virtualRepoKey)) {
            String auditRequestData;
            try {
                // Malformed JSON is rejected with 400 only when caching is on, because only then
                // is the request parsed.
                auditRequestData = normalizeForCache(rawAuditData);
            } catch (IOException e) {
                log.error("Failed to parse audit request", e);
                return NpmAuditResult.builder()
                        .status(400)
                        .successful(false)
                        .error(e.getMessage())
                        .build();
            }
            // Hashing the normalized form makes key order in the request irrelevant to cache hits.
            checksum = calcAuditChecksum(auditRequestData);
            existingReport = npmAuditCache.get(virtualRepoKey, isQuick, checksum);
        }

        if (existingReport != null) {
            log.debug("Npm {} audit response for key {} can be served from cache", isQuick ? "quick" : "full", checksum);
            return NpmAuditResult.builder()
                    .successful(true)
                    .status(200)
                    .report(existingReport)
                    .build();
        }

        // if we can only serve from cache, abort
        if (tryToServeOnlyFromCache) {
            // A 404 here signals a cache miss while Xray is unreachable.
            return NpmAuditResult.builder()
                    .status(404)
                    .error("Audit request cannot be served from cache.")
                    .successful(false)
                    .build();
        }

        // no remote or no xray, route accordingly
        if (remoteEnabled && !xrayAlive) {
            return handleRemote(virtualRepoKey, remoteRepo, rawAuditData, isQuick, checksum);
        } else if (remoteEnabled) {
            return handleRemoteAndXray(virtualRepoKey, remoteRepo, rawAuditData, isQuick, checksum);
        } else {
            // Reached only when Xray is usable, because handle already rejected the case of having
            // neither provider.
            return handleXray(virtualRepoKey, rawAuditData, isQuick, checksum);
        }
    }

    /**
     * use Xray to run an npm audit, without any upstream result
     *
     * @param virtualRepoKey           for caching purpose
     * @param normalizedRequestData    audit request data
     * @param isQuick                  is this a quick audit, or "full" audit
     * @param checksum                 hash of the normalized audit request, used as cache key
     * @return see NpmAuditResult
     */
    private NpmAuditResult handleXray(String virtualRepoKey, String normalizedRequestData, boolean isQuick, String checksum) {
        log.debug("using Xray for {} npm audit report for {}", isQuick ? "quick" : "full", virtualRepoKey);
        // Passing no report makes Xray perform the audit on its own.
        NpmAuditResult npmAuditResult = npmAuditFetcher.fetchAuditFromXray(isQuick, normalizedRequestData, null);
        cacheIfSuccessful(virtualRepoKey, isQuick, checksum, npmAuditResult);
        return npmAuditResult;
    }

    /**
     * cache audit result if previously successful and virtual cache is enabled
     *
     * @param virtualRepoKey          into whose cache we're storing the result
     * @param isQuick                 is this a quick audit, or "full" audit
     * @param checksum                cache key
     * @param npmAuditResult          previous audit result
     */
    private void cacheIfSuccessful(String virtualRepoKey, boolean isQuick, String checksum, NpmAuditResult npmAuditResult) {
        // Only successful results are cached, so failures are retried on the next request.
        if (npmAuditResult.isSuccessful() && npmAuditCache.isEnabledForRepo(virtualRepoKey)
                && npmAuditCache.isEnabledForRepo(virtualRepoKey)) {
            log.debug("caching {} npm audit report in {} virtual cache",
                    isQuick ? "quick" : "full",
                    virtualRepoKey);
            npmAuditCache.put(virtualRepoKey, isQuick, checksum, npmAuditResult.getReport());
        }
    }

    /**
     * first use remote npm repo to fetch audit report, then send it to Xray to add vulnerability data from Xray
     *
     * @param virtualRepoKey           for caching purposes
     * @param remoteRepo               to fetch report from
     * @param normalizedRequestData    audit request data
     * @param isQuick                  is this a quick audit, or "full" audit
     * @param checksum                 hash of the normalized audit request, used as cache key
     * @return see NpmAuditResult
     */
    private NpmAuditResult handleRemoteAndXray(String virtualRepoKey, RemoteRepo remoteRepo, String normalizedRequestData, boolean isQuick, String checksum) {
        log.debug("using Xray and remote repo {} for {} npm audit report from registry {}", virtualRepoKey, isQuick ? "quick" : "full", remoteRepo.getUrl());

        // query remote repo first, without caching
        NpmAuditResult npmAuditResult = npmAuditFetcher.fetchAuditFromRemote(isQuick, normalizedRequestData, remoteRepo);
        if (!npmAuditResult.isSuccessful()) {
            log.warn("Failed to fetch npm audit report from {}. attempting to use Xray only", remoteRepo.getUrl());
        } else {
            log.debug("Successfully fetched audit report from {}. Sending to Xray for enhancement", remoteRepo.getUrl());
            log.trace("npm audit {} result from remote: {}", isQuick ? "quick" : "full", npmAuditResult.getReport());
        }

        // throw the result from remote into Xray and hope it'll get enhanced
        npmAuditResult = npmAuditFetcher.fetchAuditFromXray(isQuick, normalizedRequestData, npmAuditResult.getReport());
        if (!npmAuditResult.isSuccessful()) {
            log.error("Managed to fetch {} npm audit report from {} but not from Xray - " +
                            "status: {} error: {}",
                    isQuick ? "quick" : "full", remoteRepo.getUrl(),
                    npmAuditResult.getStatus(), npmAuditResult.getError());
        } else {
            log.trace("npm audit {} result from Xray: {}", isQuick ? "quick" : "full", npmAuditResult.getReport());
        }

        // The cached report is the Xray result, not the raw remote report.
        cacheIfSuccessful(virtualRepoKey, isQuick, checksum, npmAuditResult);
        return npmAuditResult;
    }

    /**
     * use a remote npm repo for fetching an audit report
     *
     * @param virtualRepoKey           key of the virtual repository, for caching purposes
     * @param remoteRepo               to fetch the audit report from
     * @param normalizedRequestData    audit request data
     * @param isQuick                  is this a quick audit, or "full" audit
     * @param checksum                 hash of the normalized audit request, used as cache key
     * @return NpmAuditResult
     */
    private NpmAuditResult handleRemote(String virtualRepoKey, RemoteRepo remoteRepo, String normalizedRequestData, boolean isQuick, String checksum) {
        log.debug("using remote repo {} for {} npm audit report from {}", virtualRepoKey, isQuick ? "quick" : "full", remoteRepo.getUrl());

        NpmAuditResult npmAuditResult = npmAuditFetcher.fetchAuditFromRemote(isQuick, normalizedRequestData, remoteRepo);
        if (!npmAuditResult.isSuccessful()) {
            log.warn("Failed to fetch npm audit report from {}", remoteRepo.getUrl());
        } else {
            log.debug("Successfully fetched audit report from {}", remoteRepo.getUrl());
            log.trace("npm audit {} result from {} : {}", isQuick ? "quick" : "full", remoteRepo.getUrl(), npmAuditResult.getReport());
        }

        cacheIfSuccessful(virtualRepoKey, isQuick, checksum, npmAuditResult);
        return npmAuditResult;
    }

    private VirtualRepo validateRepo(String virtualRepoKey) {
        VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(virtualRepoKey);
        if (virtualRepo == null) {
            // This handler throws RepositoryRuntimeException, whereas the cache's own lookup
            // throws IllegalStateException for the same case.
            throw new RepositoryRuntimeException("Repository " + virtualRepoKey + " does not exists!");
        }
        return virtualRepo;
    }

    /**
     * calculates the sha2 checksum of the data, used as the cache key
     *
     * @param data original audit request
     * @return checksum for the data
     */
    static String calcAuditChecksum(String data) {
        // Identical normalized strings give identical keys; the key alone does not encode quick or
        // full.
        return ChecksumUtils.calculateSha2(new StringInputStream(data));
    }

    /**
     * sort object within a jsonTree
     *
     * @param rawAuditData originalAuditData
     *
     * @return a normalized (sorted) Object
     *
     * @throws IOException if the data cannot be parsed
     */
    String normalizeForCache(String rawAuditData) throws IOException {
        try {
            // Converting the tree to plain Maps and Lists lets ORDER_MAP_ENTRIES_BY_KEYS apply on
            // write, which does not happen for tree nodes. Example: {"b":1,"a":2} becomes
            // {"a":2,"b":1}, and array order is kept.
            JsonNode jsonNode = sortedMapper.readTree(rawAuditData);

            Object obj = sortedMapper.treeToValue(jsonNode, Object.class);
            return sortedMapper.writeValueAsString(obj);
        } catch (IOException e) {
            String error = "Cannot normalize npm audit request data";
            log.error(error + ": {}", e.getMessage());
            log.debug(error, e);
            // Rethrown with a fixed message, which the caller returns as the body of a 400 result.
            throw new IOException(error, e);
        }
    }

    /**
     * this is a more advanced and smarter method of selecting an auditProvider
     * logic is roughly (1) the default npm audit provider (2) a previously known auditProvider (3)
     * probe each remote for npm audit and select first positive
     *
     * @param virtualRepo virtual repository
     *
     * @return remote repository that supports npm audit, or null if none was found
     */
    RemoteRepo smartDetectAuditProvider(VirtualRepo virtualRepo) {
        // Compared against normalized remote URLs with exact equality, so the configured value
        // must be in that normalized form.
        String defaultAuditProvider = ConstantValues.npmDefaultAuditProvider.getString();
        Set<RemoteRepo> resolvedRemoteRepos = virtualRepo.getResolvedRemoteRepos();
        Optional<RemoteRepo> remoteRepo = resolvedRemoteRepos.stream()
                .filter(repo -> PathUtils.normalizeUrl(repo.getUrl()).equals(defaultAuditProvider))
                .findFirst();

        // Priority order is the default provider, then a remembered provider, then live probing.
        if (remoteRepo.isPresent()) return remoteRepo.get();

        remoteRepo = resolvedRemoteRepos.stream()
                .filter(repo -> knownAuditProviders.contains(PathUtils.normalizeUrl(repo.getUrl())))
                .findFirst();

        if (remoteRepo.isPresent()) return remoteRepo.get();

        // Probes run sequentially with one HTTP request per remote. A positive result is
        // remembered until restart in a concurrent set shared across requests, while negatives are
        // not remembered and are probed again next time.
        for (RemoteRepo repo : resolvedRemoteRepos) {
            if (npmAuditFetcher.isNpmAuditSupported(repo)) {
                String discoveredAuditProvider = PathUtils.normalizeUrl(repo.getUrl());
                knownAuditProviders.add(discoveredAuditProvider);
                log.info("Discovered a new npm audit provider {}", discoveredAuditProvider);
                return repo;
            }
        }

        // Null means no remote provider was found. The caller may still proceed with Xray alone.
        return null;
    }
}
