/*
 * Stores uploaded Conan files in a repository and serves them back, adding attributes along the
 * way. An upload is first checked for a space in the path, write permission and checksum-deploy
 * support. Recipe and conaninfo bodies are then buffered in memory before the file goes to the
 * repo. Only after a successful store does it write the revision timestamp, parse the buffered
 * text into package attributes and copy prefixed request headers into attributes. Download runs
 * the same path and read checks, then delegates to the repo and maps failures to status codes.
 */
package org.jalrenor.repomd.conan.rest.updown;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.jalrenor.repomd.conan.exceptions.ConanInfoException;
import org.jalrenor.repomd.conan.index.ConanFileParser;
import org.jalrenor.repomd.conan.index.ConanInfoParser;
import org.jalrenor.repomd.conan.index.ConanPackageMetadata;
import org.jalrenor.repomd.conan.index.ConanRecipeMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.System.currentTimeMillis;
import static java.util.Optional.ofNullable;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CREATED;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;
import static javax.ws.rs.core.Response.status;
import static org.apache.commons.lang.StringUtils.isEmpty;
import static org.jalrenor.repomd.conan.common.ConanPaths.getConanFilePath;
import static org.jalrenor.repomd.conan.common.ConanPaths.getRevisionRootFolderByPath;
import static org.jalrenor.repomd.conan.common.ConanPaths.isConanInfoFile;
import static org.jalrenor.repomd.conan.common.ConanPaths.isPackageRecipe;
import static org.jalrenor.repomd.conan.common.ConanUtils.getTimestampFilePath;
import static org.jalrenor.repomd.conan.common.ConanUtils.writeTimestampAsSystem;
import static org.jalrenor.repomd.util.CollectionUtils.addNotNullPropertyToMap;

public class LocalUpDownConanHandler implements ConanUpDownHandler {
    private static final Logger log = LoggerFactory.getLogger(LocalUpDownConanHandler.class);

    /**
     * A request header whose name starts with this prefix becomes an attribute named by the rest
     * of the header name.
     */
    private static final String CONAN_ARTIFACT_PROPERTY_HEADER_PREFIX = "artifact_property_";
    private static final String ARTIFACTORY_CHECKSUM_DEPLOY_HEADER = "X-Checksum-Deploy";
    private static final String CHECKSUM_DEPLOY_HEADER_VALUE = "true";

    private final Repo<ConanWorkContext> repo;
    /**
     * Read once to build the upload context and checksum-deploy flag, and again after a successful
     * store to derive attributes.
     */
    private final HttpHeaders requestHeaders;

    public LocalUpDownConanHandler(@Nonnull Repo<ConanWorkContext> repo,
                                               @Nonnull HttpHeaders requestHeaders) {
        this.repo = repo;
        this.requestHeaders = requestHeaders;
    }

