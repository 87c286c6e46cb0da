// Stand-in for the server core: the Conan add-on as the core's web UI asks it about the folders of a Conan repository.
package org.talleto.addon.conan;

import javax.annotation.Nonnull;

import org.talleto.addon.Addon;
import org.talleto.addon.conan.info.ConanPackageInfo;
import org.talleto.addon.conan.info.ConanRecipeInfo;
import org.talleto.repo.RepoPath;

public interface ConanAddon extends Addon {

    boolean isConanReferenceFolder(@Nonnull RepoPath repoPath);

    boolean isConanPackageFolder(@Nonnull RepoPath repoPath);

    @Nonnull
    ConanRecipeInfo getRecipeInfo(@Nonnull RepoPath repoPath);

    @Nonnull
    ConanPackageInfo getPackageInfo(@Nonnull RepoPath repoPath);

    int countPackages(@Nonnull RepoPath repoPath);
}
