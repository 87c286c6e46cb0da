/*
 * Exposes Conan folder checks, recipe and package info, and package counts by passing each
 * RepoPath call straight to the injected ConanService and returning its result unchanged.
 */
package org.talleto.addon.conan;

import javax.annotation.Nonnull;

import org.talleto.addon.conan.info.ConanPackageInfo;
import org.talleto.addon.conan.info.ConanRecipeInfo;
import org.talleto.addon.conan.service.ConanService;
import org.talleto.repo.RepoPath;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("unused")
public class ConanAddonImpl implements ConanAddon {
    /**
     * Spring sets this field after construction; until then it is null, so any method called
     * before wiring fails with a NullPointerException.
     */
    @Autowired
    private ConanService conanService;

    @Override
    public boolean isDefault() {
        // Always false, whatever the state of the service.
        return false;
    }

    @Override
    public boolean isConanReferenceFolder(@Nonnull RepoPath repoPath) {
        return conanService.isConanReferenceFolder(repoPath);
    }

    @Override
    public boolean isConanPackageFolder(@Nonnull RepoPath repoPath) {
        return conanService.isConanPackageFolder(repoPath);
    }

    @Override
    @Nonnull
    public ConanRecipeInfo getRecipeInfo(@Nonnull RepoPath repoPath) {
        return conanService.getRecipeInfo(repoPath);
    }

    @Nonnull
    @Override
    public ConanPackageInfo getPackageInfo(@Nonnull RepoPath repoPath) {
        return conanService.getPackageInfo(repoPath);
    }

    @Override
    public int countPackages(@Nonnull RepoPath repoPath) {
        return conanService.countPackages(repoPath);
    }
}
