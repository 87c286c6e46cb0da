package org.jalrenor.repomd.go.rest.handler;

import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.ws.rs.core.Response;

import lombok.NonNull;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DirectoryItem;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.go.GoWorkContext;
import org.jalrenor.repomd.go.model.GoFileType;
import org.jalrenor.repomd.go.model.GoVersion;
import org.jalrenor.repomd.go.rest.GoRequestContext;
import org.jalrenor.repomd.go.utils.GoResponseUtil;
import org.jalrenor.repomd.go.utils.GoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local Go repository handler: serves zip, mod and info files from stored paths and builds version
 * lists from artifact attributes.
 */
public class GoLocalRepoHandler implements GoRepoHandler {

    private static final Logger log = LoggerFactory.getLogger(GoLocalRepoHandler.class);

    @Override
    public Response pullVersion(Repo<GoWorkContext> repo, String projectName, String version, GoRequestContext context) {
        return handleGoFileRequest(repo, projectName, version, context, GoFileType.ZIP);
    }

    /**
     * Order matters: a stored info file wins, then one synthesized from the module zip, otherwise
     * the download is attempted anyway so the repository produces the missing-file response.
     */
    @Override
    public Response versionInfo(Repo<GoWorkContext> repo, String projectName, String version,
                                GoRequestContext context) {
        String infoPath = getGoFilePath(repo, projectName, version, GoFileType.INFO);
        if (repo.exists(infoPath)) {
            return handleGoFileRequest(repo, projectName, version, context, GoFileType.INFO);
        }

        String zipPath = getGoFilePath(repo, projectName, version, GoFileType.ZIP);
        if (repo.exists(zipPath)) {
            // Synthesizes the info from the zip and stores it, so the next request for this
            // version takes the first branch.
            return versionInfoFromModuleZip(repo, projectName, version);
        }
        return handleGoFileRequest(repo, projectName, version, context, GoFileType.INFO);
    }