    @Override
    @Nonnull
    public Response upload(@Nonnull String path, @Nonnull InputStream content) {
        // A path containing a space is rejected before any permission or repository call.
        if (isInvalidPath(path)) {
            return status(BAD_REQUEST).entity("Path is invalid: "+ path).build();
        }

        if (!repo.canWrite(path)) {
            return status(FORBIDDEN).entity("Forbidden!").build();
        }

        boolean checksumDeploy = isChecksumDeploy();
        // When the client asks for checksum deploy but the work context does not support it, the
        // answer is 404 and the body is never read.
        if (checksumDeploy && !repo.getWorkContext().isChecksumDeploySupported()) {
            return status(NOT_FOUND).entity("Checksum deploy is not supported").build();
        }

        try {
            String fileContents = null;
            // Recipe and conaninfo bodies are read fully because their text is needed for parsing
            // after the store and the stream can be consumed only once. A fresh
            // ByteArrayInputStream replaces it for the repo. For other files fileContents stays
            // null, which makes parseFile return at once.
            if (isPackageRecipe(path) || isConanInfoFile(path)) {
                final byte[] bytes = IOUtils.toByteArray(content);
                fileContents = new String(bytes, Charsets.UTF_8);
                content = new ByteArrayInputStream(bytes);
            }

            MultivaluedMap<String, String> requestHeadersMap = requestHeaders.getRequestHeaders();
            UploadContext uploadContext = new UploadContext(path).content(content);

            // Only the first value of each request header is passed on to the repo.
            uploadContext.addRequestHeaders(Maps.toMap(requestHeadersMap.keySet(), requestHeadersMap::getFirst));

            Response uploadResponse = repo.upload(uploadContext);

            // Any 2xx or 3xx status from the repo counts as a successful store.
            if (isSuccessful(uploadResponse.getStatus())) {
                // The timestamp is written first. An exception there falls to the outer catch and
                // gives 500. The two later steps catch and log their own errors, so a parse or
                // header failure still leaves the reply at 201.
                createTimestampFileIfNeeded(path);
                parseFileAndSetProperties(path, fileContents);
                assignPropertiesFromHeaders(path);

                return Response.status(CREATED).build();
            } else {
                // A 404 on a checksum deploy is returned unchanged, so the client gets the repo's
                // own answer. Any other failure becomes a 500 carrying the repo's entity.
                if (checksumDeploy && uploadResponse.getStatus() == NOT_FOUND.getStatusCode()) {
                    log.debug("Upload request with checksum deploy for {}:{} responded with 404 - Not Found",
                            repo.getId(), path);

                    return uploadResponse;
                }

                log.debug("Error while uploading {}:{} Response: {}", repo.getId(), path, uploadResponse.getStatus());

                return Response.serverError().entity(uploadResponse.getEntity()).build();
            }
        } catch (Exception e) {
            log.debug("Error while uploading {}:{} Exception: {}", repo.getId(), path, e.getMessage());
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * For example, the header artifact_property_team with value a;b sets attribute team to the
     * values a and b. The prefix match is case-sensitive and only each header's first value is
     * used. Errors are logged only, since the file is already stored.
     */
    private void assignPropertiesFromHeaders(@Nonnull String path) {
        try {
            MultivaluedMap<String, String> requestHeadersMap = requestHeaders.getRequestHeaders();
            Map<String, String> headers = Maps.toMap(requestHeadersMap.keySet(), requestHeadersMap::getFirst);

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey().startsWith(CONAN_ARTIFACT_PROPERTY_HEADER_PREFIX)) {
                    String name = entry.getKey().substring(CONAN_ARTIFACT_PROPERTY_HEADER_PREFIX.length());
                    String[] values = entry.getValue().split(";");
                    repo.setAttributes(path, name, (Object[]) values);
                }
            }
        } catch (Exception e) {
            log.error("Error adding headers as properties to file {}. Exception: {}", path, e.getMessage());
        }
    }

    private void parseFileAndSetProperties(@Nonnull String path, String fileContents) {
        try {
            parseFile(path, fileContents);
        } catch (Exception e) {
            log.error("Error parsing file {}:{} Exception: {}", path, fileContents, e.getMessage());
        }
    }

    /**
     * The timestamp file sits under the revision root derived from the path. When no root can be
     * derived, the timestamp is skipped with a warning.
     */
    private void createTimestampFileIfNeeded(String path) {
        String revisionRootFolder = getRevisionRootFolderByPath(path);
        if (isEmpty(revisionRootFolder)) {
            log.warn("Couldn't determine revision root of '{}'. Path is not of type recipe or package. " +
                    "Timestamp cannot be saved which will result in index inconsistency.", path);
            return;
        }

        String timestampPath = getTimestampFilePath(revisionRootFolder);
        Artifact timestamp = repo.artifact(timestampPath);
        // A missing timestamp is always written, while an existing one is replaced only once it is
        // old enough.
        if (timestamp != null && !shouldOverrideTimestamp(timestamp)) {
            log.debug("Timestamp already exists at '{}', and the overwrite threshold has not passed yet - " +
                    ".timestamp file will not be overwritten and this revision will not be considered latest.", timestampPath);
            return;
        }

        writeTimestampAsSystem(repo, timestampPath);
    }

