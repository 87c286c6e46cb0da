/*
 * Serves Conan v2 REST calls against a local repository: each operation turns a ConanPackageModel
 * into a repository path through ConanPaths and then lists, reads, uploads or deletes through the
 * Repo. File listings share generateFileList, downloads share getFile, and both remove operations
 * for packages share deletePackage. Uploads go through a fresh LocalUpDownConanHandler, searches
 * through ConanSearch, and revision listings through the LocalRepoHandlerCommon built once in the
 * constructor. Missing paths give a not-found Response or null, while isFileExists and the delete
 * operations throw FORBIDDEN for an unreadable or undeletable path.
 */
package org.jalrenor.repomd.conan.v2.rest.handler;

import static java.util.Collections.emptyMap;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.StreamSupport.stream;
import static javax.ws.rs.core.Response.ok;
import static org.jalrenor.repomd.conan.common.ConanPaths.getExportFullPath;
import static org.jalrenor.repomd.conan.common.ConanPaths.getExportPathWithRevision;
import static org.jalrenor.repomd.conan.common.ConanPaths.getPackageFullPath;
import static org.jalrenor.repomd.conan.common.ConanPaths.getPackagePath;
import static org.jalrenor.repomd.conan.common.ConanPaths.getPackagesPathByRecipeRevision;
import static org.jalrenor.repomd.conan.common.ConanPaths.getRecipePath;
import static org.jalrenor.repomd.conan.common.ConanPaths.getRecipePathWithRevision;
import static org.jalrenor.repomd.conan.common.ConanUtils.buildNotFoundResponse;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.common.ConanRepoWorkContext;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.jalrenor.repomd.conan.common.LocalRepoHandlerCommon;
import org.jalrenor.repomd.conan.rest.conans.ConanSearch;
import org.jalrenor.repomd.conan.rest.conans.SearchResultsPackageMetadata;
import org.jalrenor.repomd.conan.rest.updown.LocalUpDownConanHandler;
import org.jalrenor.repomd.conan.v2.model.ConanFileList;
import org.jalrenor.repomd.conan.v2.model.ConanRevision;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.util.PathUtils;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

@Slf4j
public class ConanV2LocalRepoHandler implements ConanV2RepoHandler {
    private final Repo<ConanWorkContext> repo;
    private final HttpHeaders httpHeaders;
    private final LocalRepoHandlerCommon localRepoHandlerCommon;
    /**
     * Null when the handler was built straight from a Repo, so getContext then returns null.
     */
    private final RepoWorkContext context;

    /**
     * Passes a null context, for callers that hold a repository but no repository-service context.
     */
    public ConanV2LocalRepoHandler(@Nonnull Repo<ConanWorkContext> repo, HttpHeaders httpHeaders) {
        this(repo, httpHeaders, null);
    }

    /**
     * Over the repository of the context, through the repository service.
     */
    public ConanV2LocalRepoHandler(@Nonnull RepoWorkContext context, @Nonnull RepoService repoService, HttpHeaders httpHeaders) {
        this(ConanRepoWorkContext.repo(context, repoService), httpHeaders, context);
    }

    /**
     * As above; the request is the one the headers came with.
     */
    public ConanV2LocalRepoHandler(@Nonnull RepoWorkContext context, @Nonnull RepoService repoService, HttpHeaders httpHeaders,
                                   HttpServletRequest servletRequest) {
        this(context, repoService, httpHeaders);
    }

    private ConanV2LocalRepoHandler(Repo<ConanWorkContext> repo, HttpHeaders httpHeaders, RepoWorkContext context) {
        this.repo = repo;
        this.httpHeaders = httpHeaders;
        // Built from the same repo as the other operations, and used by both revision listings.
        this.localRepoHandlerCommon = LocalRepoHandlerCommon.localRepoHandlerCommonFactory(repo);
        this.context = context;
    }

    @Override
    public RepoWorkContext getContext() {
        return context;
    }

    @Override
    public ConanFileList getPackageFileList(ConanPackageModel packageModel) {
        // Lists the files of one package folder, without a revision in the path, unlike the recipe
        // listing.
        String packageFolderPath = getPackagePath(packageModel);

        ConanFileList packageFileList = new ConanFileList();
        generateFileList(packageFolderPath, packageFileList);
        // An empty listing is reported as null, which the interface marks as @Nullable.
        if (packageFileList.isFileListEmpty()) {
            return null;
        }

        return packageFileList;
    }