    /**
     * Returns the project version information from a given module's zip
     *
     * @param repo          - The specific repo
     * @param projectName   - The Go project name
     * @param version   - The given version name
     * @return rest response for the version information
     */
    private Response versionInfoFromModuleZip(Repo<GoWorkContext> repo, String projectName, String version) {
        log.debug("Searching for version info of '{}' version {}", projectName, version);
        String goFilePath = getGoFilePath(repo, projectName, version, GoFileType.ZIP);
        if (goFilePath == null) {
            return buildNotFoundResponse();
        }
        // Permission is checked before the artifact lookup, so an unreadable zip gives 403, not
        // 404.
        if (!repo.canRead(goFilePath)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        Artifact artifact = repo.artifact(goFilePath);
        if (artifact == null) {
            log.debug("No versions of Go package '{}' could be found", projectName);
            return buildNotFoundResponse();
        }
        // The version string is taken from the request, and the timestamp from the zip's
        // last-modified time.
        GoVersion versionInfo = createGoVersionModel(version, artifact);
        saveInfoFile(repo, versionInfo, projectName);

        return Response.ok(versionInfo).build();
    }

    /**
     * Saves the version information as the module's info file
     *
     * @param repo          - The specific repo
     * @param versionInfo   - The GoVersion to be saved
     * @param projectName   - The Go project name
     */
    private void saveInfoFile(Repo<GoWorkContext> repo, GoVersion versionInfo, String projectName) {
        String path = GoUtils.buildUploadPath(GoUtils.normalizeName(projectName),
                versionInfo.version, GoFileType.INFO.extension);
        // Uploading the generated info file runs in system mode; the finally block always clears
        // it, even when the upload throws.
        repo.getWorkContext().setSystem();
        try {
            // Setting properties on go info file
            SetMultimap<String, String> attributes = LinkedHashMultimap.create();
            // These are the same keys that version listing searches and reads, so the info file is
            // tied to the project like its zip.
            attributes.put("go.name", projectName);
            attributes.put("go.version", versionInfo.version);

            byte[] bytes = JsonUtils.getInstance().valueToByteArray(versionInfo);
            try (InputStream inputStream = new ByteArrayInputStream(bytes)) {
                repo.upload(new UploadContext(path)
                        .content(inputStream)
                        .attributes(attributes));
            }
        }
        catch (Exception e) {
            // A failed save is only logged, and the caller still returns the generated info.
            log.error("Unable to save Go info metadata {}", path, e);
        }
        finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    @Override
    public Response pullMod(Repo<GoWorkContext> repo, String projectName, String version, GoRequestContext context) {
        return handleGoFileRequest(repo, projectName, version, context, GoFileType.MOD);
    }

    /**
     * Returns a map containing all versions of the require Go project
     *
     * @param repo          - The specific repo
     * @param projectName   - The Go project name
     * @param context       - The requested context
     * @return rest response for the packaged project versions
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public Response listProjectVersions(Repo<GoWorkContext> repo, String projectName, GoRequestContext context) {
        boolean supportLatest = repo.getWorkContext().supportLatest();
        Iterable<Artifact> artifacts = repo.findArtifacts(
                ImmutableMap.of("go.name", projectName));
        // Handle no artifacts found only if latest support is on
        if (supportLatest && (artifacts == null || !artifacts.iterator().hasNext())) {
            log.debug("No Go package '{}' was found", projectName);
            return buildNotFoundResponse();
        }

        List<GoVersion> versions = findVersions(repo, projectName, artifacts);
        // Filter invalid release versions
        versions = versions.stream()
                .filter(version -> GoUtils.isVersionValidRelease(supportLatest, version.name))
                .collect(Collectors.toList());

        // No versions after filtering
        if (!supportLatest && versions.isEmpty()) {
            log.debug("No versions of Go package '{}' could be found", projectName);
            return buildNotFoundResponse();
        }

        return Response.ok(GoUtils.processVersionsMap(versions)).build();
    }

    /**
     * Collects upload properties from request headers first, then from matrix parameters in the
     * request URI; duplicate values for one name collapse and insertion order is kept.
     */
    private SetMultimap<String, String> getExtraProperties(GoRequestContext context) {
        SetMultimap<String, String> propMap = LinkedHashMultimap.create();
        Enumeration<String> names = context.httpRequest.getHeaderNames();
        //Allow only header property named: x-artifactory-property-{propertyName}
        String pattern = "x-artifactory-property-(.+)";
        Pattern compile = Pattern.compile(pattern);
        //decode base 64 property values
        while (names != null && names.hasMoreElements()) {
            // Names are lowercased before matching, so the prefix matches in any case and property
            // names are stored lowercase.
            String name = names.nextElement().toLowerCase();
            Matcher propertyNameMatcher = compile.matcher(name);
            if (propertyNameMatcher.matches()) {
                // Each value is Base64-decoded and then split on commas, so a decoded "a,b" adds
                // two values, "a" and "b". A value that is not valid Base64 makes the decoder
                // throw IllegalArgumentException.
                String values = new String(Base64.getDecoder().decode(context.httpRequest.getHeader(name)));
                List<String> propValues = Arrays.asList(values.split(","));
                String propName = propertyNameMatcher.group(1);
                propMap.putAll(propName, propValues);
            }
        }

        propMap.putAll(GoUtils.getMatrixParamProperties(context.httpRequest.getRequestURI()));
        return propMap;
    }

    @Override
    public Response putOrUpdatePackage(Repo<GoWorkContext> repo, GoRequestContext context, String filePath) {
        log.info("Deploying go package '{}' into repo '{}'", filePath, repo.getId());
        // Either checksum header may be absent, in which case null is passed on to the upload.
        String sha1 = context.httpRequest.getHeader("X-Checksum-Sha1");
        String md5 = context.httpRequest.getHeader("X-Checksum-Md5");
        SetMultimap<String, String> attributes = getExtraProperties(context);
        try (InputStream content = context.httpRequest.getInputStream()) {
            // Attributes come from property headers and matrix params
            return repo.upload(new UploadContext(filePath)
                    .content(content)
                    .attributes(attributes)
                    .sha1(sha1)
                    .md5(md5));
        }
        catch (Exception e) {
            // Any failure while reading or uploading becomes a deploy error response.
            log.error(e.getMessage(), e);
            return GoResponseUtil.deployErrorResponse();
        }
    }

    /**
     * Retrieve the latest version information of a given Go package
     *
     * @param repo          - The specific repo
     * @param projectName   - The Go project name
     * @param context       - The requested context
     * @return rest response for the version information
     */
    @Override
    public Response latestProjectVersion(Repo<GoWorkContext> repo, String projectName,
                                         GoRequestContext context) {
        Iterable<Artifact> artifacts = repo.findArtifacts(
                ImmutableMap.of("go.name", projectName));
        List<GoVersion> versions = findVersions(repo, projectName, artifacts);
        if (versions.isEmpty()) {
            return buildNotFoundResponse();
        }
        // Versions are compared by semantic version here, not by the string order used in
        // findVersions.
        Version latest = GoUtils.getLatestVersion(versions);
        if (latest == null) {
            return buildNotFoundResponse();
        }
        // The parsed version prints without the "v" Go expects, so 1.2.3 is requested as "v1.2.3".
        // This may also synthesize and store an info file.
        return versionInfo(repo, projectName, "v" + latest.toString(), context);
    }

    private GoVersion createGoVersionModel(String version, Artifact artifact) {
        // The requested version fills both leading fields.
        return new GoVersion(version, version, GoUtils.getFormattedDate(artifact.getLastModified()));
    }

    public Response handleGoFileRequest(Repo<GoWorkContext> repo, String projectName, String version,
                                        GoRequestContext context, GoFileType type) {
        String path = getGoFilePath(repo, projectName, version, type);
        // Redirects are not disabled for this download
        return repo.download(new DownloadContext(path, context.httpHeaders)
                .header("artifactory.disableRedirect", "false"));
    }

    /**
     * Never returns a missing path as null: the computed path is returned whether or not it
     * exists, so callers must check existence or let the download report it.
     */
    private String getGoFilePath(Repo<GoWorkContext> repo, String projectName, String version, GoFileType type) {
        String path = GoUtils.buildUploadPath(GoUtils.normalizeName(projectName),
                version, type.extension);
        if (repo.exists(path)) {
            log.debug("Returning {} from explicit location", path);
            return path;
        }

        // The property search runs only when the work context allows path fallback.
        if (repo.getWorkContext().allowPathFallback()) {
            // fall back into file search by properties
            String fallback = goGetFilePathByProperty(repo, projectName, version, type);
            if (fallback != null) {
                return fallback;
            }
        }

        // Return the calculated path even though it does not exist
        log.debug("Returning {} from explicit location (path not found)", path);
        return path;
    }

    /**
     * Return the required entry
     *
     * @param repo           - The specific repo
     * @param projectName    - The Go project name
     * @param version        - The given version name
     * @param type           - The Go file type
     * @return path of a given entry package
     */
    @Deprecated
    private String goGetFilePathByProperty(Repo<GoWorkContext> repo, String projectName,
                                           String version, GoFileType type) {
        Map<String, String> searchProperties = GoUtils.generateSearchPropertyMap(projectName, version);
        String extension = type.extension;

        log.debug("Handling download go {} file request for '{}/{}' ", extension, projectName, version);

        String path = findFilePath(repo, searchProperties, extension);
        if (path == null) {
            log.debug("Couldn't find any candidates in repo");
        }

        return path;
    }

    private Response buildNotFoundResponse() {
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    private String findFilePath(Repo<GoWorkContext> repo, Map<String, String> searchProperties, String extension) {
        log.debug("Searching for local go file with extension '{}'", extension);
        Iterable<Artifact> artifacts = repo.findArtifacts(searchProperties);
        if (artifacts == null || !artifacts.iterator().hasNext()) {
            return null;
        }

        // Iterables.size walks the whole result once just for this log line.
        log.debug("Found {} candidates, filtering according to extension and permissions",
                Iterables.size(artifacts));


        // The first readable path with the wanted extension wins, so the search's result order
        // decides between several matches.
        return StreamSupport.stream(artifacts.spliterator(), false)
                .map(DirectoryItem::getPath)
                .filter(path -> path.endsWith(extension))
                .filter(repo::canRead)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns all the versions of the required project
     *
     * @param repo         - The specific repo
     * @param projectName  - The Go project name
     * @param artifacts    - The artifacts found for the project
     * @return a list of all the versions of the go package in the given repo
     */
    @NonNull
    private List<GoVersion> findVersions(Repo<GoWorkContext> repo, String projectName, Iterable<Artifact> artifacts) {
        log.debug("Searching for versions of '{}'", projectName);

        log.debug("Found {} candidates, filtering according to permissions", Iterables.size(artifacts));

        // The tree map orders by plain string comparison, so "v1.10.0" sorts before "v1.9.0".
        Map<String, GoVersion> versionMap = Maps.newTreeMap();
        StreamSupport.stream(artifacts.spliterator(), false)
                .filter(artifact -> artifact.getPath().endsWith(GoFileType.ZIP.extension))
                .filter(artifact -> repo.canRead(artifact.getPath()))
                .forEach(artifact -> {
                    // The version is taken from the go.version attribute rather than the file name
                    String version = repo.getAttribute(artifact.getPath(), "go.version");
                    GoVersion versionItem = new GoVersion(version, GoUtils.getFormattedDate(artifact.getLastModified()));
                    // When several zips carry the same version, the first one seen supplies the
                    // date.
                    versionMap.putIfAbsent(version, versionItem);
                });
        return new ArrayList<>(versionMap.values());
    }
}