    /**
     * Example: with a threshold of 60000 ms and a timestamp last modified 90000 ms ago, 90000 >=
     * 60000, so it is overwritten. At 30000 ms ago it is kept.
     */
    private boolean shouldOverrideTimestamp(Artifact timestamp) {
        return currentTimeMillis() - timestamp.getLastModified() >= this.repo.getWorkContext().overrideTimestampOlderThan();
    }

    /**
     * True when any value of the X-Checksum-Deploy header equals true, ignoring case. A missing
     * header yields a null list, which ofNullable turns into false.
     */
    private boolean isChecksumDeploy() {
        List<String> values = requestHeaders.getRequestHeader(ARTIFACTORY_CHECKSUM_DEPLOY_HEADER);
        return ofNullable(values)
                .map(Collection::stream)
                .flatMap(stream -> stream.filter(CHECKSUM_DEPLOY_HEADER_VALUE::equalsIgnoreCase).findFirst())
                .isPresent();
    }

    /**
     * Parse a file, path should be sanitized.
     */
    private void parseFile(String path, String content) throws ConanInfoException {
        // null means the body was not buffered at upload, that is, the file is neither a recipe
        // nor a conaninfo file.
        if (content == null) {
            return;
        }

        // An empty buffered body is replaced by reading the stored file back from the repo. An
        // IOException during that read is rethrown as ConanInfoException.
        if ((isPackageRecipe(path) || isConanInfoFile(path)) && "".equals(content)) {
            try (InputStream inputStream = repo.read(path)) {
                content = IOUtils.toString(inputStream);
            } catch (IOException e) {
                throw new ConanInfoException(e);
            }
        }

        // Example: user/pkg/1.0/stable/rrev/export/conanfile.py gives user=user, packageName=pkg,
        // version=1.0, channel=stable and rRev=rrev. A path with fewer than five segments throws,
        // and the caller only logs it.
        String[] tokens = path.split("/");
        if (tokens.length < 5) {
            throw new IllegalArgumentException("Invalid file path for deployment - too short: " + path);
        }

        // Parse package name, version, etc...
        String packageName = tokens[1];
        String version = tokens[2];
        String user = tokens[0];
        String channel = tokens[3];
        String rRev = tokens[4];

        Map<String, String> conanProperties = new HashMap<>();
        addNotNullPropertyToMap(conanProperties, "conan.package.name", packageName);
        addNotNullPropertyToMap(conanProperties, "conan.package.version", version);
        addNotNullPropertyToMap(conanProperties, "conan.package.user", user);
        addNotNullPropertyToMap(conanProperties, "conan.package.channel", channel);

        if (isPackageRecipe(path)) {
            ConanRecipeMetadata data = ConanFileParser.parseMetadata(content);
            addNotNullPropertyToMap(conanProperties, "conan.package.author", data.getAuthor());
            addNotNullPropertyToMap(conanProperties, "conan.package.license", data.getLicense());
            addNotNullPropertyToMap(conanProperties, "conan.package.url", data.getUrl());
        } else if (isConanInfoFile(path)) {
            // handleConanInfo writes the conaninfo attributes first. The shared package attributes
            // follow in the final setAttributes call.
            handleConanInfo(path, content);

            // Author, license and url are read from the attributes already stored on the recipe
            // file of the same revision. They are therefore only as complete as the attributes
            // that recipe file carries.
            String conanFilePath = getConanFilePath(user, packageName, version, channel, rRev);

            Object author = repo.getAttribute(conanFilePath, "conan.package.author");
            Object license = repo.getAttribute(conanFilePath, "conan.package.license");
            Object url = repo.getAttribute(conanFilePath, "conan.package.url");

            addNotNullPropertyToMap(conanProperties, "conan.package.author", author);
            addNotNullPropertyToMap(conanProperties, "conan.package.license", license);
            addNotNullPropertyToMap(conanProperties, "conan.package.url", url);
        }

        repo.setAttributes(path, conanProperties);
    }

