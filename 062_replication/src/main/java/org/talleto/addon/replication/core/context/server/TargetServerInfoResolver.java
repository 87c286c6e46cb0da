/*
 * Probes a replication target with a GET on its instance URL plus /api/system/version and records
 * the target's version and id on context.target. Both public entry points validate the context,
 * build the same request and share one execution path; only the license entry point turns on the
 * multi-push license check. The version is first read from the Server header, and unless that
 * header names a version at or before 2.6.1, the JSON body is parsed, its version replaces the
 * header's, the remote id is read, and repo type and license checks run through the addons.
 * context.target must already hold a non-blank instanceUrl, as
 * TargetServerUrlResolver.resolveSettingsUrl sets it. Failures surface as IllegalArgumentException
 * or IOException.
 */
package org.talleto.addon.replication.core.context.server;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.CoreAddons;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.addon.replication.ReplicationBaseSettings;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.rest.search.result.VersionRestResult;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoPath;
import org.talleto.util.HttpUtils;
import org.talleto.version.ArtifactoryVersion;
import org.talleto.version.ArtifactoryVersionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods, and the private constructor keeps it from being instantiated.
 */
public abstract class TargetServerInfoResolver {
    private static final Logger log = LoggerFactory.getLogger(TargetServerInfoResolver.class);

    private TargetServerInfoResolver() {
    }

    /**
     * Runs the probe with numOfReplication 0 and HA license validation off, and passes no
     * descriptor, so the repo type check looks the descriptor up by the settings' repo key.
     */
    public static void resolveTargetInfo(ReplicationContext<? extends ReplicationBaseSettings> context) throws IOException {
        //Validation
        validateContext(context);

        // Build the request method
        final HttpGet versionRequest = getVersionRequestMethod(context);

        // Execute and set the target details on the context
        executeRequestAndSetDetails(context, versionRequest, 0, false, null);
    }

    /**
     * numOfReplication above 1 tells the license check that multi-push is configured for this
     * repo: 2 gives true and 1 gives false. A null repoDescriptor falls back to a lookup by the
     * settings' repo key.
     */
    public static void resolveTargetLicenseInfo(ReplicationContext<? extends ReplicationBaseSettings> context,
            int numOfReplication, @Nullable RealRepoDescriptor repoDescriptor) throws IOException {
        //Validation
        validateContext(context);

        // Build the request method
        final HttpGet versionRequest = getVersionRequestMethod(context);

        // Execute and set the target details on the context
        executeRequestAndSetDetails(context, versionRequest, numOfReplication, true, repoDescriptor);
    }

    /**
     * Checks run in order and stop at the first failure, so only the first missing piece is
     * reported.
     */
    private static void validateContext(ReplicationContext<? extends ReplicationBaseSettings> context) {
        if (context.target == null) {
            throw new IllegalArgumentException("Replication context target cannot be null");
        } else if (StringUtils.isBlank(context.target.instanceUrl)) {
            throw new IllegalArgumentException("Replication context target URL cannot be blank");
        } else if (context.requestExecutor == null) {
            throw new IllegalArgumentException("Replication context request executor cannot be null");
        } else if (context.artifactoryContext == null) {
            throw new IllegalArgumentException("Artifactory context cannot be null");
        }
    }

    private static HttpGet getVersionRequestMethod(ReplicationContext<? extends ReplicationBaseSettings> context) {
        final TargetServerInfo target = context.target;
        return getVersionRequestMethod(target);
    }

    private static HttpGet getVersionRequestMethod(TargetServerInfo target) {
        final String urlPath = new StringBuilder().append(target.instanceUrl)
                                                  .append("/")
                                                  .append("api")
                                                  .append("/")
                                                  .append("system")
                                                  .append("/")
                                                  .append("version")
                                                  .toString();
        return new HttpGet(urlPath);
    }

