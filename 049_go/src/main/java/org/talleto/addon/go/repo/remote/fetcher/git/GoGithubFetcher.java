/*
 * Builds GitHub API and raw-content URLs for a Go module hosted on GitHub, and adapts version data
 * to Go module rules. One regex parses the owner and repo from the project URL, and each URL
 * builder joins them with a tag, commit or go.mod location. Version lists arrive as a sorted map
 * and are pruned or renamed in place by the module's major version, submodule prefix and
 * incompatibility. Failed go.mod fetches are turned into not-found or default responses.
 */
package org.talleto.addon.go.repo.remote.fetcher.git;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;
import org.talleto.addon.vcs.rest.VcsRemoteHandler;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.repo.service.InternalRepositoryService;

import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.talleto.addon.go.GoGitProvider.Gopkgin;
import static org.talleto.addon.go.util.GoVersionUtils.COMPATIBLE_PATTERN;
import static org.talleto.addon.go.util.GoVersionUtils.getCleanVersion;
import static org.talleto.addon.go.util.GoVersionUtils.getCorrectModuleVersionWithSubModule;
import static org.talleto.addon.go.util.GoVersionUtils.getMajorProjectVersion;
import static org.talleto.addon.go.util.GoVersionUtils.getMajorVersion;
import static org.talleto.addon.go.util.GoVersionUtils.getSubModule;
import static org.talleto.addon.go.util.GoVersionUtils.isMajorVersion2Plus;
import static org.talleto.util.HttpUtils.isSuccessfulResponseCode;
import static org.jalrenor.repomd.go.utils.GoResponseUtil.defaultGoModResponse;
import static org.jalrenor.repomd.go.utils.GoResponseUtil.notFoundResponse;

public class GoGithubFetcher extends GoRemoteGitFetcher {
    private static final String PROTOCOL = "^(http(s)?://github.com/)";
    private static final String ORG = "(?<org>[^/\\s]+?/)";
    private static final String REPO = "(?<repo>[^/\\s]+?)(?:\\.git)?/?$";
    private static final Pattern GITHUB_PATTERN = Pattern.compile(PROTOCOL + ORG + REPO);
    private static final String GITHUB_API_RAW_FILE_CONTENT = "application/vnd.github.VERSION.raw";
    private static final String GITHUB_REPOS_API = "https://api.github.com/repos/";
    /**
     * Read once per fetcher instance. When true, go.mod is read from raw.githubusercontent.com
     * instead of through the contents API.
     */
    private final boolean useGithubRaw = ConstantValues.goUseRawGithubContent.getBoolean();

    public GoGithubFetcher(String projectName, String projectUrl, InternalRepositoryService repoService,
                           PropertiesService propertiesService, DownloadService downloadService,
                           VcsGitConfiguration gitConfig, VcsRemoteHandler vcsRemoteHandler) {
        super(projectName, projectUrl, repoService, propertiesService, downloadService, gitConfig, vcsRemoteHandler);
    }

    @Override
    public String getOwner(String path) {
        Matcher githubMatcher = GITHUB_PATTERN.matcher(path);
        if (githubMatcher.matches()) {
            String owner = githubMatcher.group("org");
            // The org group includes its trailing slash, which is cut off here. A path that is not
            // a plain GitHub repository URL gives null.
            return owner.substring(0,owner.length() -1);
        }
        return null;
    }

    @Override
    public String getRepo(String path) {
        Matcher githubMatcher = GITHUB_PATTERN.matcher(path);
        if (githubMatcher.matches()) {
            return githubMatcher.group("repo");
        }
        return null;
    }

    @Override
    protected void addRequiredHeaders(InternalArtifactoryRequest req) {
        // Asks the GitHub API for the raw file body rather than its JSON description, and sends
        // GET even where a HEAD was requested.
        req.setHeaderEligibleForDelegation("Accept", GITHUB_API_RAW_FILE_CONTENT);
        req.setReplaceHeadRequestWithGet(true);
    }

    @Override
    protected String convertVersionToGitRevision(String version) {
        // In case of a pseudo-version (v1.0.0-1561529500-5d2d43dbf02f) - return 5d2d43dbf02f
        Pattern versionPattern = Pattern.compile( "v\\d+\\.\\d+\\.\\d+-.*-(.*)");
        Matcher versionMatcher = versionPattern.matcher(version);
        if (versionMatcher.matches()) {
            return versionMatcher.group(1);
        }
        // Any other version, such as a plain tag, is cleaned and adjusted for the project's
        // submodule to give the ref to look up.
        return getCorrectModuleVersionWithSubModule(projectName, getCleanVersion(version));
    }

