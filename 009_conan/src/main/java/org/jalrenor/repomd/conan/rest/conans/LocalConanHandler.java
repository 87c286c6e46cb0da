/*
 * Serves the Conan v1 REST operations against one local repository. Read paths first resolve the
 * latest recipe revision, or for binaries the recipe and package revisions, through the shared
 * LocalRepoHandlerCommon. They then build a storage path with ConanPaths and answer with JSON
 * maps: file name to download URL, file name to MD5, or a single manifest URL. Upload URLs and
 * per-file removal use default-revision paths instead, after a write check on the repo. A
 * ConanNotFoundException from revision lookup becomes a not-found response, while permission and
 * path failures are thrown as WebApplicationException with status 400, 403 or 404.
 */
package org.jalrenor.repomd.conan.rest.conans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.common.ArtifactAttributesProvider;
import org.jalrenor.repomd.conan.common.ConanPaths;
import org.jalrenor.repomd.conan.common.ConanUtils;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.jalrenor.repomd.conan.common.LocalRepoHandlerCommon;
import org.jalrenor.repomd.conan.exceptions.ConanNotFoundException;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalConanHandler implements ConanHandler {
    private static final Logger log = LoggerFactory.getLogger(LocalConanHandler.class);
    /**
     * Log template shared by the three binary endpoints when the package revisions cannot be
     * resolved.
     */
    private static final String PACKAGE_ID_REVISIONS_NOT_FOUND = "Couldn't find all revisions for package id {}";

    private final Repo<ConanWorkContext> repo;
    private final String baseUrl;
    /**
     * Taken once from the repo at construction; it supplies the base URL used for every generated
     * link and the provider of MD5 attributes used by snapshots.
     */
    private final ConanWorkContext context;
    private final LocalRepoHandlerCommon localRepoHandlerCommon;

    public LocalConanHandler(@Nonnull Repo<ConanWorkContext> repo) {
        this.repo = repo;
        context = repo.getWorkContext();
        baseUrl = context.getBaseURL();
        localRepoHandlerCommon = LocalRepoHandlerCommon.localRepoHandlerCommonFactory(repo);
        log.trace("Repo '{}'", repo.getId());
    }


    @Nonnull
    @Override
    public Response getRecipeManifest(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel) {
        log.trace("getRecipeManifest called");
        try {
            // Only a failed revision lookup lands in the catch below; the WebApplicationException
            // thrown by checkPath is not caught and propagates with its own status.
            String latestRRev = getLatestRecipeRevision(packageName, version, user, channel);
            String path = ConanPaths.getRecipeManifestPathWithRevision(packageName, version, user, channel, latestRRev);
            return getManifestDownloadUrlResponse(path);
        } catch (ConanNotFoundException e) {
            return ConanUtils.buildNotFoundResponse();
        }
    }

    /**
     * The model is handed to findLatestRecipeRevision and its rRev is read back afterwards, so the
     * lookup result arrives by filling the model rather than by return value. A null or empty
     * revision is turned into ConanNotFoundException, which every caller maps to a not-found
     * response.
     */
    private String getLatestRecipeRevision(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel) {
        ConanPackageModel packageModel = ConanPackageModel.builder().packageName(packageName).version(version).user(user).channel(channel).build();
        localRepoHandlerCommon.findLatestRecipeRevision(packageModel);
        String rRev = packageModel.getRRev();
        if (StringUtils.isEmpty(rRev)) {
            throw new ConanNotFoundException("Couldn't find recipe revision of " + packageModel.toRecipeCoordinatesString());
        }
        return rRev;
    }

    @Nonnull
    @Override
    public Response getBinaryManifest(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull String packageId) {
        log.trace("getBinaryManifest called");
        try {
            // Throws ConanNotFoundException when either revision cannot be filled in; that case is
            // logged at debug level and answered with not-found.
            ConanPackageModel packageModel = findPackageIdLatestRRevAndPRev(packageName, version, user, channel, packageId);
            String path = ConanPaths.getPackageManifestPathWithRevision(packageModel);
            return getManifestDownloadUrlResponse(path);
        } catch (ConanNotFoundException e) {
            log.debug(PACKAGE_ID_REVISIONS_NOT_FOUND, packageId);
            return ConanUtils.buildNotFoundResponse();
        }
    }

    private String updownURL(String path) {
        return UriBuilder.fromUri(baseUrl + "/v1/files/")
                .path(path).build().toString();
    }

    /**
     * The only rejection is a path containing a space character; every other path passes.
     */
    private boolean validPath(String path) {
        if (path.contains(" ")) {
            return false;
        }

        return true;
    }

    /**
     * Splits on both forward and back slashes, so "a\..\b" is caught as well as "a/../b". Only a
     * segment that is exactly ".." fails: "..x" or "x.." pass, and the empty segment produced by a
     * leading slash also passes.
     */
    private static boolean staysInsideBase(String relativePath) {
        for (String segment : relativePath.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The checks run in a fixed order: 400 for an invalid path, then 403 when it cannot be read,
     * then 404 when it does not exist. As a result, an unreadable path is reported as forbidden
     * even when nothing exists there.
     */
    private void checkPath(String path) {
        if (!validPath(path)) {
            log.debug("Invalid path '{}'", path);
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        if (!repo.canRead(path)) {
            log.debug("Forbidden path '{}'", path);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        if (!repo.exists(path)) {
            log.debug("Not found path '{}'", path);
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
    }

    /**
     * The response body is a one-entry map whose key is always "conanmanifest.txt" and whose value
     * is the download URL built from the given path.
     */
    private Response getManifestDownloadUrlResponse(String path) {
        checkPath(path);
        String url = updownURL(path);
        if (url == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Invalid url!").build();
        }
        Map<String, String> ret = new HashMap<>();
        ret.put("conanmanifest.txt", url);
        return Response.ok().entity(ret).build();
    }

    /**
     * Write permission is checked once on the base directory, not on each file. Every key is
     * checked for ".." segments, and the first bad one aborts the request with 400, returning no
     * partial map. Each key is returned unchanged and mapped to the URL of base/key. For example,
     * base "p" and key "conanfile.py" give the URL for "p/conanfile.py".
     */
    private Map<String, String> uploadFilesToPath(String path, Map<String, Long> fileSizes) {
        if (!repo.canWrite(path)) {
            log.debug("Forbidden path '{}:{}' in uploadFilesToPath", repo.getId(), path);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        Map<String, String> ret = new HashMap<>();
        for (Map.Entry<String, Long> entry : fileSizes.entrySet()) {
            String filePath = entry.getKey();
            if (!staysInsideBase(filePath)) {
                log.debug("Invalid file path '{}' in uploadFilesToPath", filePath);
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
            String completePath = String.join("/", path, filePath);
            String url = updownURL(completePath);
            ret.put(filePath, url);
        }
        return ret;
    }

    @Nonnull
    @Override
    public Response getRecipeUploadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull Map<String, Long> fileSizes) {
        // Uploads target the default-revision export path, not a revision resolved from existing
        // content.
        String exportPath = ConanPaths.getExportPathDefaultRevision(packageName, version, user, channel);
        Map<String, String> ret = uploadFilesToPath(exportPath, fileSizes);
        return Response.ok().entity(ret).build();
    }

    @Nonnull
    @Override
    public Response getBinaryUploadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull String packageId, @Nonnull Map<String, Long> fileSizes) {
        String packagePath = ConanPaths.getPackagePathDefaultRevision(packageName, version, user, channel, packageId);
        Map<String, String> ret = uploadFilesToPath(packagePath, fileSizes);
        return Response.ok().entity(ret).build();
    }

    /**
     * Lists every artifact under the path with the pattern "*". Each name is obtained by cutting
     * off the path and one separator: with path "a/b", the artifact "a/b/conanfile.py" becomes
     * "conanfile.py". This relies on each artifact path starting with the given path plus one
     * character. The ".timestamp" entry is skipped. An empty listing still returns 200 with an
     * empty map.
     */
    private Response getSnapshot(String path) {
        if (!repo.canRead(path)) {
            log.debug("Forbidden path '{}:{}' in getSnapshot", repo.getId(), path);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        Iterable<Artifact> child = repo.findArtifacts(path, "*");
        Map<String, String> result = new HashMap<>();
        ArtifactAttributesProvider provider = context.getArtifactAttributesProvider();
        for (Artifact item: child) {
            String name = item.getPath().substring(path.length() + 1); // leave out '/'
            if (".timestamp".equals(name)) continue;

            // The value is whatever MD5 the attributes provider reports for the artifact.
            result.put(name, provider.getMd5(item));
        }
        return Response.ok().entity(result).build();
    }

    @Nonnull
    @Override
    public Response getRecipeSnapshot(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel) {
        log.trace("getRecipeSnapshot called");
        try {
            String latestRRev = getLatestRecipeRevision(packageName, version, user, channel);
            String path = ConanPaths.getExportPath(packageName, version, user, channel, latestRRev);
            return getSnapshot(path);
        } catch (ConanNotFoundException e) {
            return ConanUtils.buildNotFoundResponse();
        }
    }

    @Nonnull
    @Override
    public Response getBinarySnapshot(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull String packageId) {
        log.trace("getBinarySnapshot called");
        try {
            ConanPackageModel packageModel = findPackageIdLatestRRevAndPRev(packageName, version, user, channel, packageId);
            String path = ConanPaths.getPackagePath(packageModel);
            return getSnapshot(path);
        } catch (ConanNotFoundException e) {
            log.debug(PACKAGE_ID_REVISIONS_NOT_FOUND, packageId);
            return ConanUtils.buildNotFoundResponse();
        }
    }

    /**
     * fillMissingRevisionIfNeeded completes the model in place. The model is then rejected with
     * ConanNotFoundException if isCoordinatesMissing, called with true, still reports missing
     * coordinates.
     */
    private ConanPackageModel findPackageIdLatestRRevAndPRev(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull String packageId) {
        ConanPackageModel packageModel = ConanPackageModel.builder().packageName(packageName).version(version).user(user).channel(channel).packageId(packageId).build();
        localRepoHandlerCommon.fillMissingRevisionIfNeeded(packageModel);
        if (ConanUtils.isCoordinatesMissing(packageModel, true)) {
            throw new ConanNotFoundException("Couldn't find revisions");
        }
        return packageModel;
    }

    /**
     * Uses the same name derivation and ".timestamp" skipping as getSnapshot, but maps each name
     * to a download URL. Unlike the snapshot, it answers 404 with a message naming the path when
     * nothing remains.
     */
    private Response getPathDownloadUrls(String path) {
        if (!repo.canRead(path)) {
            log.debug("Forbidden path '{}:{}' in getPathDownloadUrls", repo.getId(), path);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        Iterable<Artifact> child = repo.findArtifacts(path, "*");
        Map<String, String> result = new HashMap<>();
        for (Artifact item: child) {
            String name = item.getPath().substring(path.length() + 1); // leave out '/'
            if (".timestamp".equals(name)) continue;

            String completePath = String.join("/", path, name);
            result.put(name, updownURL(completePath));
        }
        if (result.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).entity("Request for path: " + path + " Not Found").build();
        }
        return Response.ok().entity(result).build();
    }

    @Nonnull
    @Override
    public Response getRecipeDownloadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel) {
        log.trace("getRecipeDownloadUrls called");
        try {
            String latestRRev = getLatestRecipeRevision(packageName, version, user, channel);
            String path = ConanPaths.getExportPath(packageName, version, user, channel, latestRRev);
            return getPathDownloadUrls(path);
        } catch (ConanNotFoundException e) {
            return ConanUtils.buildNotFoundResponse();
        }
    }

    @Nonnull
    @Override
    public Response getBinaryDownloadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull String packageId) {
        log.trace("getBinaryDownloadUrls called");
        try {
            ConanPackageModel packageModel = findPackageIdLatestRRevAndPRev(packageName, version, user, channel, packageId);
            String path = ConanPaths.getPackagePath(packageModel);
            return getPathDownloadUrls(path);
        } catch (ConanNotFoundException e) {
            log.debug(PACKAGE_ID_REVISIONS_NOT_FOUND, packageId);
            return ConanUtils.buildNotFoundResponse();
        }
    }

    @Nonnull
    @Override
    public Response removeRecipe(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel) {
        log.trace("removeRecipe called");
        // The recipe path carries no revision, and the whole path is deleted after a single write
        // check.
        String path = ConanPaths.getRecipePath(packageName, version, user, channel);
        if (!repo.canWrite(path)) {
            log.debug("Forbidden path '{}:{}' in getExportPathDefaultRevision", repo.getId(), path);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        repo.delete(path);
        return Response.ok().build();
    }

    @Nonnull
    @Override
    public Response removePackages(@Nonnull Map<String, List<String>> packageIdsMap, @Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel) {
        log.trace("removePackages called");
        ConanPackageModel packageModel = ConanPackageModel.builder().packageName(packageName).version(version).user(user).channel(channel).build();
        // If the "package_ids" key is absent, every package under the recipe's revisions is
        // removed. A present but empty list skips the loop and returns 200 without deleting
        // anything.
        List<String> packageIds = packageIdsMap.get("package_ids");
        if (packageIds == null) {
            return localRepoHandlerCommon.removeAllPackagesByRecipeRevisions(packageModel);
        }
        for (String packageId : packageIds) {
            // Each id gets its own copy of the base coordinates, so the shared model is never
            // altered between iterations.
            ConanPackageModel pkgToDelete = packageModel.toBuilder().packageId(packageId).build();
            Response response = localRepoHandlerCommon.removeAllPackagesByPackageId(pkgToDelete);
            // The loop stops at the first non-OK response and returns it as is; packages deleted
            // in earlier iterations stay deleted.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                return response;
            }
        }
        return Response.ok().build();
    }

    private Response removeFiles(Map<String, List<String>> files, String path) {
        if (!repo.canWrite(path)) {
            log.debug("Forbidden path '{}:{}' in removeFiles", repo.getId(), path);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        // Every name is validated before any deletion, so a single bad entry rejects the whole
        // request with 400 and nothing is removed.
        List<String> fs = files.get("files");
        for (String f: fs) {
            if (!staysInsideBase(f)) {
                log.debug("Invalid file path '{}' in removeFiles", f);
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
        }
        for (String f: fs) {
            // Each name is joined under the default-revision directory with "/" and deleted one by
            // one.
            String fullPath = String.join("/", path, f);
            repo.delete(fullPath);
        }
        return Response.ok().build();
    }

    @Nonnull
    @Override
    public Response removeRecipeFiles(@Nonnull Map<String, List<String>> files, @Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel) {
        log.trace("removeRecipeFiles called");
        String path = ConanPaths.getExportPathDefaultRevision(packageName, version, user, channel);
        return removeFiles(files, path);
    }

    @Nonnull
    @Override
    public Response removePackageFiles(@Nonnull Map<String, List<String>> files, @Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, @Nonnull String packageId) {
        log.trace("removePackageFiles called");
        String path = ConanPaths.getPackagePathDefaultRevision(packageName, version, user, channel, packageId);
        return removeFiles(files, path);
    }

    @Nonnull
    @Override
    public Response search(String query) {
        log.trace("Search called");
        // A fresh ConanSearch is created on each call; the resulting names are wrapped under the
        // single key "results".
        ConanSearch search = new ConanSearch(repo);
        Set<String> result = search.search(query);

        Map<String, Set<String>> resultMap = new HashMap<>();
        resultMap.put("results", result);
        return Response.ok(resultMap).build();
    }

    @Nonnull
    @Override
    public Response searchPackages(@Nonnull String packageName, @Nonnull String version, @Nonnull String user, @Nonnull String channel, String query) {
        log.trace("Search packages called");
        ConanSearch search = new ConanSearch(repo);
        // Only the recipe coordinates are set here; no revision or package id is supplied to the
        // package search.
        ConanPackageModel packageModel = ConanPackageModel.builder().packageName(packageName).version(version).user(user).channel(channel).build();
        Map<String, SearchResultsPackageMetadata> result = search.searchPackages(packageModel, query, true);

        return Response.ok(result).build();
    }
}