    private static void executeRequestAndSetDetails(ReplicationContext<? extends ReplicationBaseSettings> context,
            HttpGet versionRequest, int numOfReplication, boolean validateTargetHALicense,
            @Nullable RealRepoDescriptor repoDescriptor)
            throws IOException {
        // try-with-resources closes the response on every exit, including the early return when
        // the target turns out to be this same host.
        try (CloseableHttpResponse response = context.requestExecutor.executeMethod(versionRequest)) {
            // Make sure it's 200
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // Any status other than 200, redirects included, ends the probe before
                // context.target.version is touched.
                throw new IllegalArgumentException(
                        "Unable to identify target URL as an Artifactory instance: " + response.getStatusLine());
            }

            // Get the version data from the Server header
            context.target.version = getVersionFromHeader(response);

            // Targets whose header version is known and not after 2.6.1 are not queried further;
            // otherwise the details are read from the response body
            if (context.target.version == null || !context.target.version.beforeOrEqual(ArtifactoryVersionProvider.v261.get())) {
                // Get the result entity
                try (InputStream responseStream = HttpUtils.getResponseBody(response)) {
                    // Throws if the body stream is null or cannot be parsed, and the inner try
                    // closes the stream.
                    VersionRestResult versionResult = extractVersionRestResult(responseStream);
                    // The body's version and revision replace whatever the header gave, so the
                    // later checks compare against the body value.
                    context.target.version =
                            findArtifactoryVersion(versionResult.version, versionResult.revision);
                    // When the remote id equals the local host id the method returns here and
                    // skips the repo type and license checks. target.id is set either way.
                    if (checkAndSetHostId(context, response)) {
                        return;
                    }

                    // Must run after the body version is stored, because the minimal-version
                    // comparison reads context.target.version.
                    validateRepoTypesReplicationMinimalVersion(context, repoDescriptor);

                    AddonsManager addonsManager = context.artifactoryContext.beanForType(AddonsManager.class);
                    CoreAddons coreAddons = addonsManager.addonByType(CoreAddons.class);
                    // Passes the license and addons reported in the target's body to the core
                    // addon.
                    coreAddons.validateTargetHasDifferentLicenseKeyHash(versionResult.license, versionResult.addons);

                    if (validateTargetHALicense) {
                        // Validate HA push replication are supported by the target addons and license
                        boolean isMultiPushConfiguredForThisRepo = numOfReplication > 1;
                        // Passes the URL from the settings as given, not the resolved instance
                        // URL.
                        String targetUrl = context.settings.getUrl();
                        coreAddons.validateMultiPushReplicationSupportedForTargetLicense(versionResult.license,
                                isMultiPushConfiguredForThisRepo, targetUrl);
                    }
                }
            }
        }
    }

    private static void validateRepoTypesReplicationMinimalVersion(ReplicationContext<? extends ReplicationBaseSettings> context,
            @Nullable RepoDescriptor repoDescriptor) {
        RepoPath repoPath = context.settings.getRepoPath();
        // Without a repo path there is no key to look up a descriptor by, so the check is skipped.
        if (repoPath == null) {
            // no repo-path, therefore no descriptor
            return;
        }
        // Fall back to looking up the descriptor by the repo key
        repoDescriptor = repoDescriptor == null 
            ? context.artifactoryContext.beanForType(RepositoryService.class).repoDescriptorByKey(repoPath.getRepoKey())
            : repoDescriptor;

        // A missing descriptor or an unknown target version makes the check a logged no-op rather
        // than a failure.
        if (repoDescriptor == null || context.target.version == null) {
            log.debug("Couldn't detect replication repo descriptor or target version");
            return;
        }

        // Only Conan repositories are gated here, and they need a target at version 6.9.0 or
        // later.
        validateRepoTypeReplicationMinimalVersion(context,
                RepoType.Conan, ArtifactoryVersionProvider.v690m001, "6.9.0",
                repoDescriptor.getType(), repoPath.getRepoKey());
    }

    private static void validateRepoTypeReplicationMinimalVersion(ReplicationContext<? extends ReplicationBaseSettings> context,
            RepoType affectedRepoType, ArtifactoryVersionProvider minimalVersion, String minimalVersionText,
            RepoType repoType, String repoKey) {
        // context.target.version is non-null here because the caller returns early otherwise. A
        // Conan repo with a 6.8 target logs a warning and throws, while a repo of any other type
        // passes whatever the target version.
        if (affectedRepoType.equals(repoType) && context.target.version.before(minimalVersion
                .get())) {
            log.warn(
                    "Replication of {} repository '{}' to remote Artifactory instance of version lower than {} ({})" +
                            " is not supported. You need to upgrade the target Artifactory" +
                            " instance to version {} or above",
                    affectedRepoType.getDisplayName(), repoKey, minimalVersionText, context.settings.getUrl(),
                    minimalVersionText);
            throw new IllegalArgumentException(
                    "Replication of " + affectedRepoType.getDisplayName() + " repository to remote Artifactory instance of version lower" +
                            " than " + minimalVersionText + " is not supported.");
        }

    }

    private static VersionRestResult extractVersionRestResult(InputStream responseStream) throws IOException {
        if (responseStream == null) {
            throw new IllegalArgumentException("Couldn't get response stream from target Artifactory instance");
        }
        // Extract the version object
        VersionRestResult versionResult = JacksonReader.streamAsClass(responseStream, VersionRestResult.class);
        // A body that parses to null is rejected rather than giving null fields to the callers.
        if (versionResult == null) {
            throw new IllegalArgumentException("Couldn't parse version result from target Artifactory instance");
        }
        return versionResult;
    }

    private static boolean checkAndSetHostId(ReplicationContext<? extends ReplicationBaseSettings> context,
            HttpResponse response) {
        // Get the originated header to prevent self replication
        final Header originatedHeader = response.getFirstHeader("X-Artifactory-Id");
        // A missing or blank X-Artifactory-Id aborts the probe, since replication to this same
        // instance could not be ruled out.
        if (originatedHeader == null || StringUtils.isBlank(originatedHeader.getValue())) {
            // Stop replication if no originator ID can be found
            throw new IllegalArgumentException("Unable to determine the ID of the remote Artifactory instance");
        } else {
            // Reaches the HA addon through the global ContextHelper, not through
            // context.artifactoryContext.
            HaCommonAddon haCommonAddon = ContextHelper.get().beanForType(AddonsManager.class).
                    addonByType(HaCommonAddon.class);
            String localHostId = haCommonAddon.getHostId();
            String targetHostId = originatedHeader.getValue();
            // The id is stored before the comparison, so the context keeps it even when the target
            // is this same host.
            context.target.id = targetHostId;
            // True means the target reports the same id as the local host, so it is replication to
            // itself.
            return localHostId.equals(targetHostId);
        }
    }

    /**
     * removeStart strips a leading Artifactory/ if present, so Artifactory/7.1.0 becomes 7.1.0.
     * For anything other than development the revision must parse as a long, or Long.parseLong
     * throws NumberFormatException, and a null revision throws too.
     */
    private static ArtifactoryVersion findArtifactoryVersion(String version, String revision) {
        //A development server reports "development" as its version, which maps to the current version
        final String serverVersion = StringUtils.removeStart(version, "Artifactory/");
        if ("development".equals(serverVersion)) {
            return ArtifactoryVersion.getCurrent();
        } else {
            return ArtifactoryVersionProvider.get(serverVersion, Long.parseLong(revision));
        }
    }

    /**
     * Reads the version of Artifactory from the "Server" header, using the scheme
     * <pre>
     *     Server: Artifactory/<major>.<minor>.<patch>
     * </pre>
     *
     * @param response The response containing the version of the server in the Server header
     * @return The Artifactory version if exposed in the header, otherwise null
     */
    private static ArtifactoryVersion getVersionFromHeader(HttpResponse response) {
        final Header serverHeader = response.getFirstHeader("Server");
        if (serverHeader == null) {
            return null;
        }

        final String serverHeaderValue = serverHeader.getValue();
        // A header from a server that does not name itself Artifactory/ gives null, so the caller
        // goes on to parse the body.
        if (StringUtils.isBlank(serverHeaderValue) || !serverHeaderValue.startsWith("Artifactory/")) {
            return null;
        }
        final String serverVersion = StringUtils.removeStart(serverHeaderValue, "Artifactory/");

        // Matches the development value that findArtifactoryVersion also maps to the current
        // version.
        if ("development".equals(serverVersion)) {
            return ArtifactoryVersion.getCurrent();
        } else {
            // Unlike the body path, no revision is passed, so only the version string identifies
            // the release.
            return ArtifactoryVersionProvider.get(serverVersion);
        }
    }
}
