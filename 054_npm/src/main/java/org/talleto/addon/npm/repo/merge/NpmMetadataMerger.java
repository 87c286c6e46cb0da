/*
 * Builds npm metadata of type M from the npm member repositories of one virtual repository;
 * subclasses do the per-repository merge into the shared mergedMetadata field. getMergedResult
 * first runs merge over the priority-resolution members and returns as soon as that pass has
 * produced metadata. Only if it has not are the other members processed. A forbidden answer from a
 * member stops the current pass, and it is raised only when no metadata was merged at all.
 * mergeGeneralPackageMetadataFields is the shared helper that combines the users, time entries and
 * dist-tags of two package documents.
 */
package org.talleto.addon.npm.repo.merge;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.npm.repomd.NpmArtifactoryService;
import org.talleto.addon.npm.repomd.NpmPackageWorkContext;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.rest.exception.ForbiddenWebAppException;
import org.talleto.rest.exception.NotFoundException;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.joda.time.DateTime;

/**
 * Base for merging npm metadata from the repositories of a virtual repository
 */
public abstract class NpmMetadataMerger<M> {

    protected LatestVersionStrategyProvider latestVersionStrategyProvider;
    protected InternalRepositoryService repoService;
    protected VirtualRepo virtualRepo;
    protected M mergedMetadata;

    public NpmMetadataMerger(InternalRepositoryService repoService, String virtualRepoKey, boolean latestByDateStrategy) {
        this.repoService = repoService;
        // May be null when no virtual repository has this key; getMergedResult then returns null.
        this.virtualRepo = repoService.virtualRepositoryByKey(virtualRepoKey);
        this.latestVersionStrategyProvider = new LatestVersionStrategyProvider(latestByDateStrategy);
    }

    public M getMergedResult(boolean returnFirstFound) {
        if (virtualRepo == null) {
            return null;
        }

        List<RealRepo> prioritisedRepos = Lists.newArrayList();
        List<RealRepo> notPrioritisedRepos = Lists.newArrayList();
        getRepositoriesByPriority(virtualRepo, prioritisedRepos, notPrioritisedRepos);
        boolean forbidden = processRepos(false, prioritisedRepos, returnFirstFound);
        if (mergedMetadata != null) {
            return mergedMetadata;
        }

        // The forbidden flag from the priority pass is carried over. A 403 there still leads to
        // ForbiddenWebAppException if the second pass also merges nothing.
        forbidden = processRepos(forbidden, notPrioritisedRepos, returnFirstFound);
        if (mergedMetadata == null && forbidden) {
            throw new ForbiddenWebAppException();
        }

        return mergedMetadata;
    }

    static void getRepositoriesByPriority(VirtualRepo virtualRepo, List<RealRepo> prioritisedRepos, List<RealRepo> notPrioritisedRepos) {
        // Local members come before remote ones, and each list keeps its order; members of other
        // package types are dropped.
        Stream.of(virtualRepo.getResolvedLocalRepos(), virtualRepo.getResolvedRemoteRepos())
                .flatMap(Collection::stream)
                .filter(repo -> repo.getDescriptor().getType().equals(RepoType.Npm))
                .forEach(r -> {
                    if (r.isPriorityResolution()) {
                        prioritisedRepos.add(r);
                    } else {
                        notPrioritisedRepos.add(r);
                    }
                });
    }

    /**
     * Returns whether the repository contributed metadata. It may throw ForbiddenWebAppException
     * or NotFoundException, which processRepos handles.
     */
    protected abstract boolean merge(RealRepo<?> repo);

    protected void mergeGeneralPackageMetadataFields(NpmPackageMetadata mergedMetadata, NpmPackageMetadata metadata) {
        for (Map.Entry<String, Object> entry : metadata.users.getMap().entrySet()) {
            mergedMetadata.users.add(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, String> entry : metadata.time.getMap().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // For created and modified only the later timestamp is kept. Every other time key,
            // such as a version's publish time, is copied over.
            if (StringUtils.equals(key, "modified") || StringUtils.equals(key, "created")) {
                swapDates(mergedMetadata, key, value);
            } else {
                mergedMetadata.time.add(key, value);
            }
        }

        Set<Map.Entry<String, String>> entries = metadata.distTags.getMap().entrySet();
        String globalLatestVersion = mergedMetadata.distTags.getMap().get("latest");
        for (Map.Entry<String, String> entry : entries) {
            String tag = entry.getKey();
            String currentVersion = entry.getValue();
            // Once the merged result already has a latest tag, the incoming latest replaces it
            // only if the configured strategy prefers the incoming one. The strategy is given both
            // versions and their times from each document's time map. Any other tag, or the first
            // latest seen, is copied directly.
            if (StringUtils.isNotBlank(globalLatestVersion) && StringUtils.equals(tag, "latest")) {
                String globalLatestModifiedDate = mergedMetadata.time.getMap().get(globalLatestVersion);
                String currentLatestModifiedDate = metadata.time.getMap().get(currentVersion);
                if (latestVersionStrategyProvider.get().isLatestByStrategy(currentVersion, globalLatestVersion, currentLatestModifiedDate, globalLatestModifiedDate)) {
                    mergedMetadata.distTags.add("latest", currentVersion);
                }
            } else {
                mergedMetadata.distTags.add(tag, currentVersion);
            }

        }
    }

    protected Repo<NpmWorkContext> createNpmRepo(String repoKey, HttpServletRequest httpRequest) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        NpmPackageWorkContext workContext = new NpmPackageWorkContext(repoPath, httpRequest);
        return new NpmArtifactoryService(workContext, repoKey);
    }

    private void swapDates(NpmPackageMetadata mergedPackageMetadata, String key, String value) {
        String oldDateKey = mergedPackageMetadata.time.getMap().get(key);
        if (oldDateKey == null) {
            mergedPackageMetadata.time.add(key, value);
            return;
        }
        // Both values go through Joda ISO parsing, so a malformed date throws
        // IllegalArgumentException. Example: with T1 stored and an incoming T2 one second later,
        // T2 is kept; an equal or earlier incoming value leaves T1.
        org.joda.time.DateTime oldDate = new DateTime(org.joda.time.DateTime.parse(oldDateKey));
        org.joda.time.DateTime newDate = new DateTime(org.joda.time.DateTime.parse(value));
        boolean isNewDateLater = newDate.isAfter(oldDate.toInstant());
        if (isNewDateLater) {
            mergedPackageMetadata.time.add(key, value);
        }
    }

    private boolean processRepos(boolean forbidden, List<RealRepo> reposToProcess, boolean returnFirstFound) {
        for (RealRepo<?> repo : reposToProcess) {
            boolean merges;
            try {
                merges = merge(repo);
            } catch (ForbiddenWebAppException e) {
                // Ends this pass at once and skips the remaining members, whereas a not-found
                // member just counts as not merged.
                return true;
            } catch (NotFoundException exception) {
                merges = false;
            }

            // Without returnFirstFound, every member is merged in turn.
            if (merges && returnFirstFound) {
                return forbidden;
            }
        }

        return forbidden;
    }

    public void setVirtualRepo(VirtualRepo virtualRepo) {
        this.virtualRepo = virtualRepo;
    }
}
