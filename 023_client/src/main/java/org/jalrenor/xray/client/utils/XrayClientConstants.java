/*
 * Collects the fixed strings the Xray client builds requests and reports results with: API
 * endpoint paths, each starting with a slash and carrying the v1 prefix so it can be appended to a
 * server base address, texts describing why an artifact is blocked, and the names of a license
 * header and an Artifactory id query parameter.
 */
package org.jalrenor.xray.client.utils;

public class XrayClientConstants {

    /**
     * Private so the class serves only as a holder of static constants and is never instantiated.
     */
    private XrayClientConstants() {}

    // Xray Server constants
    // indexing API
    public static final String ENDPOINT_INDEX_EVENTS = "/api/v1/index";
    public static final String ENDPOINT_SCAN_BUILD = "/api/v1/scanBuild";
    // Download blocking API
    public static final String ENDPOINT_BLOCK_DOWNLOAD = "/api/v1/artifactBlockedStatus";
    // Xray API
    public static final String ENDPOINT_UNBLOCK_ARTIFACT = "/api/v1/unblockArtifact";
    public static final String ENDPOINT_ARTIFACT_METADATA = "/api/v1/artifactDetails";
    public static final String ENDPOINT_NPM_AUDIT = "/api/v1/audit/npm";
    public static final String ENDPOINT_ARTIFACT_SUMMARY = "/api/v1/artifactViolations";
    public static final String ENDPOINT_SUPPORTED_TYPES = "/api/v1/supportedTechnologies";
    public static final String ENDPOINT_REPOSITORIES_POLICIES = "/api/v1/repositoriesPolicies";
    // Auth API
    public static final String ENDPOINT_TOKEN = "/api/v1/auth/token";
    public static final String ENDPOINT_VERSION_INFO = "/api/v1/system/version";
    public static final String ENDPOINT_RELEASE_BUNDLE_STATUS = "/api/v1/releaseBundleStatus";

    // constants
    public static final String ARTIFACT_BLOCKED_UNSCANNED = "Artifact not yet scanned";
    public static final String ARTIFACT_BLOCKED_UNSUPPORTED_TYPE = "Artifact not supported by Xray";
    public static final String ARTIFACT_BLOCKED_UNSPECIFIED_ERR = "Unspecified error occurred.";

    public static final String X_XRAY_LICENSE_HEADER = "X-Xray-License";
    public static final String ARTIFACTORY_ID_QUERY_PARAM = "artifactoryId";
}
