/*
 * Answers Conan v2 REST calls for a virtual repository by handing each read to a merger object
 * that is built fresh for that call. Every merger gets the same shared context, repository
 * service, request headers and Conan service, and the handler keeps no other state between calls.
 * Reads of files, file lists, file existence and latest revisions call getMergedResults(true).
 * Both searches and both revision lists call getMergedResults(false). Every upload and remove
 * method throws before any member repository is touched.
 */
package org.talleto.addon.conan.rest;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.NonNull;

import org.talleto.addon.conan.rest.merger.ConanGetFileListMerger;
import org.talleto.addon.conan.rest.merger.ConanGetFileMerger;
import org.talleto.addon.conan.rest.merger.ConanGetLatestRevisionMerger;
import org.talleto.addon.conan.rest.merger.ConanGetRevisionsMerger;
import org.talleto.addon.conan.rest.merger.ConanIsFileExistsMerger;
import org.talleto.addon.conan.rest.merger.ConanSearchMerger;
import org.talleto.addon.conan.rest.merger.ConanSearchPackagesMerger;
import org.talleto.addon.conan.service.ConanService;
import org.talleto.rest.exception.BadRequestException;
import org.jalrenor.repomd.conan.rest.conans.SearchResultsPackageMetadata;
import org.jalrenor.repomd.conan.v2.model.ConanFileList;
import org.jalrenor.repomd.conan.v2.model.ConanRevision;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2RepoHandler;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

/**
 * Conan v2 handler for a virtual repository (the context's VIRTUAL_REPO_PARAM): files, file lists, revisions and
 * latest revisions come from the first member that has them, searches are the union of the members' answers, and
 * every deploy and remove call is rejected with a bad-request error.
 */
public class ConanV2VirtualRepoHandler implements ConanV2RepoHandler {
    /**
     * Shared message for all five rejected write methods (two uploads, three removes), so a client
     * sees the same text whichever change it tries.
     */
    private static final String CANNOT_CHANGE_A_VIRTUAL_REPOSITORY = "Cannot deploy to or remove from a virtual repository";

    /**
     * Set once and passed unchanged to every merger; getContext returns this same instance.
     */
    private final RepoWorkContext context;
    private final RepoService repoService;
    private final HttpHeaders httpHeaders;
    private final HttpServletRequest servletRequest;
    private final ConanService conanService;

    public ConanV2VirtualRepoHandler(@NonNull RepoWorkContext context, @NonNull RepoService repoService,
                                     HttpHeaders httpHeaders, HttpServletRequest servletRequest,
                                     @NonNull ConanService conanService) {
        this.context = context;
        this.repoService = repoService;
        this.httpHeaders = httpHeaders;
        this.servletRequest = servletRequest;
        this.conanService = conanService;
    }

    @Nullable
    @Override
    public ConanFileList getPackageFileList(ConanPackageModel packageModel) {
        // Package files use the recipe flag false; like the other single-answer reads, this passes
        // true to getMergedResults, and the method is @Nullable, so callers must handle a null
        // list.
        return new ConanGetFileListMerger(context, repoService, packageModel, httpHeaders, false, conanService)
                .getMergedResults(true);
    }

    @Override
    public Response getPackageFile(ConanPackageModel packageModel) {
        // The file mergers are the only ones built with the servlet request as well as the
        // headers.
        return new ConanGetFileMerger(context, repoService, packageModel, servletRequest, httpHeaders, false, conanService)
                .getMergedResults(true);
    }

    @Override
    public Response uploadPackageFile(ConanPackageModel packageModel, InputStream stream) {
        // Throws instead of returning a Response; the stream is not read here, so closing it stays
        // with the caller.
        throw new BadRequestException(CANNOT_CHANGE_A_VIRTUAL_REPOSITORY);
    }

    @Nullable
    @Override
    public ConanFileList getRecipeFileList(ConanPackageModel packageModel) {
        // Same merger as getPackageFileList, with the recipe flag set to true.
        return new ConanGetFileListMerger(context, repoService, packageModel, httpHeaders, true, conanService)
                .getMergedResults(true);
    }

    @Override
    public Response getRecipeFile(ConanPackageModel packageModel) {
        return new ConanGetFileMerger(context, repoService, packageModel, servletRequest, httpHeaders, true, conanService)
                .getMergedResults(true);
    }

    @Override
    public Response isFileExists(ConanPackageModel packageModel, boolean isRecipe) {
        // The caller's isRecipe goes straight into the merger, where the file and file-list
        // methods fix this flag to true or false.
        return new ConanIsFileExistsMerger(context, repoService, packageModel, httpHeaders, isRecipe, conanService)
                .getMergedResults(true);
    }

    @Override
    public Response uploadRecipeFile(ConanPackageModel packageModel, InputStream stream) {
        throw new BadRequestException(CANNOT_CHANGE_A_VIRTUAL_REPOSITORY);
    }

    @Override
    public Response removeRecipe(ConanPackageModel packageModel) {
        throw new BadRequestException(CANNOT_CHANGE_A_VIRTUAL_REPOSITORY);
    }

    @Override
    public Response removePackage(ConanPackageModel packageModel) {
        throw new BadRequestException(CANNOT_CHANGE_A_VIRTUAL_REPOSITORY);
    }

    @Override
    public Response removeAllPackages(ConanPackageModel packageModel) {
        throw new BadRequestException(CANNOT_CHANGE_A_VIRTUAL_REPOSITORY);
    }

    @Override
    public Map<String, Set<String>> search(String query) {
        // The query is passed as given, with no package model, and results are asked for with
        // false, as in the other search and the revision lists.
        return new ConanSearchMerger(context, repoService, query, httpHeaders, conanService).getMergedResults(false);
    }

    @Override
    public Map<String, SearchResultsPackageMetadata> searchPackages(ConanPackageModel packageModel, String query) {
        // Package search takes both the model and the query.
        return new ConanSearchPackagesMerger(context, repoService, packageModel, query, httpHeaders, conanService)
                .getMergedResults(false);
    }

    @Override
    public ConanRevisionsList getRevisions(ConanPackageModel packageModel) {
        // Recipe revisions use flag true, yet pass false to getMergedResults, unlike
        // getRecipeLatestRevision, which passes true.
        return new ConanGetRevisionsMerger(context, repoService, packageModel, httpHeaders, true, conanService)
                .getMergedResults(false);
    }

    @Override
    public ConanRevisionsList getPackageRevisions(ConanPackageModel packageModel) {
        // Package revisions: same merger with the recipe flag false.
        return new ConanGetRevisionsMerger(context, repoService, packageModel, httpHeaders, false, conanService)
                .getMergedResults(false);
    }

    @Nullable
    @Override
    public ConanRevision getRecipeLatestRevision(ConanPackageModel packageModel) {
        // Declared @Nullable, so callers must allow for no revision being returned.
        return new ConanGetLatestRevisionMerger(context, repoService, packageModel, httpHeaders, true, conanService)
                .getMergedResults(true);
    }

    @Nullable
    @Override
    public ConanRevision getPackageLatestRevision(ConanPackageModel packageModel) {
        // Package counterpart of getRecipeLatestRevision, with the recipe flag false.
        return new ConanGetLatestRevisionMerger(context, repoService, packageModel, httpHeaders, false, conanService)
                .getMergedResults(true);
    }

    @Override
    public RepoWorkContext getContext() {
        // Returns the constructor's context, the same instance every merger was built with.
        return context;
    }
}