    @Override
    public Response isFileExists(ConanPackageModel packageModel, boolean isRecipe) {
        // A recipe file is looked up under the export path, and any other file under the package
        // path.
        String path = isRecipe ? getExportFullPath(packageModel) : getPackageFullPath(packageModel);
        Artifact artifact = repo.artifact(path);
        // Both checks must pass, so a path that exists but yields no artifact answers not-found.
        if (repo.exists(path) && artifact != null) {
            // Here an unreadable file gives 403, whereas getFile answers 404 for the same case.
            if (!repo.canRead(path)) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            } else {
                // Answers only with the size, taken from the artifact, and sends no body.
                return ok()
                        .header("Content-Length", artifact.getLength())
                        .build();
            }
        } else {
            return buildNotFoundResponse();
        }
    }

    @Override
    public Response getPackageFile(ConanPackageModel packageModel) {
        String packagePath = getPackageFullPath(packageModel);
        return getFile(packagePath);
    }

    private Response getFile(String path) {
        // An unreadable path is treated like a missing one, so the caller cannot tell them apart.
        if (repo.exists(path) && repo.canRead(path)) {
            // Carries the request's headers into the download, plus an added
            // artifactory.disableRedirect header set to "false".
            return repo.download(new DownloadContext(path, httpHeaders)
                    .header("artifactory.disableRedirect", "false"));
        }

        return buildNotFoundResponse();
    }

    @Override
    public Response uploadPackageFile(ConanPackageModel packageModel, InputStream stream) {
        String deploymentPath = getPackageFullPath(packageModel);
        // A new up/down handler is made per call over this repo and these headers.
        return new LocalUpDownConanHandler(repo, httpHeaders).upload(deploymentPath, stream);
    }

    @Override
    public ConanFileList getRecipeFileList(ConanPackageModel packageModel) {
        // Unlike the package listing, the recipe listing uses the export path that includes the
        // recipe revision.
        String recipeFolderPath = getExportPathWithRevision(packageModel);
        ConanFileList recipeFileList = new ConanFileList();
        generateFileList(recipeFolderPath, recipeFileList);
        if (recipeFileList.isFileListEmpty()) {
            return null;
        }

        return recipeFileList;
    }

    private void generateFileList(String folderPath, ConanFileList packageFileList) {
        // The "*" pattern matches every artifact found under the folder.
        Iterable<Artifact> artifacts = repo.findArtifacts(folderPath, "*");

        // On a null or empty result the list is left as it was, so callers see it as empty.
        if (artifacts == null || !artifacts.iterator().hasNext()) {
            log.debug("Couldn't find any files at '{}'", folderPath);
            return;
        }

        // Keys are paths relative to the folder and values are empty maps; toMap throws
        // IllegalStateException if two artifacts give the same relative path.
        packageFileList.setFiles(stream(artifacts.spliterator(), false)
                // Doesn't return the .timestamp file
                .filter(artifact -> !".timestamp".equals(artifact.getName()))
                .collect(toMap(
                        item -> getPathForFileList(item, folderPath),
                        i -> emptyMap()
                )));
    }

    private String getPathForFileList(Artifact item, String folderPath) {
        // For folder "a/b" and item path "a/b/conanfile.py", the replace gives "/conanfile.py" and
        // trimming the slashes gives "conanfile.py".
        return PathUtils.trimSlashes(item.getPath().replace(folderPath, ""));
    }

    @Override
    public Response getRecipeFile(ConanPackageModel packageModel) {
        String recipePath = getExportFullPath(packageModel);
        return getFile(recipePath);
    }

    @Override
    public Response uploadRecipeFile(ConanPackageModel packageModel, InputStream stream) {
        String deploymentPath = getExportFullPath(packageModel);
        return new LocalUpDownConanHandler(repo, httpHeaders).upload(deploymentPath, stream);
    }

    @Override
    public Response removeRecipe(ConanPackageModel packageModel) {
        // The path is either the whole recipe or a single recipe revision, depending on rRev.
        String recipeFolderPath = getRecipePathForRemove(packageModel);
        if (!repo.exists(recipeFolderPath)) {
            log.debug("Couldn't find recipe path '{}'", recipeFolderPath);
            // Not-found comes back as a Response with the path in its body, not as an exception.
            return Response.status(Response.Status.NOT_FOUND).entity("Couldn't find path '" + recipeFolderPath + "'").build();
        }

        // A failed delete is logged and reported as 403.
        if (repo.delete(recipeFolderPath)) {
            return Response.ok().build();
        } else {
            log.warn("Unable to delete recipe '{}'", recipeFolderPath);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    private String getRecipePathForRemove(ConanPackageModel packageModel) {
        // Both a null and an empty rRev remove every revision of the recipe.
        if (StringUtils.isEmpty(packageModel.getRRev())) {
            return getRecipePath(packageModel);
        } else {
            return getRecipePathWithRevision(packageModel);
        }
    }

    @Override
    public Response removePackage(ConanPackageModel packageModel) {
        // Points at a single package folder, whereas removeAllPackages uses the folder holding all
        // packages of a recipe revision.
        String packagePath = getPackagePath(packageModel);
        return deletePackage(packagePath);
    }

    /**
     * Returns true when the path is missing, and logs the path in both cases.
     */
    private boolean isPathForDeleteNonExistent(String packagePath) {
        log.debug("Path to delete: '{}'", packagePath);
        if (!repo.exists(packagePath)) {
            log.debug("Path for deletion '{}' doesn't exist", packagePath);
            return true;
        }
        return false;
    }

    @Override
    public Response removeAllPackages(ConanPackageModel packageModel) {
        String packagesPath = getPackagesPathByRecipeRevision(packageModel);
        return deletePackage(packagesPath);
    }

    /**
     * Shared by removePackage and removeAllPackages, so both give the same 404 and 403 behaviour.
     */
    private Response deletePackage(String packagesPath) {
        if (isPathForDeleteNonExistent(packagesPath)) {
            return Response.status(Response.Status.NOT_FOUND).entity("Couldn't find '" + packagesPath + "'").build();
        }

        if (repo.delete(packagesPath)) {
            return Response.ok().build();
        } else {
            log.warn("Unable to delete package '{}'", packagesPath);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    @Override
    public Map<String, Set<String>> search(String query) {
        // Wraps the matching references under the single key "results".
        Set<String> result = new ConanSearch(repo).search(query);
        Map<String, Set<String>> resultMap = new HashMap<>();
        resultMap.put("results", result);
        return resultMap;
    }

    @Override
    public Map<String, SearchResultsPackageMetadata> searchPackages(ConanPackageModel packageModel, String query) {
        return new ConanSearch(repo).searchPackages(packageModel, query, false);
    }

    @Override
    public ConanRevisionsList getRevisions(ConanPackageModel packageModel) {
        return localRepoHandlerCommon.getRevisionsByRecipe(packageModel);
    }

    @Override
    public ConanRevisionsList getPackageRevisions(ConanPackageModel packageModel) {
        return localRepoHandlerCommon.getRevisionsByPackage(packageModel);
    }

    @Nullable
    @Override
    public ConanRevision getRecipeLatestRevision(ConanPackageModel packageModel) {
        // Takes the first entry of the recipe's revision list as the latest; an empty list gives
        // null.
        ConanRevision conanRevision = getRevisions(packageModel).getRevisions().stream()
                .findFirst()
                .orElse(null);
        // The message string is built only when debug logging is on.
        if (log.isDebugEnabled()) {
            String latestRevision = conanRevision == null ? "Not Found" : conanRevision.toString();
            log.debug("Latest recipe revision for {}: {}", packageModel.toRecipeCoordinatesString(), latestRevision);
        }

        return conanRevision;
    }

    @Nullable
    @Override
    public ConanRevision getPackageLatestRevision(ConanPackageModel packageModel) {
        // Same as the recipe case, but over the revisions of the package named by packageId.
        ConanRevision conanRevision = getPackageRevisions(packageModel).getRevisions().stream()
                .findFirst()
                .orElse(null);
        if (log.isDebugEnabled()) {
            String latestRevision = conanRevision == null ? "Not Found" : conanRevision.toString();
            log.debug("Latest package revision for {} with PackageId: '{}': {}",
                    packageModel.toRecipeCoordinatesString(), packageModel.getPackageId(), latestRevision);
        }

        return conanRevision;
    }
}
