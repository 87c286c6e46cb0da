/*
 * Serves npm client requests against a local repository: package and version metadata reads,
 * tarball downloads, publish and deprecate PUTs, deletes, and property-based text search. Stored
 * metadata documents are read between setSystem and unsetSystem on the repo's work context, and
 * the finally blocks release that mode even on early returns. Read-permission checks come
 * afterwards, against the tarball path that transformMetadata derives while rewriting each
 * version's id and tarball URL. A PUT body counts as a publish if it carries attachments and as a
 * deprecation otherwise. Failures become small JSON bodies with error and reason fields.
 */
package org.jalrenor.repomd.npm.rest.handler;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Streams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.npm.NpmMetadataExtractor;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.VersionResolutionStrategy;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageSlimMetadata;
import org.jalrenor.repomd.npm.rest.NpmRequestContext;
import org.jalrenor.repomd.npm.search.SearchResultsHelper;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmLocalRepoHandler extends AbstractNpmRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(NpmLocalRepoHandler.class);

    /**
     * Gets the stored package document and returns it filtered per version by
     * filterNpmPackageMetadata. The result is 404 if the document is absent, a not-modified
     * response if the client's If-None-Match equals the artifact sha1, and 400 if reading or
     * parsing fails.
     */
    @Override
    public Response getPackageMetadata(Repo<NpmWorkContext> repo, String packageName, NpmRequestContext context,
            boolean fullMetadata) {
        log.debug("Handling package metadata request for package '{}'", packageName);

        NpmPackageMetadata npmPackageMetadata;
        Artifact packageMetadata;
        // Raised before any repository access so the metadata document can be read whatever the
        // caller's rights; the finally at the end of this try lowers it again on every path,
        // including the returns inside the try.
        repo.getWorkContext().setSystem();
        try {
            String packageMetadataPath = NpmUtils.getPackageMetadataPath(packageName);
            packageMetadata = repo.artifact(packageMetadataPath);
            if (packageMetadata == null) {
                return Response.status(Response.Status.NOT_FOUND)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(
                                "{\"error\": \"not_found\", \"reason\": \"document not found\"}")
                        .build();
            }
            // The sha1 acts as the ETag, and this check comes before the stream is opened, so an
            // unchanged document is never parsed.
            if (isNotModified(context.httpRequest, packageMetadata.getSha1())) {
                return buildNotModifiedResponse(packageMetadata.getSha1());
            }
            try (InputStream stream = repo.read(packageMetadataPath)) {
                // With fullMetadata false the same JSON is bound to NpmPackageSlimMetadata, which
                // the generic bound shows is a subtype, so the filtering below works on either.
                Class<? extends NpmPackageMetadata> asClass =
                        fullMetadata ? NpmPackageMetadata.class : NpmPackageSlimMetadata.class;
                npmPackageMetadata = npmMapper.readValue(stream, asClass);
            }
        } catch (IOException e) {
            String msg = "Unable to get npm metadata for package '" + packageName + "'";
            log.error(msg, e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"bad request\", \"reason\": \"" + msg + "\"}")
                    .build();
        } finally {
            repo.getWorkContext().unsetSystem();
        }

        // Runs after unsetSystem, so the canRead checks inside the filter apply to the caller
        // rather than the system context.
        return filterNpmPackageMetadata(repo, npmPackageMetadata, packageMetadata.getSha1());
    }

    @Override
    public Response getVersionMetadata(Repo<NpmWorkContext> repo, String packageName, String versionOrTag,
            NpmRequestContext context) {
        log.debug("Handling version metadata request for package '{}' and version '{}'", packageName, versionOrTag);
        // Only the literal tag "latest" is resolved through dist-tags; any other string, e.g.
        // "beta", is looked up as if it were a version number.
        if (StringUtils.equals(versionOrTag, "latest")) {
            return handleGetLatestVersionMetadata(repo, packageName);
        } else {
            return handleGetVersionMetadata(repo, packageName, versionOrTag);
        }
    }

    @Override
    public Response download(Repo<NpmWorkContext> repo, String filePathOrFileName, NpmRequestContext context) {
        log.debug("Handling download tarball request for '{}' ", filePathOrFileName);
        // The last path element is the tarball name and the rest is the directory, and both narrow
        // the artifact lookup.
        String fileNameOnly = PathUtils.getFileName(filePathOrFileName);
        log.debug("Searching for local file '{}' ", fileNameOnly);
        String filePath = PathUtils.getFilePath(filePathOrFileName, fileNameOnly);
        Iterable<Artifact> artifacts = repo.findArtifacts(filePath, fileNameOnly);
        // When several artifacts match, the first one the iterator yields is served; none, or a
        // null result, gives a bare 404.
        if (artifacts != null && artifacts.iterator().hasNext()) {
            // In the meantime pick the first result
            String path = artifacts.iterator().next().getPath();
            return repo.download(new DownloadContext(path, context.httpHeaders).header("artifactory.disableRedirect",
                    "false"));
        }
        // When not found return 404
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @Override
    public Response putOrUpdatePackage(Repo<NpmWorkContext> repo, String packageName, NpmRequestContext context) {
        try {
            // The body is bound once, and the same object then decides the branch and supplies the
            // upload data.
            NpmPackageMetadata npmPackageMetadata = npmMapper.readValue(context.httpRequest.getInputStream(),
                            NpmPackageMetadata.class);
            // Upload is tested first, so a body with both attachments and deprecated fields is
            // handled as a publish.
            if (isUploadRequest(npmPackageMetadata)) {
                return handleNpmUpload(repo, npmPackageMetadata,
                        getPublishedTagsIfExist(npmPackageMetadata,
                                repo.getWorkContext().getResolutionStrategy()));
            } else if (isDeprecateRequest(npmPackageMetadata)) {
                return handleNpmDeprecate(repo, npmPackageMetadata);
            } else {
                String message = "Unknown npm put/update request, check the debug logs for further information.";
                log.warn(message);
                log.debug("Unknown npm put/update request: {}",
                        npmMapper.writerWithDefaultPrettyPrinter().writeValueAsString(npmPackageMetadata));
                return Response.status(Response.Status.BAD_REQUEST)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(
                                "{\"error\": \"bad request\", \"reason\": \"" + message + "\"}")
                        .build();
            }
        } catch (IOException e) {
            // Any IOException, including one from the debug pretty-printing above, falls through
            // to the generic 400 below.
            log.error("Exception while reading package metadata: {}", e.getMessage(), e);
        }
        return Response.status(Response.Status.BAD_REQUEST)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity("{\"error\": \"bad request\", \"reason\": \"Unable to read package metadata\"}")
                .build();
    }

    @Override
    public Response deleteVersion(Repo<NpmWorkContext> repo, String name, String filename, NpmRequestContext context) {
        // Every artifact matching the name and filename is deleted, and the success body with its
        // fixed rev "1-0" is sent even when nothing matched.
        Iterable<Artifact> artifacts = repo.findArtifacts(name, filename);
        for (Artifact artifact : artifacts) {
            String path = artifact.getPath();
            repo.delete(path);
        }

        return Response.ok("{\"ok\": true, \"id\": \"" + filename + "\", \"rev\": \"1-0\"}")
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    @Override
    public Response deletePackage(Repo<NpmWorkContext> repo, String name, NpmRequestContext context) {
        // The package name is used directly as the path to delete.
        repo.delete(name);
        return Response.ok().entity("{\"ok\": true, \"id\": \"" + name + "\", \"rev\": \"1-0\"}")
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    /**
     * Builds four single-property queries (version, name, description, keywords), each wrapping
     * the text in '*' wildcards, e.g. "react" gives "*react*". Each query runs on its own, is
     * capped at 1000 hits, and the hits are concatenated. An artifact matching several properties
     * therefore appears once per match, up to 4000 results in all. The stream is lazy, so the
     * queries run only when the caller consumes it.
     */
    private static Stream<NpmMetadata> npmLocalTextSearch(Repo<NpmWorkContext> repo, String text) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("npm.version", "*" + text + "*");
        properties.put("npm.name", "*" + text + "*");
        properties.put("npm.description", "*" + text + "*");
        properties.put("npm.keywords", "*" + text + "*");

        // Each property is searched on its own
        Function<Map.Entry<String, String>, HashMap<String, String>> propMap =
                it -> {
                    HashMap<String, String> res = new HashMap<>();
                    res.put(it.getKey(), it.getValue());
                    return res;
                };

        Stream<Artifact> searchArtifacts = properties.entrySet().stream()
                .map(propMap)
                .map(repo::findArtifacts)
                .map(Streams::stream)
                .flatMap(it -> it.limit(1000L));

        // One extractor turns every hit into version metadata.
        NpmMetadataExtractor extractor = new NpmMetadataExtractor();

        return searchArtifacts.map(it -> extractor.extract(repo, it));
    }

    @Override
    public Stream<SearchResultsHelper.NewSearch> search(Repo<NpmWorkContext> repo, String text, Integer size,
            NpmRequestContext context) {
        log.debug("Handling npm search request");
        // Search results stay a lazy stream through conversion to the new search format and the
        // per-package latest-version pass.
        Stream<NpmMetadata> packagesStream = npmLocalTextSearch(repo, text);

        return SearchResultsHelper.latestVersionsOnce(
                SearchResultsHelper.npmLocalTextSearchAsNewSearchFormat(packagesStream));
    }

    /**
     * Looks only at the first dist-tag entry of the published document and returns it as an
     * "npm.disttag" attribute for the uploaded tarball. {"beta":"1.2.0"} gives npm.disttag=beta,
     * while {"latest":"1.2.0"} gives an empty multimap unless the strategy is DATE. The key
     * comparison ignores case.
     */
    private SetMultimap<String, String> getPublishedTagsIfExist(NpmPackageMetadata npmPackageMetadata,
            VersionResolutionStrategy strategy) {
        Iterator<Map.Entry<String, String>> iterator =
                npmPackageMetadata.distTags.getMap().entrySet().iterator();
        Map.Entry<String, String> publishedTag = iterator.hasNext() ? iterator.next() : null;
        SetMultimap<String, String> multimap = LinkedHashMultimap.create();
        if (publishedTag != null) {
            // when using date strategy, publish latest tag
            if (!"latest".equalsIgnoreCase(publishedTag.getKey()) || strategy == VersionResolutionStrategy.DATE) {
                multimap.put("npm.disttag", publishedTag.getKey());
            }
        }
        return multimap;
    }

    /**
     * Removes the versions the user can't read from the package metadata.
     *
     * @return response with the filtered npm package metadata.
     */
    private Response filterNpmPackageMetadata(Repo<NpmWorkContext> repo, NpmPackageMetadata npmPackageMetadata,
            String sha1) {
        // Uses an explicit iterator so versions can be removed while walking the map.
        Iterator<Map.Entry<String, NpmMetadata>> iterator = npmPackageMetadata.getVersions().map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, NpmMetadata> entry = iterator.next();
            String version = entry.getKey();
            NpmMetadata npmMetadata = entry.getValue();
            // Called for every version, kept or not, so each one gets its id and tarball URL
            // rewritten and its deprecation attached as a side effect.
            String tgzPath = transformMetadata(repo, npmMetadata);
            // If user doesn't have read permission for the version, remove it
            if (!repo.canRead(tgzPath)) {
                log.debug("Filtering version '{}' of package '{}' since user doesn't have read permission on it",
                        version, npmPackageMetadata.name);
                // Drops every dist-tag pointing at the hidden version, so no tag refers to a
                // version that is no longer listed.
                Iterator<Map.Entry<String, String>> distIterator =
                        npmPackageMetadata.distTags.getMap().entrySet().iterator();
                while (distIterator.hasNext()) {
                    Map.Entry<String, String> distEntry = distIterator.next();
                    if (version.equals(distEntry.getValue())) {
                        distIterator.remove();
                    }
                }
                // The publish time of the hidden version is removed too, keeping the time map in
                // step with the versions map.
                npmPackageMetadata.time.getMap().remove(entry.getKey());
                iterator.remove();
            }
        }

        // If filtered all the versions return forbidden error.
        if (npmPackageMetadata.getVersions().map.isEmpty()) {
            log.debug("Filtered all versions from package '{}'", npmPackageMetadata.name);
            return Response.status(Response.Status.FORBIDDEN)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"forbidden\", \"reason\": \"You don't have access to this package\"}")
                    .build();
        }

        // "latest" is missing either because the document had none or because the loop above
        // removed it. It is recomputed from the remaining versions with the repo's resolution
        // strategy, so clients always receive a latest tag.
        if (!npmPackageMetadata.distTags.getMap().containsKey("latest")) {
            List<NpmMetadata> metadataList = NpmUtils.getNpmMetadataWithLastModified(npmPackageMetadata);
            NpmMetadata latest = NpmUtils.updateAndGetLatest(metadataList,
                    NpmWorkContext.class.cast(repo.getWorkContext()), npmPackageMetadata.distTags.getMap());
            npmPackageMetadata.distTags.add("latest", latest.version);
        }

        // The document sha1 is handed to the header update, so a later request can present it in
        // If-None-Match.
        Response.ResponseBuilder response = Response.ok();
        updateResponseHeaders(sha1, response);

        return response.entity(npmPackageMetadata).build();
    }

    /**
     * Reads one version document under system context and then checks the caller's read permission
     * on that version's tarball path. The result is 404 when the document is absent, 400 on a read
     * failure and 403 when the tarball may not be read.
     */
    private Response handleGetVersionMetadata(Repo<NpmWorkContext> repo, String packageName, String version) {
        NpmMetadata npmMetadata;
        repo.getWorkContext().setSystem();
        try {
            String versionMetadataPath = NpmUtils.getVersionMetadataPath(packageName, version);
            if (!repo.exists(versionMetadataPath)) {
                return Response.status(Response.Status.NOT_FOUND)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(
                                "{\"error\": \"not_found\", \"reason\": \"document not found\"}")
                        .build();
            }

            try (InputStream stream = repo.read(versionMetadataPath)) {
                npmMetadata = npmMapper.readValue(stream, NpmMetadata.class);
            }
        } catch (IOException e) {
            String msg = "Unable to get npm metadata for package '" + packageName + "' and version '" + version + "'";
            log.error(msg, e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"bad request\", \"reason\": \"" + msg + "\"}")
                    .build();
        } finally {
            repo.getWorkContext().unsetSystem();
        }

        // The tarball URL and id are rewritten before the document is returned, and the same call
        // yields the path for the permission check.
        String tgzPath = transformMetadata(repo, npmMetadata);
        if (repo.canRead(tgzPath)) {
            return Response.ok().entity(npmMetadata).build();
        } else {
            return Response.status(Response.Status.FORBIDDEN)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"forbidden\", \"reason\": \"You don't have access to this package\"}")
                    .build();
        }
    }

    /**
     * Resolves "latest" from the package document's dist-tags and then delegates to
     * handleGetVersionMetadata, which opens its own system-context section. If the document has no
     * latest tag, a null version is passed on.
     */
    private Response handleGetLatestVersionMetadata(Repo<NpmWorkContext> repo, String packageName) {
        log.debug("Handling latest version metadata request for package '{}'", packageName);
        String packageVersion;
        repo.getWorkContext().setSystem();
        try {
            String packageMetadataPath = NpmUtils.getPackageMetadataPath(packageName);
            if (!repo.exists(packageMetadataPath)) {
                return Response.status(Response.Status.NOT_FOUND)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(
                                "{\"error\": \"not_found\", \"reason\": \"document not found\"}")
                        .build();
            }

            try (InputStream stream = repo.read(packageMetadataPath)) {
                NpmPackageMetadata npmPackageMetadata = npmMapper.readValue(stream, NpmPackageMetadata.class);
                Map<String, String> map = npmPackageMetadata.distTags.getMap();
                packageVersion = map.get("latest");
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            String msg = "Unable to get npm latest metadata for package '" + packageName + "'";
            log.error(msg, e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"bad request\", \"reason\": \"" + msg + "\"}")
                    .build();
        } finally {
            repo.getWorkContext().unsetSystem();
        }

        return handleGetVersionMetadata(repo, packageName, packageVersion);
    }

    /**
     * Uses only the first attachment and the first version in the body. The tarball path is built
     * from the version's name and the attachment key, e.g. name "foo" and key "foo-1.0.0.tgz" give
     * "foo/-/foo-1.0.0.tgz". The upload is refused with 400 for a path containing '.' or '..', and
     * with 403 when the caller cannot write there or the tarball already exists.
     */
    private Response handleNpmUpload(Repo<NpmWorkContext> repo, NpmPackageMetadata npmPackageMetadata,
            SetMultimap<String, String> tags) {
        NpmPackageMetadata.Attachments attachments = npmPackageMetadata.attachments;
        if (attachments == null) {
            String message =
                    String.format("Missing attachments with tarball data, aborting upload for: '%s'",
                            npmPackageMetadata.name);
            log.warn(message);
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"bad request\", \"reason\": \"" + message + "\"}")
                    .build();
        }
        Map.Entry<String, NpmPackageMetadata.Attachment> attachmentEntry =
                attachments.getMap().entrySet().iterator().next(); // only one expected
        NpmMetadata npmMetadata = npmPackageMetadata.getVersions().map.values().iterator().next();

        String filename = attachmentEntry.getKey();
        // The name comes from the version entry, not from the package name in the request path.
        String tarballPath = npmMetadata.name + "/-/" + filename;
        // Checked before any repository call, so a traversal segment in the attachment key never
        // reaches canWrite or upload.
        if (hasRelativeSegment(tarballPath)) {
            String message = String.format("Invalid tarball path, aborting upload for: '%s'",
                    npmPackageMetadata.name);
            log.warn(message);
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"bad request\", \"reason\": \"" + message + "\"}")
                    .build();
        }
        if (!repo.canWrite(tarballPath)) {
            return Response.status(Response.Status.FORBIDDEN)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\":\"forbidden\",\"reason\":\"Cannot deploy to '" + tarballPath + "\"}")
                    .build();
        }
        // An existing tarball is never overwritten, which keeps each published version fixed.
        if (repo.exists(tarballPath)) {
            return Response.status(Response.Status.FORBIDDEN)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"forbidden\", \"reason\": \"cannot modify pre-existing version: "
                            + npmMetadata.version + ".\"}")
                    .build();
        }

        log.info("Deploying npm package '{}' into repo '{}'", tarballPath, repo.getId());
        NpmWorkContext workContext = repo.getWorkContext();
        // The whole tarball is decoded into memory before upload, and the published tags travel
        // with it as attributes.
        try (InputStream inputStream = tarballToInputStream(attachmentEntry.getValue().data)) {
            repo.upload(new UploadContext(tarballPath).content(inputStream).attributes(tags));
        } catch (IOException e) {
            log.error("Failed deploying npm package: '{}' due to: {}", tarballPath, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"internal server error\", \"reason\": \"Failed deploying npm package: '"
                            + tarballPath + "'\"}")
                    .build();
        } finally {
            // In a finally, so the work context's thread pool is shut down after both a successful
            // and a failed upload.
            workContext.shutdownThreadPool();
        }
        return Response.status(Response.Status.CREATED)
                .entity("{\"ok\": \"created new entity\"}")
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    /**
     * For each version carrying a "deprecated" field, finds the tarballs by npm.name and
     * npm.version and stores the message as their "npm.deprecated" attribute. For example, "use
     * 2.x" on foo 1.0.0 sets that text on foo's 1.0.0 tarballs. A blank message sets the attribute
     * to null instead.
     */
    private Response handleNpmDeprecate(Repo<NpmWorkContext> repo, NpmPackageMetadata npmPackageMetadata) {
        NpmPackageMetadata.Versions versions = npmPackageMetadata.getVersions();
        for (Map.Entry<String, NpmMetadata> entry : versions.map.entrySet()) {
            NpmMetadata metadata = entry.getValue();
            Map<String, Object> otherMetadata = metadata.any();
            if (otherMetadata.containsKey("deprecated")) {
                String deprecated = String.valueOf(otherMetadata.get("deprecated"));
                Map<String, String> searchProperties = Maps.newHashMap();
                searchProperties.put("npm.name", metadata.name);
                searchProperties.put("npm.version", metadata.version);
                Iterable<Artifact> artifacts = repo.findArtifacts(searchProperties);
                if (artifacts != null) {
                    for (Artifact artifact : artifacts) {
                        if (StringUtils.isBlank(deprecated)) {
                            // A blank message removes the deprecation
                            repo.setAttribute(artifact.getPath(), "npm.deprecated", null);
                        } else {
                            repo.setAttribute(artifact.getPath(), "npm.deprecated", deprecated);
                        }
                    }
                }
            }
        }

        return Response.status(Response.Status.CREATED)
                .entity("{\"ok\": \"updated package\"}")
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    /**
     * Order matters: the repository-relative path must be taken from the stored tarball URL before
     * that URL is overwritten with one built from the base URL and the repo id. If no path is
     * found, the new URL ends in the repo id plus "/", and the deprecation lookup is skipped.
     */
    private String transformMetadata(Repo<NpmWorkContext> repo, NpmMetadata npmMetadata) {
        npmMetadata.id = npmMetadata.name + "@" + npmMetadata.version;
        String tarPath = extractRelativePath(npmMetadata, repo);
        npmMetadata.dist.tarball =
                PathUtils.addTrailingSlash(repo.getWorkContext().getBaseUrl()) + repo.getId() + "/" + tarPath;
        if (StringUtils.isNotBlank(tarPath)) {
            checkAndSetDeprecation(repo, npmMetadata, tarPath);
        }
        return tarPath;
    }

    private void checkAndSetDeprecation(Repo<NpmWorkContext> repo, NpmMetadata npmMetadata, String tarPath) {
        // Boolean.getBoolean reads a JVM system property, so starting with
        // -Dnpm.skipDeprecatedCheck=true skips the per-version attribute read.
        if (!Boolean.getBoolean("npm.skipDeprecatedCheck")) {
            String deprecated = (String) repo.getAttribute(tarPath, "npm.deprecated");
            if (StringUtils.isNotBlank(deprecated)) {
                // Only adds the field; a "deprecated" value already present in the stored document
                // is left as it is.
                npmMetadata.any().put("deprecated", deprecated);
            }
        }
    }

    private String extractRelativePath(NpmMetadata npmMetadata, Repo<NpmWorkContext> repo) {
        // Takes everything after "/<repoId>/" in the stored URL, e.g.
        // ".../myrepo/foo/-/foo-1.0.0.tgz" in repo "myrepo" gives "foo/-/foo-1.0.0.tgz".
        // substringAfter returns "" when the separator is absent, which triggers the property
        // search.
        String tarPath = StringUtils.substringAfter(npmMetadata.dist.tarball, "/" + repo.getId() + "/");
        if (StringUtils.isBlank(tarPath)) {
            // Search locally by package name and version
            Map<String, String> searchProperties = Maps.newHashMap();
            searchProperties.put("npm.name", npmMetadata.name);
            searchProperties.put("npm.version", npmMetadata.version);
            Iterable<Artifact> artifacts = repo.findArtifacts(searchProperties);
            if (artifacts == null || !artifacts.iterator().hasNext()) {
                // Again try version with a v prefix
                searchProperties.put("npm.version", "v" + npmMetadata.version);
                artifacts = repo.findArtifacts(searchProperties);
            }
            if (artifacts != null && artifacts.iterator().hasNext()) {
                // In the meantime pick the first result
                tarPath = artifacts.iterator().next().getPath();
            }
        }
        // A blank path is still returned, and callers then pass it to canRead.
        if (StringUtils.isBlank(tarPath)) {
            log.warn("Unable to find npm package by searching for '{}' and '{}'", npmMetadata.name, npmMetadata.version);
        }
        return tarPath;
    }

    private boolean isUploadRequest(NpmPackageMetadata npmPackageMetadata) {
        NpmPackageMetadata.Attachments attachments = npmPackageMetadata.attachments;
        // A publish is recognised only by a non-null, non-empty attachments map.
        return attachments != null && !attachments.getMap().entrySet().isEmpty();
    }

    private boolean isDeprecateRequest(NpmPackageMetadata npmPackageMetadata) {
        NpmPackageMetadata.Versions versions = npmPackageMetadata.getVersions();
        // A deprecation is a body whose versions have no blank-free "latest" value and in which at
        // least one version carries a "deprecated" key.
        if (StringUtils.isBlank(versions.latest)) {
            for (Map.Entry<String, NpmMetadata> entry : versions.map.entrySet()) {
                NpmMetadata metadata = entry.getValue();
                if (metadata.any().containsKey("deprecated")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isNotModified(HttpServletRequest request, String etag) {
        // A blank sha1 can never match, so such documents are always sent in full.
        if (StringUtils.isBlank(etag)) {
            return false;
        }
        String requestIfNoneMatch = request.getHeader("If-None-Match");
        // The comparison is exact, so a weak, quoted or comma-separated If-None-Match value does
        // not count as a match.
        return etag.equals(requestIfNoneMatch);
    }

    private static boolean hasRelativeSegment(String path) {
        // Splits on both '/' and '\', and StringUtils.split drops empty tokens and returns null
        // for null input. For example, "foo/-/../x.tgz" yields a ".." segment and returns true.
        String[] segments = StringUtils.split(path, "/\\");
        if (segments == null) {
            return false;
        }
        for (String segment : segments) {
            if (".".equals(segment) || "..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    private InputStream tarballToInputStream(String data) {
        // Decodes the attachment's base64 "data" string in full into a byte array.
        byte[] tarballBytes = Base64.decodeBase64(data);
        return new ByteArrayInputStream(tarballBytes);
    }
}
