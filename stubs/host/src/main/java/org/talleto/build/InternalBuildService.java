// Stand-in for the server core: the build service as the core and the add-ons use it (no permission filter).
package org.talleto.build;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Dependency;
import org.talleto.api.build.BuildService;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.fs.FileInfo;

public interface InternalBuildService extends BuildService {

    /**
     * Every stored run of that name.
     */
    Set<BuildRun> searchBuildsByNameInternally(String buildName);

    Build getBuildInternally(BuildRun buildRun);

    /**
     * The latest started run of that name and number; null when none.
     */
    Build getLatestBuildByNameAndNumberInternally(String buildName, String buildNumber);

    void deleteBuildNumberByRetention(BuildRun buildRun, boolean deleteArtifacts, boolean async,
            BasicStatusHolder status);

    /**
     * The stored file of each artifact of the build: the file with its checksum and the run's build.name and
     * build.number properties, or with useFallBack any file with its checksum (null when none); only in the
     * repositories given, when some are, and in none of the excluded ones.
     */
    Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfos(Build build, boolean useFallBack,
            List<String> reposToSearch, List<String> excludedRepos);

    /**
     * The stored file of each dependency of the build that has one (by its checksum).
     */
    Map<Dependency, FileInfo> getBuildDependenciesFileInfos(Build build);

    /**
     * The runs that have an artifact, or a dependency, of that SHA-1 or MD5.
     */
    Set<BuildRun> findBuildsByArtifactChecksum(String sha1, String md5);

    Set<BuildRun> findBuildsByDependencyChecksum(String sha1, String md5);

    /**
     * ForbiddenException unless the current user may delete that run.
     */
    void assertDeletePermissions(String buildName, String buildNumber, String buildStarted);

    /**
     * ForbiddenException unless the current user may upload that run.
     */
    void assertUploadPermissions(String buildName, String buildNumber, String buildStarted);

    /**
     * Promotes the run: copies or moves its artifacts' stored files (and its dependencies' when asked) to the target
     * repository under the same paths (nothing is changed on a dry run); the outcome as messages.
     */
    default org.talleto.api.rest.artifact.PromotionResult promoteBuild(BuildRun buildRun,
            org.jalrenor.build.api.release.Promotion promotion) {
        org.talleto.api.rest.artifact.PromotionResult result = new org.talleto.api.rest.artifact.PromotionResult();
        org.talleto.repo.service.InternalRepositoryService repositoryService = org.talleto.api.context.ContextHelper
                .get().beanForType(org.talleto.repo.service.InternalRepositoryService.class);
        if (promotion.getTargetRepo() == null
                || repositoryService.localRepoDescriptorByKey(promotion.getTargetRepo()) == null) {
            result.messages.add(new org.talleto.api.rest.artifact.PromotionResult.Message("error",
                    "Cannot find target repository by the key '" + promotion.getTargetRepo() + "'."));
            return result;
        }
        Build build = getBuildInternally(buildRun);
        List<FileInfo> files = new java.util.ArrayList<>();
        if (promotion.isArtifacts()) {
            for (ArtifactoryBuildArtifact artifact : getBuildArtifactsFileInfos(build, false,
                    promotion.getSourceRepo() == null ? null : java.util.Collections.singletonList(promotion.getSourceRepo()),
                    null)) {
                if (artifact.getFileInfo() != null) {
                    files.add(artifact.getFileInfo());
                }
            }
        }
        if (promotion.isDependencies()) {
            files.addAll(getBuildDependenciesFileInfos(build).values());
        }
        for (FileInfo file : files) {
            org.talleto.repo.RepoPath target = org.talleto.repo.RepoPathFactory.create(promotion.getTargetRepo(),
                    file.getRelPath());
            org.talleto.api.common.MoveMultiStatusHolder status = promotion.isCopy()
                    ? repositoryService.copy(file.getRepoPath(), target, promotion.isDryRun(), false, promotion.isFailFast())
                    : repositoryService.move(file.getRepoPath(), target, promotion.isDryRun(), false, promotion.isFailFast());
            for (org.talleto.common.StatusEntry error : status.getErrors()) {
                result.messages.add(new org.talleto.api.rest.artifact.PromotionResult.Message("error",
                        error.getMessage()));
            }
        }
        return result;
    }
}
