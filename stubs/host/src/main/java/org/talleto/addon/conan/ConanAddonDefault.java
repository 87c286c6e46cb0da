// Stand-in for the server core: its default (unlicensed) Conan add-on, which sees no Conan folder and has no info.
package org.talleto.addon.conan;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Component;
import org.talleto.addon.conan.info.ConanPackageInfo;
import org.talleto.addon.conan.info.ConanRecipeInfo;
import org.talleto.repo.RepoPath;

@Component
public class ConanAddonDefault implements ConanAddon {

    @Override
    public boolean isConanReferenceFolder(@Nonnull RepoPath repoPath) {
        return false;
    }

    @Override
    public boolean isConanPackageFolder(@Nonnull RepoPath repoPath) {
        return false;
    }

    @Nonnull
    @Override
    public ConanRecipeInfo getRecipeInfo(@Nonnull RepoPath repoPath) {
        return ConanRecipeInfo.builder().create();
    }

    @Nonnull
    @Override
    public ConanPackageInfo getPackageInfo(@Nonnull RepoPath repoPath) {
        return ConanPackageInfo.builder().create();
    }

    @Override
    public int countPackages(@Nonnull RepoPath repoPath) {
        return 0;
    }
}