    @Override
    public Response overrideModResponse(Response response, String version) {
        // Auth failures reach the client as not found, and the original response is consumed
        // before it is replaced.
        if (response.getStatus() == HttpStatus.SC_UNAUTHORIZED || response.getStatus() == HttpStatus.SC_FORBIDDEN) {
            consumeModResponse(response);
            return notFoundResponse();
        }

        // Other failures for versions below v2 fall back to a generated default go.mod for the
        // project. Failures for v2 and up pass through unchanged.
        if (!isSuccessfulResponseCode(response.getStatus()) && !isMajorVersion2Plus(version)) {
            consumeModResponse(response);
            return defaultGoModResponse(projectName);
        }
        return response;
    }

    @Override
    public String zipBallUrl(String path, String version) {
        return GITHUB_REPOS_API + getOwner(path) + "/" + getRepo(path) + "/zipball/" + version;
    }

    @Override
    public String gitVersionInfo(String path, String version) {
        return GITHUB_REPOS_API + getOwner(path) + "/" + getRepo(path) + "/git/refs/tags/" +
                version;
    }

    @Override
    public String gitCommitsInfo(String path, String sha) {
        // per_page=1 limits the listing to the single commit the sha points at.
        return GITHUB_REPOS_API+ getOwner(path) + "/" + getRepo(path) + "/commits?sha=" + sha + "&per_page=1";
    }

    @Override
    public String modFileUrl(String path, String version) {
        StringBuilder subModule = new StringBuilder();
        // Paths under the Gopkgin prefix get no directory prefix. For other paths, v2+ versions
        // read go.mod from a vN directory, so v3.1.0 looks under v3/.
        if (!projectName.contains(Gopkgin.getPrefix())) {
            if (isMajorVersion2Plus(version)) {
                subModule.append("v").append(getMajorVersion(version)).append("/");
            }
            if (isNotEmpty(getSubModule(projectName))) {
                // A submodule prefix replaces any vN prefix instead of being combined with it.
                subModule = new StringBuilder(getSubModule(projectName) + "/");
            }
        }

        // The raw URL reads go.mod under the same subModule prefix within the ref.
        if (useGithubRaw){
            return String.join("/","https://raw.githubusercontent.com", getOwner(path), getRepo(path), version,
                    subModule + "go.mod");
        }
        // The contents API selects the ref through the query string.
        return GITHUB_REPOS_API + getOwner(path) + "/" + getRepo(path) + "/contents/" + subModule + "go.mod?ref="
                + version;
    }

    @Override
    public Map<String, String> filterVersionsList(TreeMap<String, String> versionsMap, String repoKey) {
        // An empty map is returned as is, because lastEntry would give null.
        if (versionsMap.size() == 0) {
            return versionsMap;
        }

        int projectMajorVersion = getMajorProjectVersion(projectName);
        // The TreeMap's last key, in the map's own ordering, is taken as the latest version and
        // alone decides compatibility.
        String latestVersion = versionsMap.lastEntry().getKey();
        String subModuleName = null;

        Matcher compatibleNaming = COMPATIBLE_PATTERN.matcher(projectName);
        // Projects whose names match the compatible pattern are not treated as submodules.
        if (!compatibleNaming.matches()) {
            subModuleName = getSubModule(projectName);
        }

        boolean compatible = !isIncompatibleModule(projectName, latestVersion, repoKey);
        updateVersionsMap(versionsMap, subModuleName, projectMajorVersion, compatible);
        return versionsMap;
    }

    private void updateVersionsMap(Map<String, String> versionsMap, String subModuleName,
                                   int projectMajorVersion, boolean compatible) {
        // Removals go through the iterator and additions are buffered in toAdd, because changing
        // the map directly during iteration would fail. toAdd is merged once the loop ends.
        Iterator<Map.Entry<String, String>> it = versionsMap.entrySet().iterator();
        Map<String, String> toAdd = Maps.newHashMap();

        while (it.hasNext()) {
            Map.Entry<String, String> versionTimestamp = it.next();
            String version = versionTimestamp.getKey();
            // A v2+ project keeps only versions of its own major, so project major 3 keeps v3.0.1
            // and drops v2.5.0.
            if (projectMajorVersion >= 2) {
                if (projectMajorVersion != getMajorVersion(version)) {
                    it.remove();
                }
            } else if (isNotEmpty(subModuleName)) {
                // A submodule tag such as sub/v1.2.0 is re-added as v1.2.0 with the same
                // timestamp. Every original key is removed, including tags of other submodules.
                if (version.startsWith(subModuleName + "/v")) {
                    toAdd.put(version.replace(subModuleName + "/", ""), versionTimestamp.getValue());
                }
                it.remove();
            } else if (compatible) {
                // A compatible module drops all v2+ tags.
                if (getMajorVersion(version) >= 2) {
                    it.remove();
                }
            } else {
                // Otherwise v2+ tags are renamed, so v2.0.0 becomes v2.0.0+incompatible, and lower
                // versions stay.
                if (getMajorVersion(version) >= 2) {
                    toAdd.put(version + "+incompatible", versionTimestamp.getValue());
                    it.remove();
                }
            }
        }
        versionsMap.putAll(toAdd);
    }
}