    /**
     * Handle the conaninfo.txt file.
     *
     * @param path - The file path.
     * @throws ConanInfoException In case of any other error.
     */
    private void handleConanInfo(String path, String content) throws ConanInfoException {
        log.trace("Processing conaninfo.txt of {}:{}", repo.getId(), path);
        Map<String, String> conanProperties = new HashMap<>();
        // Each setting and option key becomes its own attribute. For example, setting os=Linux
        // gives conan.settings.os=Linux.
        ConanPackageMetadata info = ConanInfoParser.parseMetadata(content);

        addNotNullPropertyToMap(conanProperties, "conan.recipe_hash", info.getRecipeHash());

        // Set the settings.
        for (ConanPackageMetadata.Pair setting : info.getSettings()) {
            addNotNullPropertyToMap(conanProperties, "conan.settings." + setting.getKey(), setting.getValue());
        }

        // Set the options.
        for (ConanPackageMetadata.Pair option : info.getOptions().options) {
            addNotNullPropertyToMap(conanProperties, "conan.options." + option.getKey(), option.getValue());
        }

        // The single-valued attributes are written in one call. Env vars follow as one
        // multi-valued attribute per variable, then one attribute holding all requires.
        repo.setAttributes(path, conanProperties);

        // Set the env vars.
        for (ConanPackageMetadata.EnvVar env : info.getEnvVars()) {
            repo.setAttributes(path, "conan.env." + env.getName(), env.getValues().toArray());
        }

        // Set the requires.
        repo.setAttributes(path, "conan.requires", info.getFullRequires().toArray());
    }

    @Override
    @Nonnull
    public Response download(@Nonnull String path) {
        log.trace("Downloading {}", path);

        // Checks run in order: path syntax, read permission, existence, and only then the repo
        // download.
        if (isInvalidPath(path)) {
            return status(BAD_REQUEST).entity("Path is invalid: "+ path).build();
        }

        if (!repo.canRead(path)) {
            log.debug("Forbidden download {}", path);

            return status(FORBIDDEN).entity("Forbidden!").build();
        }

        if (!repo.exists(path)) {
            return status(NOT_FOUND).entity("Path not found: " + path).build();
        }

        try {
            DownloadContext downloadContext = new DownloadContext(path, null)
                    .header("artifactory.disableRedirect", "false");

            Response downloadResponse = repo.download(downloadContext);
            // A 2xx or 3xx response, such as a redirect, is returned as-is.
            if (isSuccessful(downloadResponse.getStatus())) {
                return downloadResponse;
            } else {
                log.debug("Error while downloading {}:{} Response: {}={}", repo.getId(), path, downloadResponse.getStatus(), downloadResponse.getStatus());
                return Response.serverError().entity(downloadResponse.getEntity()).build();
            }
        } catch (WebApplicationException e) {
            // A 403 or 401 keeps its status, with the standard reason phrase as the body. Any
            // other WebApplicationException becomes a 500.
            if (FORBIDDEN.getStatusCode() == e.getResponse().getStatus()) {
                return status(e.getResponse().getStatus()).entity(Response.Status.FORBIDDEN.getReasonPhrase()).build();
            } else if (UNAUTHORIZED.getStatusCode() == e.getResponse().getStatus()) {
                return status(e.getResponse().getStatus()).entity(Response.Status.UNAUTHORIZED.getReasonPhrase()).build();
            } else {
                log.debug("Error while downloading {}:{} Exception: {}", repo.getId(), path, e.getMessage());
                return Response.serverError().entity(e.getMessage()).build();
            }
        } catch (Exception e) {
            log.debug("Error while downloading {}:{} Exception: {}", repo.getId(), path, e.getMessage());
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * The range is 200 inclusive to 400 exclusive, so 302 passes and 404 fails.
     */
    private boolean isSuccessful(int status) {
        return 200 <= status && status < 400;
    }

    /**
     * The only check is for a space character, and the same rule guards both upload and download.
     */
    private boolean isInvalidPath(String path) {
        return path.contains(" ");
    }
}
