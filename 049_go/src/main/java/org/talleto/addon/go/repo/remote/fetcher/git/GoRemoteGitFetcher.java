/*
 * Answers Go module requests for a remote repository by querying a git hosting API instead of a
 * module proxy. pullListOfVersions merges tag names with pseudo-versions built from each branch's
 * head commit, then hands the sorted map to the overridable filterVersionsList. versionInfo
 * resolves one version to a commit, either through the pseudo-version pattern or through a tag
 * ref, and stores the result as an info file in the repository. Subclasses supply the refs and
 * commits URLs and how owner and repo are parsed from the project URL. All remote calls go through
 * the HttpRepo passed in, and pullLatestVersion chains listing, picking the latest, and
 * versionInfo.
 */
package org.talleto.addon.go.repo.remote.fetcher.git;

import com.fasterxml.jackson.core.type.TypeReference;
import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.go.GoGitProvider;
import org.talleto.addon.go.repo.remote.fetcher.GoRemoteFetcher;
import org.talleto.addon.go.repo.remote.model.CommitInfo;
import org.talleto.addon.go.repo.remote.model.GoGitRef;
import org.talleto.addon.go.util.GoVersionUtils;
import org.talleto.addon.vcs.model.git.GitRef;
import org.talleto.addon.vcs.model.git.GitRefs;
import org.talleto.addon.vcs.rest.VcsRemoteHandler;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.DownloadService;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.HttpUtils;
import org.talleto.util.StreamUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.go.model.GoFileType;
import org.jalrenor.repomd.go.model.GoVersion;
import org.jalrenor.repomd.go.utils.GoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fecth Go remote packages through git vcs.
 */
public abstract class GoRemoteGitFetcher extends GoRemoteFetcher {

    private static final Logger log = LoggerFactory.getLogger(GoRemoteGitFetcher.class);

    /**
     * Group 1 captures the text after the last hyphen, because the first .* is greedy; for
     * v0.0.0-20200102030405-abcdef123456 it yields abcdef123456, which versionInfo treats as a
     * commit id.
     */
    static final String BRANCH_VERSION = "v\\d+\\.\\d+\\.\\d+-.*-(.*)";
    static final Pattern versionPattern = Pattern.compile(BRANCH_VERSION);

    /**
     * Its provider is passed to fetchGitRefs so the refs listing uses the same hosting API as the
     * subclass.
     */
    private final VcsGitConfiguration gitConfig;
    private final VcsRemoteHandler vcsRemoteHandler;

    GoRemoteGitFetcher(String projectName, String projectUrl, InternalRepositoryService repoService, PropertiesService propertiesService, DownloadService downloadService, VcsGitConfiguration gitConfig, VcsRemoteHandler vcsRemoteHandler) {
        super(projectName, projectUrl, repoService, propertiesService, downloadService);
        this.gitConfig = gitConfig;
        this.vcsRemoteHandler = vcsRemoteHandler;
    }

