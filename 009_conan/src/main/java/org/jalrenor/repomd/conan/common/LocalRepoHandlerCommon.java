/*
 * Reads recipe and package revision lists from the index.json files kept in a repository, and uses
 * them to fill in missing revisions and to delete packages. Each lookup builds a folder path with
 * ConanPaths, reads its index.json through ConanIndexReader, and falls back to a reference-only
 * list when the reader returns null. A revision counts as latest when it comes first in that list.
 * The two removal methods collect candidate paths, return 404 when there are none, and throw a 403
 * WebApplicationException when a deletion fails. The only state is the repository passed to the
 * factory.
 */
package org.jalrenor.repomd.conan.common;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.v2.index.ConanIndexReader;
import org.jalrenor.repomd.conan.v2.model.ConanRevision;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalRepoHandlerCommon {

    private static final Logger log = LoggerFactory.getLogger(LocalRepoHandlerCommon.class);

    /**
     * Repository used for index reads, existence checks, deletions and its work context; fixed at
     * construction.
     */
    private final Repo<ConanWorkContext> repo;

    private LocalRepoHandlerCommon(@Nonnull Repo<ConanWorkContext> repo) {
        this.repo = repo;
    }

    public static LocalRepoHandlerCommon localRepoHandlerCommonFactory(
            @Nonnull final Repo<ConanWorkContext> repo)  {
        return new LocalRepoHandlerCommon(repo);
    }

    @Nonnull
    public ConanRevisionsList getRevisionsByRecipe(ConanPackageModel packageModel) {
        // Recipe index folder, e.g. u/pkg/1.0/stable, whose index.json lists the recipe revisions.
        String recipePath = ConanPaths.getRecipePath(packageModel);
        return getRevisionsFromIndexInPath(recipePath, true, packageModel);
    }

    private ConanRevisionsList getRevisionsFromIndexInPath(String indexFolderPath, boolean isRecipe, ConanPackageModel packageModel) {
        ArgUtils.requireNonBlank(indexFolderPath, "Index folder path cannot be blank.");
        // The index lies directly in the folder, e.g. u/pkg/1.0/stable/index.json for a recipe or
        // u/pkg/1.0/stable/r1/package/id1/index.json for a package.
        String fullIndexPath = String.join("/", indexFolderPath, "index.json");
        ConanIndexReader indexFileReader = new ConanIndexReader(repo);
        ConanRevisionsList conanRevisionsList = indexFileReader.readFromIndexJson(fullIndexPath);
        if (conanRevisionsList != null) {
            log.debug("Revisions list was successfully read from index file");
            log.trace("Revisions list contains {} revisions", conanRevisionsList.getRevisions().size());
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Couldn't find revisions for '{}', index is either missing, empty or failed to read.", packageModel.toRecipeCoordinatesString());
            }
            // A missing, empty or unreadable index yields a list carrying only the reference, so
            // callers get a non-null result.
            conanRevisionsList = ConanUtils.createEmptyRevisionsList(packageModel, isRecipe);
        }

        return conanRevisionsList;
    }

    /**
     * Sets rRev to the first revision in the recipe index, or to null when it lists none; the
     * debug line logs only that first revision because findFirst ends the stream.
     */
    public void findLatestRecipeRevision(ConanPackageModel packageRevisionsModel) {

        String latestRevision = getRevisionsByRecipe(packageRevisionsModel).getRevisions().stream()
                .map(ConanRevision::getRevision)
                .peek(revision -> log.debug("Found latest revision of '{}': '{}'", packageRevisionsModel.toRecipeCoordinatesString(), revision))
                .findFirst()
                .orElse(null);
        packageRevisionsModel.setRRev(latestRevision);
    }

    /**
     * Four cases: when both revisions are empty, rRev becomes the latest recipe revision holding
     * this package id and then pRev is resolved; when only pRev is empty, pRev is resolved for the
     * given rRev; an empty rRev with pRev set, or both set, changes nothing. If no recipe revision
     * holds the package id, both stay empty.
     */
    public void fillMissingRevisionIfNeeded(ConanPackageModel packageModel) {
        String pREv = packageModel.getPRev();
        String rRev = packageModel.getRRev();
        if (StringUtils.isEmpty(rRev) && StringUtils.isEmpty(pREv)) {
            ConanRevision revisions = getLatestRecipeRevisionPerPackageId(packageModel);
            if (revisions == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Request sent without Recipe revision and Package revision. Couldn't find latest recipe revision for {} with package id {}",
                            packageModel.toRecipeCoordinatesString(), packageModel.getPackageId());
                }
                return;
            }
            packageModel.setRRev(revisions.getRevision());
            findLatestPackageRevision(packageModel);
        } else if (StringUtils.isEmpty(pREv)) {
            if (log.isDebugEnabled()) {
                log.debug("Resolves the latest Package revision for the given Recipe coordinates {} with revision: '{}'.",
                        packageModel.toRecipeCoordinatesString(), rRev);
            }
            findLatestPackageRevision(packageModel);
        }
    }

    /**
     * Both checks are needed because the package index folder path contains the recipe revision
     * and the package id; pRev becomes null when that index lists no revisions.
     */
    private void findLatestPackageRevision(ConanPackageModel packageModel) {
        ArgUtils.requireNonBlank(packageModel.getPackageId(), "package id is required");
        ArgUtils.requireNonBlank(packageModel.getRRev(), "recipe revision is required");
        String latestRevision = getRevisionsByPackage(packageModel).getRevisions().stream()
                .map(ConanRevision::getRevision)
                .peek(revision -> log.debug("Found latest revision of '{}' with package id '{}': '{}'",
                        packageModel.toRecipeCoordinatesString(), packageModel.getPackageId(), revision))
                .findFirst()
                .orElse(null);
        packageModel.setPRev(latestRevision);
    }

    @Nonnull
    public ConanRevisionsList getRevisionsByPackage(final ConanPackageModel packageModel) {
        // Package index folder, e.g. u/pkg/1.0/stable/r1/package/id1, whose index.json lists the
        // package revisions of that id.
        String packagePath = ConanPaths.getPackagePathByRecipeRevision(packageModel);
        return getRevisionsFromIndexInPath(packagePath, false, packageModel);
    }

    /**
     * Go through all the revisions of the current recipe and find the latest one
     * that contains a package with the given package id.
     *
     * @param packageRevisionsModel input REST model
     * @return latest recipe revision containing the package id if found, null otherwise
     */
    @Nullable
    public ConanRevision getLatestRecipeRevisionPerPackageId(ConanPackageModel packageRevisionsModel) {
        ConanUtils.assertRecipeBasicArguments(packageRevisionsModel);
        ArgUtils.requireNonBlank(packageRevisionsModel.getPackageId(), "package id is required");

        ConanRevisionsList revisionsByRecipe = getRevisionsByRecipe(packageRevisionsModel);
        log.debug("Retrieved {} possible revisions for finding latest of '{}'", revisionsByRecipe.getRevisions().size(), revisionsByRecipe.getReference());
        // Revisions are checked in index order and the first whose folder
        // user/name/version/channel/rRev/package/packageId exists wins; later revisions are not
        // probed after a hit.
        return revisionsByRecipe.getRevisions().stream()
                .peek(conanRevision -> log.trace("Checking revision {} for existence with package id {}", conanRevision.getRevision(), packageRevisionsModel.getPackageId()))
                .filter(conanRevision -> repo.exists(
                        ConanPaths.getPackagePathByRecipeRevision(
                                packageRevisionsModel.toBuilder()
                                        .rRev(conanRevision.getRevision())
                                        .build())))
                .peek(conanRevision -> log.debug("Found latest revision {} with package id {}", conanRevision.getRevision(), packageRevisionsModel.getPackageId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Delete all packages that has this packageId
     *
     * @param packageModel recipe information include packageId required for deletion
     * @return Not found if no packages are found, otherwise OK; fails with forbidden if any deletion failed
     */
    public Response removeAllPackagesByPackageId(ConanPackageModel packageModel) {
        if (log.isDebugEnabled()) {
            log.debug("Looking for delete candidates for '{}' with packageId: '{}'",
                    packageModel.toRecipeCoordinatesString(), packageModel.getPackageId());
        }
        packageModel.setRRev("*");

        String packageRootWithAnyRRevPath = ConanPaths.getPackagePathByRecipeRevision(packageModel);
        List<String> packageRemovalPathCandidates = repo.getWorkContext().getPackageRemovalPathCandidates(packageRootWithAnyRRevPath);

        if (packageRemovalPathCandidates.isEmpty()) {
            if (log.isWarnEnabled()) {
                log.warn("Couldn't find any packages to delete for '{}' with packageId '{}'",
                        packageModel.toRecipeCoordinatesString(), packageModel.getPackageId());
            }
            return Response.status(Response.Status.NOT_FOUND)
                    .entity("Couldn't find packages for deletion").build();
        }

        // Deletion runs inside the filter, and findAny ends the stream at the first path whose
        // delete returns false, so later candidates are not attempted once one fails; the peek
        // logs only that failing path.
        Optional<String> anyFailedDeletion = packageRemovalPathCandidates.stream()
                .filter(packageToDelete -> !repo.delete(packageToDelete))
                .peek(packageToDelete -> log.warn("Couldn't delete package id at {}", packageToDelete))
                .findAny();
        if (anyFailedDeletion.isPresent()) {
            log.warn("Failed to delete one or more of the packages.");
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        return Response.ok().build();
    }

    /**
     * Delete all packages from all matching recipe revisions
     *
     * @param packageModel recipe information required by deletion
     * @return Not found if no packages are found, otherwise OK; fails with forbidden if any deletion failed
     */
    public Response removeAllPackagesByRecipeRevisions(ConanPackageModel packageModel) {
        if (log.isDebugEnabled()) {
            log.debug("Looking for delete candidates for {}",
                    packageModel.toRecipeCoordinatesString());
        }
        // Builds user/name/version/channel/rRev/package for each revision in the recipe index and
        // keeps only folders that exist, e.g. revisions r1 and r2 where only r2 has packages give
        // one candidate.
        List<String> packageRemovalPathCandidates = getRevisionsByRecipe(packageModel).getRevisions().stream()
                .map(conanRevision -> packageModel.toBuilder().rRev(conanRevision.getRevision()).build())
                .map(ConanPaths::getPackagesPathByRecipeRevision)
                .filter(repo::exists)
                .peek(s -> log.trace("Path to be deleted {}", s))
                .collect(Collectors.toList());

        if (packageRemovalPathCandidates.isEmpty()) {
            if (log.isWarnEnabled()) {
                log.warn("Couldn't find any packages to delete for '{}'", packageModel.toRecipeCoordinatesString());
            }
            return Response.status(Response.Status.NOT_FOUND)
                    .entity("Couldn't find packages for deletion").build();
        }

        // Same short-circuit as the package-id removal: the first failed delete stops the stream
        // and becomes a 403.
        Optional<String> anyFailedDeletion = packageRemovalPathCandidates.stream()
                .filter(packageToDelete -> !repo.delete(packageToDelete))
                .peek(packageToDelete -> log.warn("Couldn't delete package at {}", packageToDelete))
                .findAny();
        if (anyFailedDeletion.isPresent()) {
            log.warn("Failed to delete one or more of the packages.");
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        return Response.ok().build();
    }

}
