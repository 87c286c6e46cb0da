/*
 * Defines what the Conan v2 REST layer asks of a repository: listing, reading, checking, uploading
 * and removing recipe and package files, searching, and reading revisions. Each coordinate-based
 * operation takes a ConanPackageModel naming the recipe or package, and returns either a JAX-RS
 * Response or a model object.
 */
package org.jalrenor.repomd.conan.v2.rest.handler;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.conan.rest.conans.SearchResultsPackageMetadata;
import org.jalrenor.repomd.conan.v2.model.ConanFileList;
import org.jalrenor.repomd.conan.v2.model.ConanRevision;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.v2.RepoWorkContext;

public interface ConanV2RepoHandler {
    /**
     * Null when the package folder holds no files to list.
     */
    @Nullable
    ConanFileList getPackageFileList(ConanPackageModel packageModel);

    Response getPackageFile(ConanPackageModel packageModel);

    Response uploadPackageFile(ConanPackageModel packageModel, InputStream stream);

    @Nullable
    ConanFileList getRecipeFileList(ConanPackageModel packageModel);

    Response getRecipeFile(ConanPackageModel packageModel);

    /**
     * isRecipe chooses whether the model names a recipe export file or a package file.
     */
    Response isFileExists(ConanPackageModel packageModel, boolean isRecipe);

    Response uploadRecipeFile(ConanPackageModel packageModel, InputStream stream);

    Response removeRecipe(ConanPackageModel packageModel);

    Response removePackage(ConanPackageModel packageModel);

    /**
     * Removes every package under the model's recipe revision, not just one packageId.
     */
    Response removeAllPackages(ConanPackageModel packageModel);

    Map<String, Set<String>> search(String query);

    Map<String, SearchResultsPackageMetadata> searchPackages(ConanPackageModel packageModel, String query);

    ConanRevisionsList getRevisions(ConanPackageModel packageModel);

    ConanRevisionsList getPackageRevisions(ConanPackageModel packageModel);

    /**
     * Null when the recipe has no revisions.
     */
    @Nullable
    ConanRevision getRecipeLatestRevision(ConanPackageModel packageModel);

    /**
     * Null when the package has no revisions.
     */
    @Nullable
    ConanRevision getPackageLatestRevision(ConanPackageModel packageModel);

    /**
     * The context of the repository service the handler works in (null when made over a repository of the first
     * API).
     */
    RepoWorkContext getContext();
}