    @Override
    public Response pullListOfVersions(HttpRepo httpRepo, String method) {
        log.debug("Searching for versions of '{}'", projectName);
        if (!GoVersionUtils.isLegalProjectName(projectName)) {
            return Response.status(Response.Status.GONE).build();
        }

        // Owner and repo come from the subclass parsers and may be null for URLs they do not
        // recognise; they are passed on to fetchGitRefs as they are.
        String gitOrg = getOwner(projectUrl);
        String gitRepo = getRepo(projectUrl);

        GitRefs gitRefs = this.vcsRemoteHandler.fetchGitRefs(httpRepo.getKey(), null, gitOrg, gitRepo, gitConfig.getProvider());

        // A TreeMap keeps versions in string order; the value is the commit time for branch
        // pseudo-versions and an empty string for tags.
        TreeMap<String, String> versionsMap = Maps.newTreeMap();
        Iterator<GitRef> branches = gitRefs.branches.iterator();

        // Tags are inserted first, so on a key collision putIfAbsent keeps the tag entry and its
        // empty time.
        gitRefs.tags.forEach(t -> versionsMap.putIfAbsent(t.name, ""));

        while (branches.hasNext()) {
            GitRef branch = branches.next();
            // Each branch costs one commits request; an empty result skips only that branch
            // instead of failing the whole listing.
            List<CommitInfo> goGitCommit = getGoGitCommit(httpRepo, branch.commitId);
            if (goGitCommit == null || goGitCommit.isEmpty()) {
                log.error("something went wrong with fetching {} information. " +
                        "This branch will not be added to List of versions returned to the client", branch.name);
                continue;
            }

            // v0.0.0-	timestamp	- sha
            String time = goGitCommit.get(0).getCommit().getCommitter().getDate();
            // Every non-digit run is removed, so a committer date of 2020-01-02T03:04:05Z becomes
            // 20200102030405 and the version reads v0.0.0-20200102030405-<short sha>.
            String date = time.replaceAll("\\D+", "");
            String shortSha = GoUtils.shortenSha(goGitCommit.get(0).getSha());
            String version = "v0.0.0-" + date + "-" + shortSha;

            versionsMap.putIfAbsent(version, time);
        }

        // The return value is ignored here, so an override only takes effect by removing entries
        // from the map it receives.
        filterVersionsList(versionsMap, httpRepo.getKey());

        // An empty map, whether there were no refs or everything was filtered out, is answered
        // with 410 GONE rather than an empty list.
        if (versionsMap.size() == 0) {
            return Response.status(Response.Status.GONE).build();
        }
        List<GoVersion> versionsList = versionsMap.entrySet().stream()
                .map(entry -> new GoVersion(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
        return Response.ok().entity(GoUtils.processVersionsMap(versionsList)).build();
    }


    /**
     * Hook with no filtering by default; the caller relies on in-place changes to versionsMap, not
     * on the returned map.
     */
    public Map<String, String> filterVersionsList(TreeMap<String, String> versionsMap, String repoKey) {
        return versionsMap;
    }

    @Override
    public Response versionInfo(HttpRepo httpRepo, String version, String method) {
        Response response;
        // Computed before the branch/tag split because it feeds both skipTagInfo and the final
        // version string; it can issue a mod-file request of its own.
        boolean incompatible = isIncompatibleModule(projectName, version, httpRepo.getKey());

        GoVersion versionInfo;

        try {
            // Check if the requested version belongs to branch
            Matcher versionMatcher = versionPattern.matcher(version);
            if (versionMatcher.matches()) {
                versionInfo = branchInfo(httpRepo, versionMatcher.group(1));
            } else {
                // In conflict with semantic import versioning - skip the info
                if (skipTagInfo(projectName, version, incompatible)) {
                    return Response.status(Response.Status.GONE).build();
                }
                versionInfo = tagInfo(httpRepo, version);
            }
            if (versionInfo == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // Overwrites the version set by the GoVersion constructors so the info carries the
            // module version derived from projectName, the requested version and the incompatible
            // flag.
            versionInfo.version = GoVersionUtils.getCorrectModuleVersion(projectName, version, incompatible);
        } catch (Exception e) {
            log.error("Error occurred while parsing the response of a remote go package  '{}': {}", projectUrl, version);
            log.debug("", e);
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        RepoPath resourcePath = getResourcePath(httpRepo.getKey(), version, GoFileType.INFO);
        // A failed save is only logged; the client still gets 200 with the info computed above.
        try {
            saveVersionInfo(resourcePath, versionInfo);
        } catch (Exception e) {
            log.warn("Failed to save Go module info to {}", resourcePath);
            log.debug("", e);
        }
        response = Response.ok(versionInfo).build();

        return response;
    }

    /**
     * The info is serialised to JSON in memory and written at the INFO path computed by the
     * caller.
     */
    private void saveVersionInfo(RepoPath resourcePath, GoVersion versionInfo) throws RepoRejectException, IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                JsonUtils.getInstance().valueToByteArray(versionInfo));
        getRepoService().saveFileInternal(resourcePath, byteArrayInputStream);
    }

    /**
     * Subclasses return the URL that lists the ref for a version under projectRepoRoot;
     * getGoGitRef encodes it and parses the reply as a GoGitRef.
     */
    protected abstract String gitVersionInfo(String projectRepoRoot, String version);

    /**
     * Subclasses return the URL that lists commits starting at sha; getGoGitCommit expects a JSON
     * array of CommitInfo from it.
     */
    protected abstract String gitCommitsInfo(String projectUrl, String sha);

    private GoVersion branchInfo(HttpRepo httpRepo, String commit) {
        List<CommitInfo> goGitCommit = getGoGitCommit(httpRepo, commit);
        // Exactly one commit must come back; zero or several commits yield null, which versionInfo
        // turns into 404.
        if (goGitCommit != null && goGitCommit.size() == 1) {
            String name = goGitCommit.get(0).getSha();
            String date = goGitCommit.get(0).getCommit().getCommitter().getDate();
            return new GoVersion(name, commit, date);
        }
        return null;
    }

    private GoVersion tagInfo(HttpRepo httpRepo, String version) {
        // The requested version is cleaned and combined with any submodule path from projectName,
        // so the tag looked up matches the name used in the git repository.
        String correctVersion = GoVersionUtils.getCorrectModuleVersionWithSubModule(projectName, GoVersionUtils.getCleanVersion(version));
        GoGitRef goRef = getGoGitRef(httpRepo, projectUrl, correctVersion);
        if (goRef != null && goRef.refObject != null) {
            List<CommitInfo> commits = getGoGitCommit(httpRepo, goRef.refObject.getSha());
            if (commits != null && !commits.isEmpty()) {
                // The first commit in the list is taken as the tag's commit, and its committer
                // date becomes the version time.
                return new GoVersion(commits.get(0).getSha(), version, commits.get(0).getCommit().getCommitter().getDate());
            }
            log.error("no commits");
            return null;
        }
        return null;
    }


    /**
     * Returns the parsed ref only on a 200 reply; a missing response, any other status or an
     * exception yields null, and the response is closed in the finally block in every case.
     */
    private GoGitRef getGoGitRef(HttpRepo httpRepo, String projectRepoRoot, String version) {
        CloseableHttpResponse responseFromRemote = null;

        try {
            HttpGet getMethod = new HttpGet(HttpUtils.encodeQuery(gitVersionInfo(projectRepoRoot, version)));
            responseFromRemote = httpRepo.executeMethod(getMethod);

            //If we didn't get a response, there is no ref to return
            if (responseFromRemote == null) {
                log.info("response not valid, couldn't get refs for {}, version {}", projectRepoRoot, version);
                return null;
            }
            int httpStatus = responseFromRemote.getStatusLine().getStatusCode();
            //Only a successful (200) response is parsed
            if (HttpStatus.SC_OK == httpStatus) {
                try (InputStream responseStream = responseFromRemote.getEntity().getContent()) {
                    return JsonUtils.getInstance().readValue(responseStream, GoGitRef.class);
                }
            }
            log.info("Couldn't get git refs of module {} for version {}  with status {}, {}", projectRepoRoot, version,
                    httpStatus, responseFromRemote.getStatusLine().getReasonPhrase());
        } catch (Exception e) {
            log.error("Couldn't get git refs of module {}  for version {}", projectRepoRoot, version, e);
        } finally {
            StreamUtils.close(responseFromRemote);
        }
        return null;
    }

    /**
     * Returns an empty list on a missing response, a non-200 status or an exception, so callers
     * check for emptiness; try-with-resources closes the response on every path.
     */
    private List<CommitInfo> getGoGitCommit(HttpRepo httpRepo, String sha) {
        HttpGet getMethod = new HttpGet(HttpUtils.encodeQuery(gitCommitsInfo(projectUrl, sha)));
        try (CloseableHttpResponse responseFromRemote = httpRepo.executeMethod(getMethod)) {
            //If we didn't get a response, there are no commits to return
            if (responseFromRemote == null) {
                log.info("response not valid, couldn't get commit {} for module {}", sha, projectUrl);
                return Collections.emptyList();
            }
            int httpStatus = responseFromRemote.getStatusLine().getStatusCode();
            //Only a successful (200) response is parsed
            if (HttpStatus.SC_OK == httpStatus) {
                try (InputStream responseStream = responseFromRemote.getEntity().getContent()) {
                    String json = IOUtils.toString(responseStream, StandardCharsets.UTF_8);
                    return JsonUtils.getInstance().readValueRef(json, new TypeReference<List<CommitInfo>>() {
                    });
                }
            }
            log.info("Couldn't retrieve a commit hash for module {} with status {}, {}", projectUrl, httpStatus,
                    responseFromRemote.getStatusLine().getReasonPhrase());
        } catch (Exception e) {
            log.error("Couldn't retrieve a commit hash for sha '{}': {}", sha, e.getMessage());
            log.debug("", e);
        }
        return Collections.emptyList();
    }


    /**
     * Skips tag info when projectName does not fit the version under semantic import versioning,
     * unless the module was already judged incompatible.
     */
    protected boolean skipTagInfo(String projectName, String version, boolean incompatible) {
        return !GoVersionUtils.isCompatibleGoModuleNaming(projectName, version) && !incompatible;
    }


    /**
     * Projects whose name does not fit the version, other than gopkg.in ones, are probed with the
     * mod file of the v2-style name; 410, 404 or an explicit +incompatible suffix mark the module
     * incompatible, and the probe response is consumed afterwards.
     */
    protected boolean isIncompatibleModule(String projectName, String version, String repoKey) {
        boolean incompatibleModule = false;

        if (!GoVersionUtils.isCompatibleGoModuleNaming(projectName, version) && !projectName.contains(GoGitProvider.Gopkgin.getPrefix())) {
            String v2projectName = GoVersionUtils.getProjectNameForV2Module(projectName, version);
            Response modFileResponse = pullMod(repoKey, v2projectName, version, true);
            if (modFileResponse.getStatus() == HttpStatus.SC_GONE || modFileResponse.getStatus() == HttpStatus.SC_NOT_FOUND || version.endsWith("+incompatible")) {
                incompatibleModule = true;
            }
            consumeModResponse(modFileResponse);
        }
        return incompatibleModule;
    }

    @Override
    public Response pullLatestVersion(HttpRepo httpRepo, String method) {
        Response listOfVersions = pullListOfVersions(httpRepo, method);
        String versions = GoUtils.getPackageVersions(listOfVersions);
        // The listing is newline-separated; each entry is wrapped with an empty time only so
        // GoUtils can pick the highest version.
        List<GoVersion> versionsList = Arrays.stream(versions.split("\n"))
                .map(version -> new GoVersion(version, ""))
                .collect(Collectors.toList());
        Version latest = GoUtils.getLatestVersion(versionsList);

        if (latest == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // The semver string has no v prefix, so it is added back before the version is looked up
        // through the same path as a direct request.
        return versionInfo(httpRepo, "v" + latest.toString(), method);
    }

    protected abstract String getOwner(String url);

    protected abstract String getRepo(String url);

}
